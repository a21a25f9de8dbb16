package vn.zenderix.DBTools.Writers;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayDeque;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueOutput;

/**
 * JSON writer: the root is an anonymous object (an array with rootAsArray), value sets are objects
 * (anonymous inside arrays), numbers and booleans unquoted, NULL as null; a result set gives
 * "dataInfo" (meta info) and "data" (rows as objects, or arrays with rowAsArray), or its rows alone
 * when written straight into an array.
 */
final class ESIWriterJSON extends ESIWriterBase {
	private static final class Level {
		final boolean array;
		boolean items;

		Level(boolean array) {
			this.array = array;
		}
	}

	private final Writer w;
	private final ArrayDeque<Level> stack = new ArrayDeque<>();

	ESIWriterJSON(ESIWriterBaseDescriptor desc, OutputStream out) {
		super(desc, out);
		w = new BufferedWriter(new OutputStreamWriter(out, desc.getEncoding()));
	}

	private static ESIException io(IOException e) {
		return new ESIException("JSON output", e);
	}

	/** The separator, indent and (in an object) the key of the next item. */
	private void key(String tag, String name) throws IOException {
		Level l = stack.peek();
		if (l == null) return;
		if (l.items) w.write(',');
		l.items = true;
		indent(stack.size());
		if (!l.array) {
			string(name != null ? name : tag != null ? tag : "");
			w.write(desc.pretty ? ": " : ":");
		}
	}

	private void indent(int level) throws IOException {
		if (!desc.pretty) return;
		w.write('\n');
		for (int i = 0; i < level; i++) w.write("  ");
	}

	private void string(String s) throws IOException {
		w.write('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': w.write("\\\""); break;
			case '\\': w.write("\\\\"); break;
			case '\n': w.write("\\n"); break;
			case '\r': w.write("\\r"); break;
			case '\t': w.write("\\t"); break;
			default:
				// '<' too, so that the text can sit in an HTML script
				if (c < 0x20 || c == '<' || c == '\u2028' || c == '\u2029') w.write(String.format("\\u%04x", (int) c));
				else w.write(c);
			}
		}
		w.write('"');
	}

	/** A typed value; a formatter's text is a string only when it differs from the plain text. */
	private void literal(ESIValue v, ESIValueOutput f) throws IOException {
		if (v == null || v.isNull()) {
			w.write("null");
		} else if (v.isArray()) {
			w.write('[');
			for (int i = 0; i < v.arraySize(); i++) {
				if (i > 0) w.write(',');
				literal(v.getArrayItem(i), f);
			}
			w.write(']');
		} else {
			String s = v.toString(), fs = f != null ? f.valueOutput(v) : null;
			Object o = v.getValue();
			if (fs != null && !fs.equals(s)) string(fs);
			else if (o instanceof Boolean) w.write(s);
			else if (o instanceof Number)
				w.write(o instanceof Double && (((Double) o).isNaN() || ((Double) o).isInfinite()) ? "null" : s);
			else string(s);
		}
	}

	@Override
	void open() throws ESIException {
		try {
			w.write(desc.rootAsArray ? '[' : '{');
		} catch (IOException e) {
			throw io(e);
		}
		stack.push(new Level(desc.rootAsArray));
	}

	@Override
	void finish() throws ESIException {
		try {
			while (!stack.isEmpty()) closeLevel();
			if (desc.pretty) w.write('\n');
			w.flush();
		} catch (IOException e) {
			throw io(e);
		}
	}

	@Override
	int depth() {
		return stack.size();
	}

	@Override
	boolean inArray() {
		return stack.peek() != null && stack.peek().array;
	}

	@Override
	void start(String tag, String name, boolean array) throws ESIException {
		try {
			key(tag, name);
			w.write(array ? '[' : '{');
		} catch (IOException e) {
			throw io(e);
		}
		stack.push(new Level(array));
	}

	@Override
	void end() throws ESIException {
		if (stack.size() <= 1) throw new ESIException("end of an object or array that was not begun");
		try {
			closeLevel();
		} catch (IOException e) {
			throw io(e);
		}
	}

	private void closeLevel() throws IOException {
		Level l = stack.pop();
		if (l.items) indent(stack.size());
		w.write(l.array ? ']' : '}');
	}

	@Override
	void attribute(String name, String value) throws ESIException {
		if (value != null) value(null, name, value);
	}

	@Override
	void value(String tag, String name, ESIValue v, ESIValueOutput f) throws ESIException {
		try {
			key(tag, name);
			literal(v, f);
		} catch (IOException e) {
			throw io(e);
		}
	}

	@Override
	void value(String tag, String name, String text) throws ESIException {
		try {
			key(tag, name);
			if (text == null) w.write("null");
			else string(text);
		} catch (IOException e) {
			throw io(e);
		}
	}

	/** A JSON fragment is embedded as its value, any other as a string. */
	@Override
	void fragment(String name, String text, boolean json) throws ESIException {
		String t = text.trim();
		try {
			key(null, name);
			if (!json) string(text);
			else w.write(t.isEmpty() ? "null" : t);
		} catch (IOException e) {
			throw io(e);
		}
	}
}
