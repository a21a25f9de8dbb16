/*
 * Streams the writer's document as XML through a StAX XMLStreamWriter opened on the output stream
 * in the descriptor's encoding. open writes the declaration, an optional stylesheet instruction
 * and the root element; start, value and end nest elements under it and keep depth; finish closes
 * the root and the document and flushes. The pending flag is true right after a start tag, so
 * attribute can still add to that element; text, CDATA and end tags clear it. Every
 * XMLStreamException is wrapped into an ESIException through x.
 */
package vn.zenderix.DBTools.Writers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueOutput;

/**
 * Streaming XML writer. Value sets, values and arrays become elements (names from the descriptor's
 * layout keys), result sets &lt;dataInfo&gt; and &lt;data&gt;&lt;row&gt;. A start tag stays open for
 * attributes until content is written. Names that are not XML names are made safe ('_').
 */
public class ESIWriterXML extends ESIWriterBase {
	private static final XMLOutputFactory FACTORY = XMLOutputFactory.newFactory();
	/**
	 * Matches the controls other than tab, LF and CR, plus U+FFFE and U+FFFF, which XML 1.0 text
	 * may not hold.
	 */
	private static final Pattern INVALID_CHARS = Pattern.compile("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\uFFFE\\uFFFF]");

	private final XMLStreamWriter xw;
	private final String stylesheetHref;
	/**
	 * Counts open elements with the root included, so 1 means only the root is open; end refuses
	 * to go below it, leaving the root for finish.
	 */
	private int depth;
	/** A start tag is open: attributes may still be added. */
	private boolean pending;

	/**
	 * Like Runnable but allowed to throw XMLStreamException, so StAX calls can be passed as
	 * lambdas to x.
	 */
	private interface XMLOp {
		void run() throws XMLStreamException;
	}

	ESIWriterXML(ESIWriterXMLDescriptor desc, OutputStream out) throws ESIException {
		super(desc, out);
		stylesheetHref = desc.stylesheetHref();
		try {
			// The same encoding name is written into the declaration by open, so the bytes and the
			// declared charset agree.
			xw = FACTORY.createXMLStreamWriter(out, desc.getEncoding().name());
		} catch (XMLStreamException e) {
			throw new ESIException("XML writer", e);
		}
	}

	private static void x(XMLOp op) throws ESIException {
		try {
			op.run();
		} catch (XMLStreamException e) {
			throw new ESIException("XML output", e);
		}
	}

	/** The text without the characters XML 1.0 forbids. */
	static String clean(String s) {
		return INVALID_CHARS.matcher(s).replaceAll("");
	}

