package vn.zenderix.DBTools;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;
import java.util.StringJoiner;

/**
 * Immutable typed value: a Java value of its type, an SQL NULL of its type, or (for an array type)
 * a list of element values. Built only through the static factories.
 */
public class ESIValue extends ESIBaseType {
	/** Java value of the type; for an array type an ESIValue[] of the items; null for SQL NULL. */
	private final Object value;

	private ESIValue(String type, Object value) {
		super(type);
		this.value = value;
	}

	/** Parses the text by the type's default format; null text gives a NULL value. An array type gives one item. */
	public static ESIValue buildValue(String type, String text) throws ESIException {
		String t = normalize(type);
		check(t, null);
		if (text == null) return new ESIValue(t, null);
		if (t.endsWith("[]"))
			return array(baseType(t), new ESIValue[] { scalar(baseType(t), parse(baseType(t), null, text)) });
		return new ESIValue(t, parse(t, null, text));
	}

	/** A value from a whole number: int, long, float, double, decimal, boolean (non-zero is true) or string. */
	public static ESIValue buildValue(String type, long value) throws ESIException {
		String t = normalize(type);
		switch (t) {
		case STRING: return new ESIValue(t, Long.toString(value));
		case BOOLEAN: return new ESIValue(t, Boolean.valueOf(value != 0));
		case INT: case LONG: case FLOAT: case DOUBLE: case DECIMAL: return new ESIValue(t, convert(t, Long.valueOf(value)));
		default: throw new ESIException("cannot build a " + t + " value from the number " + value);
		}
	}

	/** Reads a column of the current row, its type taken from the java.sql.Types code. */
	public static ESIValue buildValue(ResultSet rs, int sqlType, int columnIndex) throws ESIException, SQLException {
		return read(rs, columnIndex, typeOfSql(sqlType), null);
	}

	public static ESIValue buildNULLValue(String type) throws ESIException {
		String t = normalize(type);
		check(t, null);
		return new ESIValue(t, null);
	}

	// ---- package factories ----

	/** A scalar value from its Java value (already of the type); null gives NULL. */
	static ESIValue scalar(String type, Object javaValue) {
		return new ESIValue(type, javaValue);
	}

	/** An array value of the element type; null items give NULL. */
	static ESIValue array(String elementType, ESIValue[] items) {
		return new ESIValue(elementType + "[]", items == null ? null : items.clone());
	}

	/**
	 * Reads column col of the current row as the type. With a format, a type other than string and a
	 * character column, the column's text is parsed by the format.
	 */
	static ESIValue read(ResultSet rs, int col, String type, String format) throws ESIException, SQLException {
		if (type.endsWith("[]")) return read(rs.getArray(col), type, format);
		String b = baseType(type);
		Object v;
		if (format != null && !b.equals(STRING) && isText(rs.getMetaData().getColumnType(col))) {
			v = parse(b, format, rs.getString(col));
		} else {
			switch (b) {
			case STRING: v = rs.getString(col); break;
			case INT: v = rs.getInt(col); break;
			case LONG: v = rs.getLong(col); break;
			case FLOAT: v = Double.valueOf(Float.toString(rs.getFloat(col))); break; // keeps 1.1 as 1.1
			case DOUBLE: v = rs.getDouble(col); break;
			case DECIMAL: v = rs.getBigDecimal(col); break;
			case BOOLEAN: v = rs.getBoolean(col); break;
			case DATE: v = convert(b, rs.getDate(col)); break;
			case TIME: v = convert(b, rs.getTime(col)); break;
			case DATETIME: v = convert(b, rs.getTimestamp(col)); break;
			default: throw new ESIException("unknown type '" + type + "'");
			}
			if (rs.wasNull()) v = null;
		}
		return new ESIValue(type, v);
	}

	/** A JDBC array (null gives NULL) as a value of the array type; with a format, text items are parsed by it. */
	static ESIValue read(Array a, String type, String format) throws ESIException, SQLException {
		if (a == null) return new ESIValue(type, null);
		String b = baseType(type);
		try {
			Object[] raw = (Object[]) a.getArray();
			ESIValue[] items = new ESIValue[raw.length];
			for (int i = 0; i < raw.length; i++)
				items[i] = new ESIValue(b, raw[i] instanceof String && format != null ? parse(b, format, (String) raw[i]) : convert(b, raw[i]));
			return new ESIValue(type, items);
		} finally {
			a.free();
		}
	}

