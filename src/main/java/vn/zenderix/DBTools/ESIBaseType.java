package vn.zenderix.DBTools;

import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * A typed thing: holds a type name (string, int, long, float, double, decimal, boolean, date, time,
 * datetime/timestamp; a "[]" suffix makes an array of that element type) and answers questions about
 * it. It also holds the package's shared type handling (parse, format, convert).
 */
public class ESIBaseType {
	static final String STRING = "string", INT = "int", LONG = "long", FLOAT = "float", DOUBLE = "double",
			DECIMAL = "decimal", BOOLEAN = "boolean", DATE = "date", TIME = "time", DATETIME = "datetime";

	/** Normalized type name (lower case, "timestamp" as "datetime", "string" when none given). */
	protected final String type;

	public ESIBaseType(String type) {
		this.type = normalize(type);
	}

	public String getType() {
		return type;
	}

	public boolean isArray() {
		return type.endsWith("[]");
	}

	/** The default format of the (element) type: date, time and datetime patterns, null otherwise. */
	public String getDefaultFormat() {
		return defaultFormat(baseType(type));
	}

	public boolean isNumber() {
		switch (baseType(type)) {
		case INT: case LONG: case FLOAT: case DOUBLE: case DECIMAL: return true;
		default: return false;
		}
	}

	public boolean isInteger() {
		String b = baseType(type);
		return b.equals(INT) || b.equals(LONG);
	}

	/** The java.sql.Types code of a type name (ARRAY for array types, VARCHAR for null, OTHER if unknown). */
	public static int sqlType(String type) {
		String t = normalize(type);
		if (t.endsWith("[]")) return Types.ARRAY;
		switch (t) {
		case STRING: return Types.VARCHAR;
		case INT: return Types.INTEGER;
		case LONG: return Types.BIGINT;
		case FLOAT: return Types.REAL;
		case DOUBLE: return Types.DOUBLE;
		case DECIMAL: return Types.DECIMAL;
		case BOOLEAN: return Types.BOOLEAN;
		case DATE: return Types.DATE;
		case TIME: return Types.TIME;
		case DATETIME: return Types.TIMESTAMP;
		default: return Types.OTHER;
		}
	}

	// ---- shared type handling (package) ----

	static String normalize(String type) {
		if (type == null || type.trim().isEmpty()) return STRING;
		String t = type.trim().toLowerCase(Locale.ROOT);
		boolean array = t.endsWith("[]");
		String b = array ? t.substring(0, t.length() - 2).trim() : t;
		if (b.equals("timestamp")) b = DATETIME;
		return array ? b + "[]" : b;
	}

	/** An attribute's value, null when absent or empty. */
	static String attr(Element e, String name) {
		String v = e.getAttribute(name);
		return v == null || v.isEmpty() ? null : v;
	}

	/** The type of an element: attribute type (default string), made an array type by array="yes". */
	static String typeOf(Element e) {
		String t = normalize(attr(e, "type"));
		String a = attr(e, "array");
		boolean array = a != null && (a.equalsIgnoreCase("yes") || a.equalsIgnoreCase("true"));
		return array && !t.endsWith("[]") ? t + "[]" : t;
	}

	/** The 1-based column attribute of an element, 0 when absent. */
	static int columnOf(Element e) throws ESIException {
		String c = attr(e, "column");
		if (c == null) return 0;
		try {
			int i = Integer.parseInt(c.trim());
			if (i < 1) throw new NumberFormatException();
			return i;
		} catch (NumberFormatException ex) {
			throw new ESIException("column", "'" + c + "' is not a column number (1, 2, ...)");
		}
	}

	/** The element type of an array type, the type itself otherwise. */
	static String baseType(String type) {
		return type.endsWith("[]") ? type.substring(0, type.length() - 2) : type;
	}

	static String defaultFormat(String base) {
		switch (base) {
		case DATE: return "yyyy-MM-dd";
		case TIME: return "HH:mm:ss";
		case DATETIME: return "yyyy-MM-dd HH:mm:ss";
		default: return null;
		}
	}

