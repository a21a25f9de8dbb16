package vn.zenderix.DBTools;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One statement of the SQL dictionary: &lt;stmt id kind="query|update|call" paging="yes"&gt; with its
 * &lt;sql&gt; text and &lt;param&gt; declarations. Each <code>:name</code> of the text (outside quotes and
 * comments, not <code>::</code>) becomes a JDBC <code>?</code> bound by name; undeclared names are IN
 * string parameters.
 */
public class ESIStmt {
	private static final Logger logger = Logger.getLogger(ESIStmt.class.getName());

	private final String id;
	private final String kind;
	private final boolean paging;
	private final String sql;
	private final String[] bindNames;
	private final Map<String, ESIStmtParam> params = new LinkedHashMap<>();
	private final String[] inNames;
	private final String[] outNames;

	public ESIStmt(Element stmtElm) throws ESIException {
		id = stmtElm.getAttribute("id").trim();
		if (id.isEmpty()) throw new ESIException("stmt", "attribute 'id' is required");
		kind = stmtElm.getAttribute("kind").trim().toLowerCase();
		if (!kind.equals("query") && !kind.equals("update") && !kind.equals("call"))
			throw new ESIException(id, "kind '" + kind + "' is not query, update or call");
		String p = stmtElm.getAttribute("paging").trim();
		paging = p.equalsIgnoreCase("yes") || p.equalsIgnoreCase("true");

		String text = null;
		for (Node n = stmtElm.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			if (n.getNodeName().equals("sql")) {
				text = n.getTextContent().trim();
			} else if (n.getNodeName().equals("param")) {
				ESIStmtParam sp = new ESIStmtParam((Element) n);
				if (params.put(sp.getName(), sp) != null)
					throw new ESIException(id, "param '" + sp.getName() + "' is declared twice");
				if (sp.isParamOut() && !kind.equals("call"))
					throw new ESIException(id, "param '" + sp.getName() + "' is out, only a call has out params");
			}
		}
		if (text == null || text.isEmpty()) throw new ESIException(id, "element <sql> is required");
		while (text.endsWith(";")) text = text.substring(0, text.length() - 1).trim();

		List<String> names = new ArrayList<>();
		sql = parseSQL(text, names);
		bindNames = names.toArray(new String[0]);
		for (String n : bindNames)
			params.computeIfAbsent(n, ESIStmtParam::new);

		List<String> ins = new ArrayList<>();
		for (String n : bindNames)
			if (params.get(n).isParamIn() && !ins.contains(n)) ins.add(n);
		inNames = ins.isEmpty() ? null : ins.toArray(new String[0]);
		List<String> outs = new ArrayList<>();
		for (ESIStmtParam sp : params.values()) {
			if (!names.contains(sp.getName()))
				logger.warning("stmt " + id + ": param '" + sp.getName() + "' is not used in the SQL");
			else if (sp.isParamOut()) outs.add(sp.getName());
		}
		outNames = outs.toArray(new String[0]);
	}

	public String getStmtID() {
		return id;
	}

	public boolean isQuery() {
		return kind.equals("query");
	}

	public boolean isUpdate() {
		return kind.equals("update");
	}

	public boolean isCall() {
		return kind.equals("call");
	}

	/** True when the query accepts server-side limit/offset (paging="yes"). */
	public boolean isPaging() {
		return paging;
	}

	/** The executor of this statement's kind. */
	public ESIStmtExecutor createExecutor(Connection c) throws ESIException {
		if (isQuery()) return ESIStmtExecutorFactory.createQueryExecutor(this, c);
		if (isUpdate()) return ESIStmtExecutorFactory.createUpdateExecutor(this, c);
		return ESIStmtExecutorFactory.createCallableExecutor(this, c);
	}

	/** The parameter of the name (declared or used in the SQL), null when unknown. */
	public ESIStmtParam getParam(String name) {
		return params.get(name);
	}

	/** The IN and inout names in first-occurrence order, null when none. */
	public String[] getParamNames() {
		return inNames == null ? null : inNames.clone();
	}

	/** The OUT and inout names in declaration order. */
	public String[] getParamOutNames() {
		return outNames.clone();
	}

	/** The name of every <code>?</code> of the JDBC text, in order. */
	public String[] getBindParamNames() {
		return bindNames.clone();
	}

	/** The JDBC text (each named parameter as ?). */
	String getSQL() {
		return sql;
	}

	/** The 1-based position of the first occurrence of the name in the JDBC text, 0 when absent. */
	int indexOf(String name) {
		for (int i = 0; i < bindNames.length; i++)
			if (bindNames[i].equals(name)) return i + 1;
		return 0;
	}

	@Override
	public String toString() {
		return id + " (" + kind + (paging ? ", paging" : "") + ")";
	}

	/** Replaces each :name outside quotes and comments by ?, adding the names in order. */
	private static String parseSQL(String text, List<String> names) {
		StringBuilder b = new StringBuilder(text.length());
		int n = text.length();
		for (int i = 0; i < n; i++) {
			char c = text.charAt(i);
			char next = i + 1 < n ? text.charAt(i + 1) : 0;
			int end = -1;
			if (c == '\'' || c == '"') end = text.indexOf(c, i + 1);
			else if (c == '-' && next == '-') end = text.indexOf('\n', i);
			else if (c == '/' && next == '*') {
				int k = text.indexOf("*/", i + 2);
				end = k < 0 ? -1 : k + 1;
			}
			else if (c == ':' && next == ':') end = i + 1;
			else if (c == ':' && Character.isJavaIdentifierStart(next)) {
				int j = i + 1;
				while (j < n && Character.isJavaIdentifierPart(text.charAt(j))) j++;
				names.add(text.substring(i + 1, j));
				b.append('?');
				i = j - 1;
				continue;
			} else {
				b.append(c);
				continue;
			}
			if (end < 0) end = n - 1; // unterminated: the rest is copied as is
			b.append(text, i, end + 1);
			i = end;
		}
		return b.toString();
	}
}
