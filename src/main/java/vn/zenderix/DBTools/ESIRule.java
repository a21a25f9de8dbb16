package vn.zenderix.DBTools;

import java.sql.Connection;

import org.w3c.dom.Element;

/**
 * A check of one value, built from an element's attribute <code>is</code>, <code>isNot</code> or
 * <code>is-not</code>: <code>null</code> (missing or SQL NULL), <code>empty</code> (also "" or an empty
 * array), <code>true</code>, <code>false</code> (present and not true), or any other text compared with
 * the value's plain text. No rule needs the database.
 */
public abstract class ESIRule {

	public static ESIRule buildRuleFromXML(Element elm) throws ESIException {
		String attr = null;
		for (String a : new String[] { "is", "isNot", "is-not" }) {
			if (!elm.hasAttribute(a)) continue;
			if (attr != null) throw new ESIException(elm.getNodeName(), "only one of is, isNot, is-not may be given");
			attr = a;
		}
		if (attr == null) throw new ESIException(elm.getNodeName(), "a rule needs an is, isNot or is-not attribute");
		String text = elm.getAttribute(attr).trim();
		if (text.isEmpty()) throw new ESIException(elm.getNodeName(), "attribute " + attr + " is empty");
		return new Is(text, !attr.equals("is"));
	}

	/** False when the rule checks nothing (then the condition passes). */
	public abstract boolean isApplicable();

	public boolean isDBRequired() {
		return false;
	}

	/** Nothing to do for rules that need no database. */
	public void initStmtDict(ESIStmtDict dict) throws ESIException {
	}

	/** The value may be null (missing). */
	public abstract boolean checkValue(ESIValue value, ESIVSet dbgInfo) throws ESIException;

	public boolean checkValue(Connection jdbc, String paramName, ESIValue value, ESIVSet dbgInfo) throws ESIException {
		return checkValue(value, dbgInfo);
	}

	/** The is / isNot rule. */
	private static final class Is extends ESIRule {
		private final String expected;
		private final boolean negate;

		Is(String expected, boolean negate) {
			this.expected = expected;
			this.negate = negate;
		}

		@Override
		public boolean isApplicable() {
			return true;
		}

		@Override
		public boolean checkValue(ESIValue v, ESIVSet dbgInfo) {
			boolean present = v != null && !v.isNull();
			boolean r;
			switch (expected.toLowerCase()) {
			case "null": r = !present; break;
			case "empty": r = v == null || v.isEmpty(); break;
			case "true": r = present && v.isTrue(); break;
			case "false": r = present && !v.isTrue(); break;
			default: r = present && v.toString().equals(expected);
			}
			r = r != negate;
			if (dbgInfo != null) dbgInfo.putValue("rule", (negate ? "isNot=" : "is=") + expected + " -> " + r);
			return r;
		}
	}
}