	/** Fails unless the type is known and the format (null allowed) suits it. */
	static void check(String type, String format) throws ESIException {
		String b = baseType(type);
		switch (b) {
		case STRING: case BOOLEAN: return;
		case INT: case LONG: case FLOAT: case DOUBLE: case DECIMAL: case DATE: case TIME: case DATETIME: break;
		default: throw new ESIException("unknown type '" + type + "'");
		}
		if (format == null) return;
		try {
			if (b.equals(DATE) || b.equals(TIME) || b.equals(DATETIME))
				DateTimeFormatter.ofPattern(format);
			else new DecimalFormat(format);
		} catch (IllegalArgumentException e) {
			throw new ESIException("bad format '" + format + "' for type " + type + ": " + e.getMessage());
		}
	}

	/**
	 * Parses text into the Java value of a scalar type. Null text, and blank text for a type other than
	 * string, give null (SQL NULL). A null format means the type's default format.
	 */
	static Object parse(String base, String format, String text) throws ESIException {
		if (text == null) return null;
		if (base.equals(STRING)) return text;
		String s = text.trim();
		if (s.isEmpty()) return null;
		try {
			switch (base) {
			case INT: return format == null ? Integer.valueOf(s) : Integer.valueOf(decimal(format, s).intValueExact());
			case LONG: return format == null ? Long.valueOf(s) : Long.valueOf(decimal(format, s).longValueExact());
			case FLOAT: case DOUBLE: return format == null ? Double.valueOf(s) : Double.valueOf(decimal(format, s).doubleValue());
			case DECIMAL: return format == null ? new BigDecimal(s) : decimal(format, s);
			case BOOLEAN:
				switch (s.toLowerCase(Locale.ROOT)) {
				case "true": case "yes": case "1": return Boolean.TRUE;
				case "false": case "no": case "0": return Boolean.FALSE;
				default: throw new IllegalArgumentException();
				}
			case DATE: return temporal(format, base, s, LocalDate::from);
			case TIME: return temporal(format, base, s, LocalTime::from);
			case DATETIME: return temporal(format, base, s, LocalDateTime::from);
			default: throw new ESIException("unknown type '" + base + "'");
			}
		} catch (IllegalArgumentException | ArithmeticException | DateTimeParseException e) {
			throw new ESIException("cannot parse '" + text + "' as " + base + (format != null ? " (format " + format + ")" : ""));
		}
	}

	private static BigDecimal decimal(String format, String s) {
		DecimalFormat df = new DecimalFormat(format);
		df.setParseBigDecimal(true);
		ParsePosition pos = new ParsePosition(0);
		Number n = df.parse(s, pos);
		if (n == null || pos.getIndex() != s.length()) throw new NumberFormatException(s);
		return (BigDecimal) n;
	}

	private static <T> T temporal(String format, String base, String s, java.util.function.Function<TemporalAccessor, T> q) {
		if (format != null) return q.apply(DateTimeFormatter.ofPattern(format).parse(s));
		try {
			return q.apply(DateTimeFormatter.ofPattern(defaultFormat(base)).parse(s));
		} catch (DateTimeParseException e) {
			// lenient fallback for the default format only: ISO text such as HTML inputs send
			DateTimeFormatter iso = base.equals(DATE) ? DateTimeFormatter.ISO_LOCAL_DATE
					: base.equals(TIME) ? DateTimeFormatter.ISO_LOCAL_TIME : DateTimeFormatter.ISO_LOCAL_DATE_TIME;
			try {
				return q.apply(iso.parse(s));
			} catch (DateTimeParseException e2) {
				throw e;
			}
		}
	}

	/** Formats the Java value of a scalar type; a null format means the type's default format. */
	static String format(String base, String format, Object v) {
		if (v == null) return null;
		try {
			switch (base) {
			case INT: case LONG: case FLOAT: case DOUBLE: case DECIMAL:
				if (format != null) return new DecimalFormat(format).format(v);
				if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
				if (v instanceof Double && !((Double) v).isNaN() && !((Double) v).isInfinite())
					return BigDecimal.valueOf((Double) v).toPlainString();
				return v.toString();
			case DATE: case TIME: case DATETIME:
				return DateTimeFormatter.ofPattern(format != null ? format : defaultFormat(base)).format((TemporalAccessor) v);
			default: return v.toString();
			}
		} catch (RuntimeException e) {
			// a pattern that does not suit the value (e.g. time fields on a date): plain text
			return v.toString();
		}
	}

