package vn.zenderix.DBTools;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * One column of a result set, selected by 1-based index or by name (label), read as a value of its
 * type (a format given with a non-string type parses a character column's text).
 */
public class ESIResultSetColumn extends ESIBaseType {
	private final int column;
	private final String colName;
	private final String format;

	/** From an element: column or columnName (column 1 when neither), type (default string), format, array. */
	public ESIResultSetColumn(Element elm) throws ESIException {
		this(defaultColumn(elm), elm);
	}

	/** Column by index (the given one; 0 selects the element's columnName). */
	public ESIResultSetColumn(int column, Element elm) throws ESIException {
		super(typeOf(elm));
		this.column = Math.max(column, 0);
		colName = attr(elm, "columnName");
		format = attr(elm, "format");
		check(type, format);
		if (this.column == 0 && colName == null)
			throw new ESIException("output", "a column or a columnName is required");
	}

	/** Column by index, type mapped from its SQL type and name from its label. */
	public ESIResultSetColumn(int column, ResultSetMetaData meta) throws SQLException {
		super(typeOfSql(meta.getColumnType(column)));
		this.column = column;
		colName = meta.getColumnLabel(column);
		format = null;
	}

	private static int defaultColumn(Element elm) throws ESIException {
		int c = columnOf(elm);
		return c == 0 && attr(elm, "columnName") == null ? 1 : c;
	}

	/** The column's value in the current row; SQL NULL gives a NULL value, never null. */
	public ESIValue getValue(ResultSet rs) throws ESIException, SQLException {
		return ESIValue.read(rs, accessByIndex() ? column : rs.findColumn(colName), type, format);
	}

	public boolean accessByIndex() {
		return column > 0;
	}

	public boolean accessByName() {
		return !accessByIndex();
	}

	/** The 1-based index, 0 when the column is selected by name. */
	public int getColumn() {
		return column;
	}

	/** The column name (label), null for an index column described without one. */
	public String getColName() {
		return colName;
	}

	@Override
	public String toString() {
		return (accessByIndex() ? "column " + column + (colName != null ? " (" + colName + ")" : "") : "column " + colName)
				+ " " + type + (format != null ? " [" + format + "]" : "");
	}
}
