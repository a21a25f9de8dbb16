/*
 * Implements the writer contract once on top of a few abstract tree primitives (start, end,
 * attribute, value, fragment) that each output format supplies. Value sets, arrays, errors and the
 * debug dump map straight onto these primitives. Result sets go through beginResultSet, writeMeta,
 * writeResultSetRow and endResultSet, which share private state fields, so only one result set can
 * be in progress at a time. The document runs from beginDocument (open) to endDocument (closes
 * inner levels, writes the debug list, then finish). A fragment writer writes into a byte buffer
 * that endFragmentWriter decodes and embeds.
 */
package vn.zenderix.DBTools.Writers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import vn.zenderix.DBTools.ESIBaseType;
import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueOutput;

/**
 * Common part of the writers: value sets, arrays, result sets, errors and the debug dump written
 * through a few tree primitives (start, end, attribute, value), plus fragments and close.
 */
abstract class ESIWriterBase implements ESIWriter {
	/**
	 * One logger for every writer; endDocument and printError report here the failures they do not
	 * throw.
	 */
	static final Logger LOG = Logger.getLogger(ESIWriterBase.class.getName());

	final ESIWriterBaseDescriptor desc;
	final OutputStream out;
	/**
	 * One-way flags: begun guards against a second beginDocument, and ended and closed make
	 * endDocument and close idempotent.
	 */
	boolean fragment, begun, ended, closed;
	/**
	 * The first list attached is kept by reference, so entries the caller adds later still appear;
	 * any other list is appended into that first list.
	 */
	private List<ESIVSet> debugList;
	/**
	 * Result-set state set by beginResultSet and read by writeMeta, writeResultSetRow and
	 * endResultSet; rowsDirect means rows go straight into the enclosing array, with no meta or
	 * data wrapper.
	 */
	private boolean resultMeta, resultWrapped, rowsDirect, dataOpen;
	/**
	 * Non-null only between beginFragmentWriter and endFragmentWriter; fragBuf collects its bytes
	 * and fragEncoding decodes them.
	 */
	private ESIWriter fragWriter;
	private String fragName;
	private ByteArrayOutputStream fragBuf;
	private Charset fragEncoding;

	ESIWriterBase(ESIWriterBaseDescriptor desc, OutputStream out) {
		this.desc = desc;
		this.out = out;
	}

	// ---- tree primitives ----

	/** Prolog and root. */
	abstract void open() throws ESIException;

	/** Closes the root and flushes. */
	abstract void finish() throws ESIException;

	/** Open elements, the root included. */
	abstract int depth();

	/**
	 * Opens an object or an array: XML element tag (null: the name) with attribute name when both are
	 * given; JSON key name (null: the tag), no key inside an array.
	 */
	abstract void start(String tag, String name, boolean array) throws ESIException;

	abstract void end() throws ESIException;

	/** An attribute of the element just opened; null values are skipped. */
	abstract void attribute(String name, String value) throws ESIException;

	/** A typed value (array values give one item per element), formatted by f when not null. */
	abstract void value(String tag, String name, ESIValue v, ESIValueOutput f) throws ESIException;

	abstract void value(String tag, String name, String text) throws ESIException;

	/** Embeds a fragment's output under name; json tells that the text is a JSON document. */
	abstract void fragment(String name, String text, boolean json) throws ESIException;

	/**
	 * Only the JSON writer overrides this; here result rows are never written directly into an
	 * array.
	 */
	boolean inArray() {
		return false;
	}

	/** The text of a value: formatted by f, else its plain text; null for NULL. */
	static String text(ESIValue v, ESIValueOutput f) {
		// A formatter wins even for NULL or null values, so it must accept them.
		if (f != null) return f.valueOutput(v);
		return v == null || v.isNull() ? null : v.toString();
	}

	/** Item i of the array, null when the array is null or shorter. */
	static <T> T item(T[] a, int i) {
		return a != null && i < a.length ? a[i] : null;
	}

	// ---- document ----

	@Override
	public boolean isFragment() {
		return fragment;
	}

	@Override
	public void setWorkAsFragment() {
		fragment = true;
	}

	@Override
	public void attachDebugList(List<ESIVSet> list) {
		// A null list is ignored once a list is kept; attaching the same list twice does not
		// duplicate entries.
		if (debugList == null) debugList = list;
		else if (list != null && list != debugList) debugList.addAll(list);
	}

	@Override
	public void beginDocument(String documentName) throws ESIException {
		if (begun) throw new ESIException(documentName, "the document is already begun");
		begun = true;
		open();
	}

