package vn.zenderix.DBTools.Writers;

import java.sql.ResultSet;
import java.util.List;

import vn.zenderix.DBTools.ESIBaseType;
import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueOutput;

/**
 * Streaming writer of a document made of value sets (objects), arrays, values and result sets. The
 * same call sequence gives XML, JSON or CSV, depending on the descriptor that made the writer.
 */
public interface ESIWriter extends AutoCloseable {
	/** Ends the document if needed and flushes; closes the stream unless the writer is a fragment. */
	@Override
	void close() throws ESIException;

	boolean isFragment();

	/** No prolog, and close() leaves the stream open. */
	void setWorkAsFragment();

	/** The debug sets (null: none) are written at endDocument; the list may grow until then. */
	void attachDebugList(List<ESIVSet> list);

	void beginDocument(String documentName) throws ESIException;

	/** Closes every open element, writes the debug list and flushes; errors are only logged. */
	void endDocument();

	void printException(ESIException e);

	void printException(Exception e);

	int writeResultSet(String name, ResultSet rs) throws ESIException;

	/** Writes at most limit rows (limit &lt;= 0: all); returns limit + 1 when another row follows. */
	int writeResultSet(String name, ResultSet rs, int limit) throws ESIException;

	int writeResultSet(String name, ResultSet rs, ESIResultSetColumn[] output, ESIValueOutput... formatter) throws ESIException;

	int writeResultSet(String name, ResultSet rs, ESIResultSetColumn[] output, int limit, ESIValueOutput... formatter) throws ESIException;

	void beginResultSet(String name, boolean withMeta) throws ESIException;

	void writeResultSetMeta(String name, String[] labels, ESIBaseType[] types) throws ESIException;

	void writeResultSetRow(String name, String[] labels, ESIValueOutput[] formatter, ESIValue... data) throws ESIException;

	void endResultSet(String name) throws ESIException;

	void beginValueSet(String name) throws ESIException;

	void writeValueSet(ESIVSet valSet) throws ESIException;

	void writeValueSet(String name, ESIValue val) throws ESIException;

	void writeValueSet(String name, String val) throws ESIException;

	void endValueSet() throws ESIException;

	void beginValueArray(String name) throws ESIException;

	void writeValueArray(ESIValue... val) throws ESIException;

	void endValueArray() throws ESIException;

	/** A writer of fragDescriptor whose whole output is embedded under name at endFragmentWriter. */
	ESIWriter beginFragmentWriter(String name, ESIWriterDescriptor fragDescriptor) throws ESIException;

	void endFragmentWriter() throws ESIException;
}