	/** Converts a raw JDBC or Java object into the Java value of a scalar type. */
	static Object convert(String base, Object o) throws ESIException {
		if (o == null) return null;
		try {
			switch (base) {
			case STRING: return o.toString();
			case INT:
				if (o instanceof Integer) return o;
				if (o instanceof Number) return Integer.valueOf(new BigDecimal(o.toString()).intValueExact());
				break;
			case LONG:
				if (o instanceof Long) return o;
				if (o instanceof Number) return Long.valueOf(new BigDecimal(o.toString()).longValueExact());
				break;
			case FLOAT: case DOUBLE:
				if (o instanceof Number) return Double.valueOf(((Number) o).doubleValue());
				break;
			case DECIMAL:
				if (o instanceof BigDecimal) return o;
				if (o instanceof Number) return new BigDecimal(o.toString());
				break;
			case BOOLEAN:
				if (o instanceof Boolean) return o;
				if (o instanceof Number) return Boolean.valueOf(((Number) o).doubleValue() != 0);
				break;
			case DATE:
				if (o instanceof java.sql.Date) return ((java.sql.Date) o).toLocalDate();
				if (o instanceof java.sql.Timestamp) return ((java.sql.Timestamp) o).toLocalDateTime().toLocalDate();
				if (o instanceof LocalDateTime) return ((LocalDateTime) o).toLocalDate();
				if (o instanceof LocalDate) return o;
				break;
			case TIME:
				if (o instanceof java.sql.Time) return ((java.sql.Time) o).toLocalTime();
				if (o instanceof LocalDateTime) return ((LocalDateTime) o).toLocalTime();
				if (o instanceof LocalTime) return o;
				break;
			case DATETIME:
				if (o instanceof java.sql.Timestamp) return ((java.sql.Timestamp) o).toLocalDateTime();
				if (o instanceof java.sql.Date) return ((java.sql.Date) o).toLocalDate().atStartOfDay();
				if (o instanceof LocalDate) return ((LocalDate) o).atStartOfDay();
				if (o instanceof LocalDateTime) return o;
				break;
			default: throw new ESIException("unknown type '" + base + "'");
			}
		} catch (ArithmeticException | NumberFormatException e) {
			throw new ESIException("cannot convert " + o + " to " + base);
		}
		return parse(base, null, o.toString());
	}

	/** The JDBC object to bind for the Java value of a scalar type. */
	static Object toJdbc(Object v) {
		if (v instanceof LocalDate) return java.sql.Date.valueOf((LocalDate) v);
		if (v instanceof LocalTime) return java.sql.Time.valueOf((LocalTime) v);
		if (v instanceof LocalDateTime) return java.sql.Timestamp.valueOf((LocalDateTime) v);
		return v;
	}

	/** The JDBC type name of a scalar type, as Connection.createArrayOf wants it. */
	static String sqlTypeName(String base) {
		return JDBCType.valueOf(sqlType(base)).getName();
	}

	/** The type name of a java.sql.Types code (string for unmapped codes; string[] for ARRAY). */
	static String typeOfSql(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return INT;
		case Types.BIGINT: return LONG;
		case Types.REAL: return FLOAT;
		case Types.FLOAT: case Types.DOUBLE: return DOUBLE;
		case Types.NUMERIC: case Types.DECIMAL: return DECIMAL;
		case Types.BIT: case Types.BOOLEAN: return BOOLEAN;
		case Types.DATE: return DATE;
		case Types.TIME: case Types.TIME_WITH_TIMEZONE: return TIME;
		case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return DATETIME;
		case Types.ARRAY: return STRING + "[]";
		default: return STRING;
		}
	}
}
