package vn.zenderix.DBTools;

import org.w3c.dom.Element;

/**
 * A named parameter of an ESIStmt: its type and parser, direction (in, out, inout) and the binding
 * flags ignoreOnEmpty (an empty string counts as missing) and bindNull (a missing or NULL value binds
 * SQL NULL; when off it is an error).
 */
public class ESIStmtParam {
	private final String name;
	private final ESIValueParse parser;
	private final boolean in;
	private final boolean out;
	private final boolean ignoreOnEmpty;
	private final boolean bindNull;

	/** From a &lt;param name type format dir array ignoreOnEmpty bindNull&gt; element. */
	ESIStmtParam(Element elm) throws ESIException {
		name = elm.getAttribute("name").trim();
		if (name.isEmpty()) throw new ESIException("param", "attribute 'name' is required");
		try {
			parser = new ESIValueParse(elm);
			String dir = elm.getAttribute("dir").trim();
			switch (dir.isEmpty() ? "in" : dir.toLowerCase()) {
			case "in": in = true; out = false; break;
			case "out": in = false; out = true; break;
			case "inout": in = true; out = true; break;
			default: throw new ESIException("dir '" + dir + "' is not in, out or inout");
			}
			ignoreOnEmpty = flag(elm, "ignoreOnEmpty", false);
			bindNull = flag(elm, "bindNull", true);
		} catch (ESIException e) {
			throw new ESIException(name, e);
		}
	}

	/** An undeclared parameter: IN, type string, default flags. */
	ESIStmtParam(String name) {
		this.name = name;
		parser = new ESIValueParse("string");
		in = true;
		out = false;
		ignoreOnEmpty = false;
		bindNull = true;
	}

	public String getName() {
		return name;
	}

	/** The type name; an array parameter has an array type ("string[]"). */
	public String getType() {
		return parser.getType();
	}

	public ESIValueParse getParser() {
		return parser;
	}

	public boolean isIgnoreBindOnEmpty() {
		return ignoreOnEmpty;
	}

	public boolean isBindNull() {
		return bindNull;
	}

	/** True for in and inout. */
	public boolean isParamIn() {
		return in;
	}

	boolean isParamOut() {
		return out;
	}

	/**
	 * The value to bind, taken by name from the set and converted to this type (a string by this
	 * parameter's format, another type through its plain text); a NULL value of this type when missing.
	 */
	ESIValue bindValue(ESIVSet params) throws ESIException {
		ESIValue v = params != null ? params.get(name) : null;
		if (v != null && !v.isNull() && ignoreOnEmpty && v.isEmpty()) v = null;
		if (v != null && !v.isNull() && !v.getType().equals(getType())) {
			try {
				v = convert(v);
			} catch (ESIException e) {
				throw new ESIException(name, e);
			}
		}
		if (v == null || v.isNull()) {
			if (!bindNull) throw new ESIException("parameter " + name + " is required");
			return ESIValue.buildNULLValue(getType());
		}
		return v;
	}

	private ESIValue convert(ESIValue v) throws ESIException {
		boolean text = "string".equals(v.getType()) || "string[]".equals(v.getType());
		// strings are parsed by this parameter's format, other types by their default-format text
		ESIValueParse p = text ? parser : new ESIValueParse(getType());
		if (parser.isArray()) {
			String[] items = new String[v.arraySize()];
			for (int i = 0; i < items.length; i++) items[i] = plain(v.getArrayItem(i));
			return p.parseValue(items);
		}
		if (v.isArray()) {
			if (v.arraySize() != 1) throw new ESIException("an array value cannot bind a " + getType() + " parameter");
			v = v.getArrayItem(0);
		}
		return p.parseValue(plain(v));
	}

	private static String plain(ESIValue v) {
		return v == null || v.isNull() ? null : v.getValue() instanceof String ? (String) v.getValue() : v.toString();
	}

	private static boolean flag(Element elm, String attr, boolean dflt) throws ESIException {
		String v = elm.getAttribute(attr).trim().toLowerCase();
		switch (v) {
		case "": return dflt;
		case "yes": case "true": return true;
		case "no": case "false": return false;
		default: throw new ESIException(attr + "='" + v + "' is not yes or no");
		}
	}
}
