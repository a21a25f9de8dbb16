package vn.zenderix.DBTools;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Reads one column of the current result-set row as a value: attribute column (1-based) or
 * columnName (column 1 when neither), type and format.
 */
public class ESIValueParseResultSet extends ESIValueParse {
	private final int column;
	private final String colName;

	public ESIValueParseResultSet(Element elm) throws ESIException {
		super(elm);
		int c = columnOf(elm);
		colName = c == 0 ? attr(elm, "columnName") : null;
		column = c == 0 && colName == null ? 1 : c;
	}

	public ESIValue getValue(ResultSet rs) throws ESIException, SQLException {
		return ESIValue.read(rs, column > 0 ? column : rs.findColumn(colName), type, getParseFormat());
	}
}