	@Override
	public void endDocument() {
		// Does nothing before beginDocument, and runs at most once.
		if (!begun || ended) return;
		ended = true;
		// Closes every open level except the root, so the debug list lands inside the root and
		// finish can close the root itself.
		try {
			while (depth() > 1) end();
			writeDebug(debugList);
			finish();
		} catch (ESIException | RuntimeException e) {
			// Failures are only logged, so close still goes on to close the stream.
			LOG.log(Level.WARNING, "end of document failed", e);
		}
	}

	@Override
	public void close() throws ESIException {
		if (closed) return;
		closed = true;
		endDocument();
		// A fragment's stream belongs to its owner: for beginFragmentWriter it is the buffer that
		// endFragmentWriter still has to read.
		if (!fragment) {
			try {
				out.close();
			} catch (IOException e) {
				throw new ESIException("close of writer failed", e);
			}
		}
	}

	@Override
	public void printException(ESIException e) {
		printError(e);
	}

	@Override
	public void printException(Exception e) {
		printError(e);
	}

	/** Writes &lt;error&gt;&lt;message&gt;...&lt;/message&gt;&lt;/error&gt; at the current position. */
	private void printError(Exception e) {
		// Some exceptions carry no message; their toString is used instead.
		String msg = e.getMessage() != null ? e.getMessage() : e.toString();
		LOG.log(Level.WARNING, "error written to the document: " + msg);
		try {
			start("error", null, false);
			value(null, "message", msg);
			end();
		} catch (ESIException | RuntimeException x) {
			LOG.log(Level.WARNING, "cannot write the error " + msg, x);
		}
	}

	/** &lt;debug&gt;&lt;info&gt;&lt;k&gt;v&lt;/k&gt;...&lt;/info&gt;...&lt;/debug&gt; */
	void writeDebug(List<ESIVSet> list) throws ESIException {
		if (list == null || list.isEmpty()) return;
		// An array of objects, one per debug set, with each set's values as the object's members.
		start("debug", null, true);
		for (ESIVSet d : list) {
			start("info", null, false);
			writeValueSet(d);
			end();
		}
		end();
	}

	// ---- value sets and arrays ----

	@Override
	public void beginValueSet(String name) throws ESIException {
		// A null objectName leaves the element name to the given name, per the start contract.
		start(desc.objectName, name, false);
	}

	@Override
	public void writeValueSet(ESIVSet valSet) throws ESIException {
		if (valSet != null) for (String n : valSet.getNames()) writeValueSet(n, valSet.get(n));
	}

	@Override
	public void writeValueSet(String name, ESIValue val) throws ESIException {
		value(desc.objectValueTag, name, val, null);
	}

	@Override
	public void writeValueSet(String name, String val) throws ESIException {
		value(desc.objectValueTag, name, val);
	}

	@Override
	public void endValueSet() throws ESIException {
		end();
	}

	@Override
	public void beginValueArray(String name) throws ESIException {
		start(desc.arrayContainer, name, true);
	}

	@Override
	public void writeValueArray(ESIValue... val) throws ESIException {
		// Each value is unnamed, as array items.
		if (val != null) for (ESIValue v : val) value(desc.arrayValueTag, null, v, null);
	}

	@Override
	public void endValueArray() throws ESIException {
		end();
	}

	// ---- result sets ----

	@Override
	public int writeResultSet(String name, ResultSet rs) throws ESIException {
		// Limit 0 means no limit, and all columns are taken from the metadata.
		return writeResultSet(name, rs, null, 0);
	}

	@Override
	public int writeResultSet(String name, ResultSet rs, int limit) throws ESIException {
		return writeResultSet(name, rs, null, limit);
	}

	@Override
	public int writeResultSet(String name, ResultSet rs, ESIResultSetColumn[] output, ESIValueOutput... formatter) throws ESIException {
		return writeResultSet(name, rs, output, 0, formatter);
	}

	@Override
	public int writeResultSet(String name, ResultSet rs, ESIResultSetColumn[] output, int limit, ESIValueOutput... formatter) throws ESIException {
		try {
			ResultSetMetaData meta = rs.getMetaData();
			// With no columns given, every column is output in order; JDBC column indexes start at
			// 1.
			if (output == null || output.length == 0) {
				output = new ESIResultSetColumn[meta.getColumnCount()];
				for (int i = 0; i < output.length; i++) output[i] = new ESIResultSetColumn(i + 1, meta);
			}
			int n = output.length, rows = 0;
			String[] labels = new String[n], types = new String[n], formats = new String[n];
			ESIValueOutput[] f = new ESIValueOutput[n];
			for (int i = 0; i < n; i++) {
				labels[i] = output[i].getColName() != null ? output[i].getColName() : meta.getColumnLabel(output[i].getColumn());
				// Formatters match output columns by position; columns beyond the formatter array
				// get none.
				f[i] = item(formatter, i);
				types[i] = output[i].getType();
				formats[i] = f[i] != null ? f[i].getOutputFormat() : output[i].getDefaultFormat();
			}
			// The meta block is actually written only when the descriptor's metaInfo is on, as
			// decided in beginResultSet.
			beginResultSet(name, true);
			try {
				writeMeta(labels, types, formats);
				// The array is reused for every row, so writeResultSetRow must not keep it.
				ESIValue[] v = new ESIValue[n];
				while (rs.next()) {
					// The check follows rs.next, so an extra row is detected: with limit 10, an
					// 11th row makes this return 11 without writing it; finally still closes the
					// result set.
					if (limit > 0 && rows == limit) return limit + 1;
					for (int i = 0; i < n; i++) v[i] = output[i].getValue(rs);
					writeResultSetRow(name, labels, f, v);
					rows++;
				}
			} finally {
				// Runs on an early return and on SQLException as well, so the open levels stay
				// balanced.
				endResultSet(name);
			}
			return rows;
		} catch (SQLException e) {
			throw new ESIException("result set " + name, e);
		}
	}