	private static boolean isText(int sqlType) {
		switch (sqlType) {
		case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
		case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB: return true;
		default: return false;
		}
	}

	// ---- instance ----

	public boolean isNull() {
		return value == null;
	}

	/** True for NULL, an empty string and an empty array. */
	public boolean isEmpty() {
		if (value == null) return true;
		if (value instanceof String) return ((String) value).isEmpty();
		if (value instanceof ESIValue[]) return ((ESIValue[]) value).length == 0;
		return false;
	}

	/** Boolean true, a non-zero number, or the text "true", "yes" or "1" (any case). */
	public boolean isTrue() {
		if (value instanceof Boolean) return (Boolean) value;
		if (value instanceof BigDecimal) return ((BigDecimal) value).signum() != 0;
		if (value instanceof Number) return ((Number) value).doubleValue() != 0;
		if (value instanceof String) {
			String s = ((String) value).trim().toLowerCase(Locale.ROOT);
			return s.equals("true") || s.equals("yes") || s.equals("1");
		}
		return false;
	}

	/** Number of items of an array value (0 when NULL); a scalar counts as one item (0 when NULL). */
	public int arraySize() {
		if (value == null) return 0;
		return value instanceof ESIValue[] ? ((ESIValue[]) value).length : 1;
	}

	/** Item i (0-based) of an array value; item 0 of a scalar is the value itself. */
	public ESIValue getArrayItem(int i) {
		if (value instanceof ESIValue[]) return ((ESIValue[]) value)[i];
		if (value != null && i == 0) return this;
		throw new IndexOutOfBoundsException("item " + i + " of " + arraySize());
	}

	/** The raw Java values of the items (a scalar gives one; NULL gives none). */
	public Object[] getArrayValue() {
		if (value instanceof ESIValue[]) {
			ESIValue[] items = (ESIValue[]) value;
			Object[] r = new Object[items.length];
			for (int i = 0; i < items.length; i++) r[i] = items[i].value;
			return r;
		}
		return value == null ? new Object[0] : new Object[] { value };
	}

	/** The raw Java value (Object[] of the items for an array), null for NULL. */
	public Object getValue() {
		return value instanceof ESIValue[] ? getArrayValue() : value;
	}

	public long getLong() throws ESIException {
		try {
			return getDecimal().longValueExact();
		} catch (ArithmeticException e) {
			throw new ESIException("value " + this + " is not a long");
		}
	}

	public int getInt() throws ESIException {
		try {
			return getDecimal().intValueExact();
		} catch (ArithmeticException e) {
			throw new ESIException("value " + this + " is not an int");
		}
	}

	/** The value as a BigDecimal: numbers, booleans (1/0) and numeric text. */
	public BigDecimal getDecimal() throws ESIException {
		if (value == null) throw new ESIException("value of type " + type + " is NULL");
		if (value instanceof Boolean) return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
		Object d = value instanceof String || value instanceof Number ? convert(DECIMAL, value) : null;
		if (d == null) throw new ESIException("value " + this + " of type " + type + " is not a number");
		return (BigDecimal) d;
	}

	/** Binds the value to a statement parameter: NULL as setNull, arrays through Connection.createArrayOf. */
	public void bind(PreparedStatement ps, int index) throws SQLException {
		if (value == null) {
			ps.setNull(index, sqlType(type));
		} else if (value instanceof ESIValue[]) {
			ESIValue[] items = (ESIValue[]) value;
			Object[] elems = new Object[items.length];
			for (int i = 0; i < items.length; i++) elems[i] = toJdbc(items[i].value);
			ps.setArray(index, ps.getConnection().createArrayOf(sqlTypeName(baseType(type)), elems));
		} else {
			ps.setObject(index, toJdbc(value), sqlType(type));
		}
	}

	/** The plain text in the type's default format; "" for NULL; items joined by "," for an array. */
	@Override
	public String toString() {
		if (value == null) return "";
		if (value instanceof ESIValue[]) {
			StringJoiner j = new StringJoiner(",");
			for (ESIValue v : (ESIValue[]) value) j.add(v.toString());
			return j.toString();
		}
		return format(type, null, value);
	}
}
