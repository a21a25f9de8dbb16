/*
 * Implements ESIWriter to turn a report run into an HTML page built from the descriptor's htmlHead
 * and htmlBody templates. beginDocument writes the doctype and creates a fresh DocResultTree.
 * Value sets are filed into that tree, with a "var" block also written as a JavaScript object. The
 * first result set writes the head and opens the body, and endDocument closes the body, appends
 * collected debug values and closes html. In embed mode, set by the "ajax" property, the doctype,
 * head and closing html tag are left out. The tree exists only after beginDocument, so that call
 * must come first.
 */
package vn.zenderix.JDBCReport.HtmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import vn.zenderix.DBTools.ESIBaseType;
import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.ESIValueOutput;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;
import vn.zenderix.JDBCReport.ReportException;

public class HtmlWriter implements ESIWriter {
	public static final String DOC_BEGIN = "<!DOCTYPE html>\n<html>";
	public static final String DOC_END = "</html>";

	/**
	 * Wraps the output stream in the descriptor's encoding.
	 */
	private final PrintWriter outputWriter;
	private final HtmlWriterDescriptor config;
	
	private boolean closed = false;
	private List<ESIVSet> debugList = null;
	private boolean embed = false;
	private String baseURL = null;
	
	/**
	 * Null until beginDocument, and replaced by each later call.
	 */
	private DocResultTree doc;
	/** Set by the first result set, which writes the head and opens the body. */
	private boolean bodyOpen = false;

	HtmlWriter(HtmlWriterDescriptor config, OutputStream output) {
		this.config = config;
		this.outputWriter = new PrintWriter(new OutputStreamWriter(output,
				config.getEncoding()));
	}

	public String getWriterType() {
		return "HTML-Tabular";
	}