	@Override
	public void beginResultSet(String name, boolean withMeta) throws ESIException {
		resultMeta = withMeta && desc.metaInfo;
		// A result set gets its own wrapping level when a resultName is set or singleRootResult is
		// off.
		resultWrapped = desc.resultName != null || !desc.singleRootResult;
		if (resultWrapped) start(desc.resultName, name, false);
		// Evaluated after the optional start, so only an unwrapped result set written straight
		// into an array has its rows written directly.
		rowsDirect = !resultWrapped && inArray();
		dataOpen = false;
	}

	@Override
	public void writeResultSetMeta(String name, String[] labels, ESIBaseType[] types) throws ESIException {
		String[] t = new String[labels.length], f = new String[labels.length];
		for (int i = 0; i < labels.length; i++) {
			ESIBaseType b = item(types, i);
			t[i] = b != null ? b.getType() : null;
			// The format comes from the type acting as formatter, else from the type's default; a
			// missing type gives null type and format.
			f[i] = b instanceof ESIValueOutput ? ((ESIValueOutput) b).getOutputFormat() : b != null ? b.getDefaultFormat() : null;
		}
		writeMeta(labels, t, f);
	}

	/** &lt;dataInfo&gt;&lt;column name type format/&gt;...&lt;/dataInfo&gt; when meta info is on. */
	void writeMeta(String[] labels, String[] types, String[] formats) throws ESIException {
		if (!resultMeta || rowsDirect) return;
		start(desc.infoName, null, true);
		for (int i = 0; i < labels.length; i++) {
			start("column", null, false);
			attribute("name", labels[i]);
			attribute("type", types[i]);
			attribute("format", formats[i]);
			end();
		}
		end();
	}

	@Override
	public void writeResultSetRow(String name, String[] labels, ESIValueOutput[] formatter, ESIValue... data) throws ESIException {
		// The data container is opened on the first row and only once per result set.
		if (!dataOpen && !rowsDirect) start(desc.dataName, null, true);
		dataOpen = true;
		start(desc.rowName, null, desc.rowAsArray);
		for (int i = 0; i < data.length; i++)
			value(desc.colName, labels != null && i < labels.length ? labels[i] : String.valueOf(i + 1), data[i], item(formatter, i));
		end();
	}

	@Override
	public void endResultSet(String name) throws ESIException {
		if (!rowsDirect) {
			// An empty result set still gets an empty data container.
			if (!dataOpen) start(desc.dataName, null, true);
			end();
		}
		dataOpen = false;
		if (resultWrapped) end();
		resultWrapped = false;
	}

	// ---- fragments ----

	@Override
	public ESIWriter beginFragmentWriter(String name, ESIWriterDescriptor fragDescriptor) throws ESIException {
		// Only one fragment at a time; a second begin before the end fails.
		if (fragWriter != null) throw new ESIException(name, "the fragment " + fragName + " is still open");
		fragBuf = new ByteArrayOutputStream();
		// Kept to decode the buffered bytes in the fragment's own charset.
		fragEncoding = fragDescriptor.getEncoding();
		fragWriter = fragDescriptor.newWriter(fragBuf);
		// The fragment writes no prolog and its close leaves the buffer readable.
		fragWriter.setWorkAsFragment();
		fragName = name;
		return fragWriter;
	}

	@Override
	public void endFragmentWriter() throws ESIException {
		if (fragWriter == null) throw new ESIException("no fragment writer is open");
		ESIWriter w = fragWriter;
		// Cleared before close, so a failure in close or in embedding still allows a new fragment
		// to begin.
		fragWriter = null;
		w.close();
		// Only a JSON fragment is flagged as JSON text; any other output is embedded as plain
		// text.
		fragment(fragName, new String(fragBuf.toByteArray(), fragEncoding), w instanceof ESIWriterJSON);
		fragBuf = null;
	}
}
