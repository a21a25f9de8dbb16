package vn.zenderix.DBTools;

import org.w3c.dom.Element;

/**
 * Parses request strings into values of a type, by an explicit format or the type's default one.
 * An array parser (type "x[]" or array="yes") parses every given string into one array value.
 */
public class ESIValueParse extends ESIBaseType {
	private final String format;

	public ESIValueParse(String type) {
		super(type);
		format = null;
	}

	/** A parser of the type with an explicit format (null for the default). */
	public ESIValueParse(String type, String format) throws ESIException {
		super(type);
		this.format = format == null || format.isEmpty() ? null : format;
		check(this.type, this.format);
	}

	/** From a &lt;field&gt; or &lt;param&gt; element: attributes type (default string), format, array="yes". */
	public ESIValueParse(Element elm) throws ESIException {
		this(typeOf(elm), attr(elm, "format"));
	}

	/** Parses the first string (all of them for an array parser); null or no strings give a NULL value. */
	public ESIValue parseValue(String... values) throws ESIException {
		check(type, format);
		String b = baseType(type);
		if (values == null || values.length == 0) return ESIValue.scalar(type, null);
		if (!isArray()) return ESIValue.scalar(type, parse(b, format, values[0]));
		ESIValue[] items = new ESIValue[values.length];
		for (int i = 0; i < values.length; i++)
			items[i] = ESIValue.scalar(b, parse(b, format, values[i]));
		return ESIValue.array(b, items);
	}

	/** The explicit format, null when the type's default applies. */
	public String getParseFormat() {
		return format;
	}

	/** An output that writes values back in this parser's input format. */
	public ESIValueOutput newOutput() {
		return new ESIValueOutput(type, format);
	}
}