	/* *
	 * Escape special HTML characters
	 * 
	 * @param s String to escape
	 * @return escaped output String
	 */
	public static String escapeHTML(String s) {
		// A null input gives an empty string rather than an exception.
		if (s == null)
			return "";
		// The buffer starts at no fewer than 64 chars. Each input char grows to at most 6, as with
		// "&quot;".
		final StringBuilder out = new StringBuilder(Math.max(64, s.length()));
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Five characters are replaced: "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
			switch (c) {
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '&':
				out.append("&amp;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Escapes text for placement inside a JavaScript string literal in either quote style; for
	 * example, he said "hi" becomes he said \"hi\".
	 */
	public static String escapeJSString(String s) {
		final StringBuilder out = new StringBuilder(Math.max(64, s.length()));
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\n':
				out.append("\\n");
				break;
			case '\r':
				out.append("\\r");
				break;
			case '\t':
				out.append("\\t");
				break;
			case '\'':
				out.append("\\'");
				break;
			case '"':
				out.append("\\\"");
				break;
			case '\\':
				out.append("\\\\");
				break;
			case '<':
				// keeps "</script>" from closing the surrounding script tag
				out.append("\\u003c");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	@Override
	public void close() throws ESIException {
		// Closing the PrintWriter also closes the underlying output stream.
		this.outputWriter.close();
		this.closed = true;
	}

	public void flush() {
		this.outputWriter.flush();
	}

	public ESIWriterDescriptor getDescriptor() {
		return this.config;
	}

	@Override
	public boolean isFragment() {
		return false;
	}

	public boolean isClosed() {
		return this.closed;
	}

	// Reads the embed ("ajax") and baseURL settings.
	public void setProperties(Properties prop) {
		// Any value other than "true", in any letter case, leaves embed off.
		this.embed = Boolean.parseBoolean(prop.getProperty("ajax", "false"));
		this.baseURL = prop.getProperty("baseURL");
	}

	@Override
	public void beginDocument(String documentName) throws ESIException {
		if (!embed) {
			this.outputWriter.println(DOC_BEGIN);
		}
		// The tree root is always "/report", whatever documentName is, so template paths start
		// there.
		doc = new DocResultTree("report");
		// Resetting the flag lets a new document write its head again.
		bodyOpen = false;
	}

	@Override
	public void endDocument() {
		try {
			// Writes the closing part of the body template opened by the first result set. A
			// failure is printed, and the rest of the page is still written.
			this.config.htmlBody.postWrite(this.outputWriter, doc);
		} catch (ReportException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Debug value sets gathered by printDebug or attachDebugList are written after a rule,
		// each as a block of name=value lines.
		if (debugList != null) {
			outputWriter.println("<hr>");
			for (ESIVSet d : debugList) {
				outputWriter.print("<pre>");
				for (String k : d.getNames()) {
					if (d.get(k) != null)
						outputWriter.println(k + "=" + escapeHTML(d.get(k).toString()));
					else
						outputWriter.println(k + "= (null)");
				}
				outputWriter.println("</pre>");
			}
		}
		if (!this.embed) {
			this.outputWriter.println(DOC_END);
		}
	}

	public void printParseException(Map<String, ESIException> parseExceptions) {
		// The exceptions are printed in the map's iteration order.
		List<ESIException> exceptions = new LinkedList<ESIException>();
		for (ESIException e : parseExceptions.values()) {
			exceptions.add(e);
		}
		this.printWarning(exceptions);
	}

	public void printWarning(List<ESIException> listOfException) {
		for (ESIException e : listOfException) {
			outputWriter.print("<pre>");
			outputWriter.print(escapeHTML(e.toString()));
			outputWriter.println("</pre>");
		}
	}

	@Override
	public void printException(ESIException e) {
		outputWriter.print("<pre>");
		outputWriter.print(escapeHTML(e.toString()));
		outputWriter.println("</pre>");
	}

	public void printDebug(ESIVSet vs) {
		// The list is created on first use.
		if (debugList == null)
			debugList = new LinkedList<ESIVSet>();
		debugList.add(vs);
	}

	@Override
	public void attachDebugList(List<ESIVSet> list) {
		// With no list yet, the caller's list itself is adopted, so later printDebug calls add to
		// it.
		if (this.debugList == null)
			this.debugList = list;
		else
			this.debugList.addAll(list);
	}

	public String writeRow(int rows, ESIValue[] data,
			ESIValueOutput[] formatter) throws ESIException {
		assert data != null : "ReportTabular required data";
		final StringBuilder sb = new StringBuilder(1024);
		return sb.toString();
	}

	@Override
	public int writeResultSet(String name, ResultSet rsData)
			throws ESIException {
		// The short overloads delegate to the full form with automatic columns and a limit of 0.
		return writeResultSet(name, rsData, null, 0, new ESIValueOutput[0]);
	}

	@Override
	public int writeResultSet(String name, ResultSet rsData, int limit)
			throws ESIException {
		return writeResultSet(name, rsData, null, limit, new ESIValueOutput[0]);
	}

	@Override
	public int writeResultSet(String name, ResultSet rsData,
			ESIResultSetColumn[] output, ESIValueOutput... formatter)
			throws ESIException {
		return writeResultSet(name, rsData, output, 0, formatter);
	}

	@Override
	public int writeResultSet(String name, ResultSet rsData,
			ESIResultSetColumn[] output, int limit,
			ESIValueOutput... formatter) throws ESIException {
		// Only the first result set of a document writes the head and opens the body.
		if (bodyOpen)
			return 0;
		bodyOpen = true;
		// Write head unless embedded
		if (!embed) {
			try {
				// The head template is written whole, all three phases at once.
				this.config.htmlHead.preWrite(outputWriter, doc);
				this.config.htmlHead.insideWrite(outputWriter, doc);
				this.config.htmlHead.postWrite(outputWriter, doc);
			} catch (ReportException | SQLException | IOException e) {
				e.printStackTrace();
				// bodyOpen is already true, so after this failure later result sets also return 0
				// and the body is never opened.
				return -1;
			}
		}

		// Without column descriptors, one is built per result column with 1-based indexes: three
		// columns give indexes 1, 2 and 3.
		if (output == null || output.length == 0) {
			try {
				final ResultSetMetaData meta = rsData.getMetaData();
				output = new ESIResultSetColumn[meta.getColumnCount()];
				for (int i = 0; i < output.length; i++) {
					output[i] = new ESIResultSetColumn(i + 1, meta);
				}
			} catch (SQLException e) {
				throw new ESIException("Column output auto-create failed", e);
			}
		}
		
		try {
			// Only the opening part of the body is written here; endDocument closes it.
			this.config.htmlBody.preWrite(outputWriter, doc);
		} catch (ReportException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return 0;
	}

	/**
	 * The per-row result set callbacks write nothing; the page comes from the templates and the
	 * value tree.
	 */
	@Override
	public void beginResultSet(String name, boolean withMeta)
			throws ESIException {
		
	}

	@Override
	public void writeResultSetMeta(String name, String[] labels,
			ESIBaseType[] types) throws ESIException {
		
	}

	@Override
	public void writeResultSetRow(String name, String[] labels,
			ESIValueOutput[] formatter, ESIValue... data)
			throws ESIException {
		
	}

	@Override
	public void endResultSet(String name) throws ESIException {
		
	}
	
	// Valueset proccessor
	String curObjBlock;
	/**
	 * Values from "info" or "resultInfo" blocks, or written while no block is current.
	 */
	Map<String, String> infoMap = new HashMap<String, String>();
	/**
	 * Values of the "var" block, also written out as reportVars entries.
	 */
	Map<String, String> varMap = new HashMap<String, String>();
	/**
	 * Values of the "paging-bar" block; they produce no output.
	 */
	Map<String, String> pagingVar = new HashMap<String, String>();

	@Override
	public void beginValueSet(String name) throws ESIException {
		// A null name only selects "info" and enters no block, yet endValueSet still calls
		// leaveBlock.
		if (name == null) {
			this.curObjBlock = "info";
			return;
		}
		this.curObjBlock = name;
		try {
			// A duplicate block name is printed and the block is not entered, so its values are
			// filed under the enclosing path.
			doc.enterBlock(name);
		} catch (ReportException e) {
			e.printStackTrace();
		}
		
		switch (this.curObjBlock) {
		case "var":
			// The "var" block opens a script defining reportVars; endValueSet closes it.
			outputWriter.println("<script>");
			outputWriter.println("var reportVars = {");
			break;
		case "paging-bar":
			break;
		}
	}

	@Override
	public void writeValueSet(ESIVSet valSet) throws ESIException {
		for (String k : valSet.getNames()) {
			// Each entry goes through the single-value form below, in the set's name order.
			writeValueSet(k, valSet.get(k));
		}
	}

	public void writeValueSet(Map<String, ESIValue> valMap)
			throws ESIException {
		for (String k : valMap.keySet()) {
			writeValueSet(k, valMap.get(k));
		}
	}

	@Override
	public void writeValueSet(String name, ESIValue val) throws ESIException {
		if (val == null || val.isNull()) {
			// A missing or SQL null value is stored and written as the text "(null)".
			writeValueSet(name, "(null)");
		} else {
			writeValueSet(name, val.toString());
		}
	}

	@Override
	public void writeValueSet(String name, String v) throws ESIException {
		try {
			// Every value is kept in the tree too, where the template's links find it by path.
			doc.putValue(name, ESIValue.buildValue("string", v));
		} catch (ReportException e) {
			// A duplicate value key is printed, and the value still reaches the maps and output
			// below.
			e.printStackTrace();
		}
		if (this.curObjBlock != null) {
			switch (this.curObjBlock) {
			case "var":
				this.varMap.put(name, v);
				StringBuilder sb = new StringBuilder();
				// Each entry ends with a comma, so name a and value x give "a":"x",; JavaScript
				// accepts the trailing comma after the last entry.
				sb.append('"').append(escapeJSString(name)).append('"')
					.append(':').append('"').append(escapeJSString(v)).append('"')
						.append(',');
				this.outputWriter.println(sb.toString());
				break;
			case "paging-bar":
				// Values in these blocks are also stored in maps and produce no output. Blocks
				// with other names keep them only in the tree.
				this.pagingVar.put(name, v);
				break;
			case "info":
			case "resultInfo":
				this.infoMap.put(name, v);
			}
		} else {
			// After a "var" block ends, curObjBlock is null, so values land here.
			infoMap.put(name, v);
		}
		
	}

	@Override
	public void endValueSet() {
		// Closes the object literal and the script that the "var" block opened.
		if ("var".equals(this.curObjBlock)) {
			outputWriter.println("};");
			outputWriter.println("</script>");
			this.curObjBlock = null;
		}
		// Pops the tree path even for a null-named set that entered no block, but it never goes
		// above the root.
		this.doc.leaveBlock();
	}

	@Override
	public void beginValueArray(String name) throws ESIException {
		
	}

	public void writeValueArray(ESIValueArray valArray) throws ESIException {
		
	}

	public void writeValueArray(List<ESIValue> valList) throws ESIException {
		
	}

	@Override
	public void writeValueArray(ESIValue... val) throws ESIException {
		
	}

	@Override
	public void endValueArray() {
		
	}

	public void writeArray(String name, ESIValue[] valArray)
			throws ESIException {
		
	}

	@Override
	public ESIWriter beginFragmentWriter(String name,
			ESIWriterDescriptor fragdescriptor) throws ESIException {
		return null;
	}

	public OutputStream beginFragmentWriter(String name) throws ESIException {
		return null;
	}

	@Override
	public void endFragmentWriter() throws ESIException {
		
	}

	@Override
	public void setWorkAsFragment() {
		
	}

	@Override
	public void printException(Exception e) {
		
	}

	public void printError(String name, String message) {
		
	}
}
