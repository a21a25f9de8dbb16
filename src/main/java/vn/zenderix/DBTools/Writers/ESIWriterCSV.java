/*
 * Writes result sets as CSV and nothing else. The tree primitives and the result-set begin and end
 * are no-ops, so value sets, arrays, errors, fragments and the debug list produce no output. The
 * base class still drives writeResultSet, which reaches only writeMeta for the header line and
 * writeResultSetRow for each data line.
 */
package vn.zenderix.DBTools.Writers;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueOutput;

/**
 * CSV writer: each result set gives a header line of its labels, then one line per row; comma
 * separated, RFC 4180 quoting, CRLF. Everything else (value sets, arrays, errors, fragments) is
 * left out.
 */
final class ESIWriterCSV extends ESIWriterBase {
	/**
	 * Buffered, so lines reach the stream only when finish flushes.
	 */
	private final Writer w;

	ESIWriterCSV(ESIWriterBaseDescriptor desc, OutputStream out) {
		super(desc, out);
		w = new BufferedWriter(new OutputStreamWriter(out, desc.getEncoding()));
	}

	private void line(String[] cells) throws ESIException {
		try {
			for (int i = 0; i < cells.length; i++) {
				if (i > 0) w.write(',');
				String s = cells[i] == null ? "" : cells[i];
				// Only cells holding a comma, quote or line break are quoted, with inner quotes
				// doubled: a,"b becomes "a,""b".
				if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\r') >= 0 || s.indexOf('\n') >= 0)
					s = '"' + s.replace("\"", "\"\"") + '"';
				w.write(s);
			}
			w.write("\r\n");
		} catch (IOException e) {
			throw new ESIException("CSV output", e);
		}
	}

	@Override
	void writeMeta(String[] labels, String[] types, String[] formats) throws ESIException {
		// The header is always written, whatever metainfo says, because beginResultSet never sets
		// the meta flag.
		line(labels);
	}

	@Override
	public void writeResultSetRow(String name, String[] labels, ESIValueOutput[] formatter, ESIValue... data) throws ESIException {
		String[] cells = new String[data.length];
		// A NULL value without a formatter gives an empty cell.
		for (int i = 0; i < data.length; i++) cells[i] = text(data[i], item(formatter, i));
		line(cells);
	}

	@Override
	public void beginResultSet(String name, boolean withMeta) {
	}

	@Override
	public void endResultSet(String name) {
	}

	@Override
	void open() {
	}

	@Override
	void finish() throws ESIException {
		// Flushes without closing; close of the base class closes the stream.
		try {
			w.flush();
		} catch (IOException e) {
			throw new ESIException("CSV output", e);
		}
	}

	@Override
	int depth() {
		// Zero, so the closing loop in endDocument never calls end.
		return 0;
	}

	@Override
	void start(String tag, String name, boolean array) {
	}

	@Override
	void end() {
	}

	@Override
	void attribute(String name, String value) {
	}

	@Override
	void value(String tag, String name, ESIValue v, ESIValueOutput f) {
	}

	@Override
	void value(String tag, String name, String text) {
	}

	@Override
	void fragment(String name, String text, boolean json) {
	}
}
