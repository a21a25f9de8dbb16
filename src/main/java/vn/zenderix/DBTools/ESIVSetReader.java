package vn.zenderix.DBTools;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A source of named values (report variables). buildMixedSources splits &lt;var&gt; elements into a
 * "static" source (value in the XML) and a "stmt" source (vars with a stmtID attribute).
 */
public abstract class ESIVSetReader {

	/** Keys "static" (ESIVSetElementReader) and "stmt" (ESIVSetDBStmtReader), each present only when it has vars. */
	public static Map<String, ESIVSetReader> buildMixedSources(NodeList varElements) throws ESIException {
		List<Element> statics = new ArrayList<>();
		List<Element> stmts = new ArrayList<>();
		for (int i = 0; varElements != null && i < varElements.getLength(); i++) {
			Node n = varElements.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			Element e = (Element) n;
			if (e.hasAttribute("stmtID") || e.hasAttribute("stmtId")) stmts.add(e);
			else statics.add(e);
		}
		Map<String, ESIVSetReader> m = new LinkedHashMap<>();
		if (!statics.isEmpty()) m.put("static", new ESIVSetElementReader(statics));
		if (!stmts.isEmpty()) m.put("stmt", new ESIVSetDBStmtReader(stmts));
		return m;
	}

	/** The variable names in declaration order. */
	public abstract String[] getNames();

	/** The values by name; params are bind parameters of the statements (may be null). */
	public abstract ESIVSet getValueSet(Connection jdbc, ESIVSet params) throws ESIException;

	/** The var's name attribute, required. */
	static String varName(Element e) throws ESIException {
		String name = e.getAttribute("name").trim();
		if (name.isEmpty()) throw new ESIException("var", "attribute 'name' is required");
		return name;
	}
}