	/** An XML name: invalid characters become '_', a name not starting by a letter or '_' gets a '_' before. */
	static String safe(String name) {
		// Worked case: "1st col" gives "_1st_col", with '_' put before the leading digit and the
		// space turned into '_'.
		if (name == null || name.isEmpty()) return "_";
		StringBuilder b = new StringBuilder(name.length() + 1);
		char c0 = name.charAt(0);
		if (!Character.isLetter(c0) && c0 != '_') b.append('_');
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			b.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
		}
		return b.toString();
	}

	// ---- primitives ----

	@Override
	void open() throws ESIException {
		// For a fragment, neither the declaration nor the stylesheet instruction is written, only
		// the root element and its content.
		if (!fragment) {
			x(() -> xw.writeStartDocument(desc.getEncoding().name(), "1.0"));
			// The instruction data is built by hand, so forbidden characters are removed and '&'
			// and '"' escaped, keeping the href inside its quotes.
			if (stylesheetHref != null)
				x(() -> xw.writeProcessingInstruction("xml-stylesheet", "type=\"text/xsl\" href=\""
						+ clean(stylesheetHref).replace("&", "&amp;").replace("\"", "&quot;") + "\""));
		}
		// With a null name, attribute returns early, so the root has no name attribute.
		start(desc.rootName, null, false);
	}

	@Override
	void finish() throws ESIException {
		// writeEndElement closes the root; writeEndDocument also closes any element still open;
		// flush hands the buffered text to out.
		x(() -> {
			xw.writeEndElement();
			xw.writeEndDocument();
			xw.flush();
		});
		depth = 0;
		try {
			// xw.flush only passes data on to out, so out is flushed too.
			out.flush();
		} catch (IOException e) {
			throw new ESIException("XML output", e);
		}
	}

	@Override
	int depth() {
		return depth;
	}

	@Override
	void start(String tag, String name, boolean array) throws ESIException {
		// Tag "column" with name "1 x" gives <column name="1 x">; with no tag the name itself
		// becomes the element, <_1_x>.
		x(() -> xw.writeStartElement(safe(tag != null ? tag : name)));
		depth++;
		pending = true;
		if (tag != null) attribute("name", name);
	}

	@Override
	void end() throws ESIException {
		if (depth <= 1) throw new ESIException("end of an element that was not begun");
		x(() -> xw.writeEndElement());
		depth--;
		pending = false;
	}

	@Override
	void attribute(String name, String value) throws ESIException {
		if (value == null) return;
		// StAX accepts attributes only right after a start element, so later ones are refused
		// here.
		if (!pending) throw new ESIException(name, "attribute after the content of its element");
		x(() -> xw.writeAttribute(safe(name), clean(value)));
	}

	@Override
	void value(String tag, String name, ESIValue v, ESIValueOutput f) throws ESIException {
		start(tag, name, false);
		// Each array item becomes a nested element named by arrayValueTag, recursively for nested
		// arrays; a scalar becomes text.
		if (v != null && v.isArray()) {
			for (int i = 0; i < v.arraySize(); i++) value(desc.arrayValueTag, null, v.getArrayItem(i), f);
		} else writeText(text(v, f));
		end();
	}

	@Override
	void value(String tag, String name, String text) throws ESIException {
		start(tag, name, false);
		writeText(text);
		end();
	}

	@Override
	void fragment(String name, String text, boolean json) throws ESIException {
		// The text goes into CDATA, so any markup in it stays literal.
		start(null, name, false);
		writeCData(text);
		end();
	}

	// ---- XML only ----

	public void writeValueSetAsAttribute(String name, String value) throws ESIException {
		attribute(name, value);
	}

	public void writeValueSetAsAttribute(String name, ESIValue value) throws ESIException {
		attribute(name, text(value, null));
	}

	/** A plain element &lt;name&gt; (no objectName); closed by writeValueSetEndTag. */
	public void writeValueSetStartTag(String name) throws ESIException {
		start(null, name, false);
	}

	public void writeValueSetEndTag() throws ESIException {
		end();
	}

	/** CDATA content; "]]&gt;" is split over two sections. */
	public void writeCData(String text) throws ESIException {
		if (text == null) return;
		String s = clean(text);
		int from = 0;
		// "a]]>b" gives sections "a]]" and ">b", so no section holds the closing sequence; empty
		// or null-free text still writes one section and clears pending.
		for (int i; (i = s.indexOf("]]>", from)) >= 0; from = i + 2) {
			String part = s.substring(from, i + 2);
			x(() -> xw.writeCData(part));
		}
		String rest = s.substring(from);
		x(() -> xw.writeCData(rest));
		pending = false;
	}

	public void writeText(String text) throws ESIException {
		// Empty text writes nothing and leaves pending set, so attributes may still follow.
		if (text == null || text.isEmpty()) return;
		x(() -> xw.writeCharacters(clean(text)));
		pending = false;
	}

	public void writeText(ESIValue value) throws ESIException {
		writeText(text(value, null));
	}

	/**
	 * &lt;warnings&gt;&lt;warning name="param"&gt;message&lt;/warning&gt;...&lt;/warnings&gt;; the name is
	 * known for an ESIException(name, cause).
	 */
	public void printWarning(List<ESIException> warnings) {
		if (warnings == null || warnings.isEmpty()) return;
		try {
			start("warnings", null, true);
			for (ESIException e : warnings) {
				// With message "rowCount: bad number" and cause message "bad number", name becomes
				// "rowCount" and the text "bad number"; the length check keeps the name non-empty.
				String msg = e.getMessage() != null ? e.getMessage() : e.toString(), name = null;
				Throwable c = e.getCause();
				String cm = c == null ? null : c.getMessage() != null ? c.getMessage() : c.toString();
				if (cm != null && msg.length() > cm.length() + 2 && msg.endsWith(": " + cm)) {
					name = msg.substring(0, msg.length() - cm.length() - 2);
					msg = cm;
				}
				start("warning", null, false);
				attribute("name", name);
				writeText(msg);
				end();
			}
			end();
		} catch (ESIException e) {
			// Errors are logged, not thrown, so the caller's output goes on.
			LOG.log(Level.WARNING, "cannot write the warnings", e);
		}
	}

	/** Writes the debug set here: &lt;debug&gt;&lt;info&gt;...&lt;/info&gt;&lt;/debug&gt;. */
	public void printDebug(ESIVSet debugInfo) {
		try {
			if (debugInfo != null) writeDebug(Collections.singletonList(debugInfo));
		} catch (ESIException e) {
			LOG.log(Level.WARNING, "cannot write the debug information", e);
		}
	}
}
