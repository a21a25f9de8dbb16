package vn.zenderix.DBTools;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Reads one column of the current result-set row as a value: attribute column (1-based) or
 * columnName (column 1 when neither), type and format.
 */
public class ESIValueParseResultSet extends ESIValueParse {
	private final ESIResultSetColumn column;

	public ESIValueParseResultSet(Element elm) throws ESIException {
		super(elm);
		column = new ESIResultSetColumn(elm);
	}

	public ESIValue getValue(ResultSet rs) throws ESIException, SQLException {
		return column.getValue(rs);
	}
}
