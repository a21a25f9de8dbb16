package vn.zenderix.DBTools;

import java.util.StringJoiner;

import org.w3c.dom.Element;

/**
 * Formats values as text by a type and a format (explicit, else the type's default).
 */
public class ESIValueOutput extends ESIBaseType {
	private final String format;

	public ESIValueOutput(String type) throws ESIException {
		this(type, null);
		check(this.type, null);
	}

	/** From an element: attributes type (default string), format, array="yes". */
	public ESIValueOutput(Element elm) throws ESIException {
		this(typeOf(elm), attr(elm, "format"));
		check(type, format);
	}

	/** Unchecked type and format (the caller has checked them). */
	ESIValueOutput(String type, String format) {
		super(type);
		this.format = format;
	}

	/**
	 * The value as text; "" for a null or NULL value (as ESIValue.toString()). A value of this type
	 * (or any number when this type is a number) is written in this output's format; another value by
	 * its own type. Array items are joined by ",".
	 */
	public String valueOutput(ESIValue v) {
		if (v == null || v.isNull()) return "";
		if (v.isArray()) {
			StringJoiner j = new StringJoiner(",");
			for (int i = 0; i < v.arraySize(); i++)
				j.add(valueOutput(v.getArrayItem(i)));
			return j.toString();
		}
		String b = baseType(type);
		if (b.equals(v.getType()) || (isNumber() && v.isNumber()))
			return format(b.equals(v.getType()) ? b : v.getType(), format != null ? format : defaultFormat(b), v.getValue());
		return v.toString();
	}

	/** The items of an array value (a scalar gives one item, NULL none) as an array of this output's element type. */
	public ESIValueArray castValueArray(ESIValue arrayValue) throws ESIException {
		ESIValueArray a = new ESIValueArray(baseType(type));
		if (arrayValue != null)
			for (int i = 0; i < arrayValue.arraySize(); i++)
				a.addArrayValue(arrayValue.getArrayItem(i));
		return a;
	}

	/** The format used: the explicit one, else the type's default (null for types without one). */
	public String getOutputFormat() {
		return format != null ? format : getDefaultFormat();
	}

	@Override
	public String toString() {
		return type + (format != null ? " [" + format + "]" : "");
	}
}
