package vn.zenderix.DBTools.RestApi.Stmt;

import java.util.Arrays;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTEntity;

/**
 * Parses one <action method=".." stmtID=".." [update] [multiRow] [inputWrap] [resultName] [redirect]
 * [roles="a,b"] [lobContentType lobContentField]/> element and builds its RESTStmtAction.
 */
public class RESTStmtActionBuilder {
	private static final String[] METHODS = { "DELETE", "GET", "POST", "PUT" };
	private final String method;
	private final String stmtID;
	private final boolean update;
	private final boolean multiRow;
	private final String inputWrap;
	private final String resultName;
	private final String redirectOp;
	private final String[] roles;
	private final String lobContentType;
	private final String lobContentField;

	public RESTStmtActionBuilder(Element elm) throws ESIException {
		stmtID = attr(elm, "stmtID");
		if (stmtID == null) throw new ESIException("action", "stmtID is required");
		String m = attr(elm, "method");
		method = m == null ? null : m.toUpperCase();
		if (method != null && Arrays.binarySearch(METHODS, method) < 0) throw new ESIException(stmtID, "unknown method " + m);
		update = yes(attr(elm, "update"));
		multiRow = yes(attr(elm, "multiRow"));
		inputWrap = attr(elm, "inputWrap");
		resultName = attr(elm, "resultName");
		redirectOp = attr(elm, "redirect");
		String r = attr(elm, "roles");
		roles = r == null ? null : r.trim().split("\\s*,\\s*");
		lobContentField = attr(elm, "lobContentField");
		String t = attr(elm, "lobContentType");
		lobContentType = t == null && lobContentField != null ? "application/octet-stream" : t;
	}

	/** The method attribute in upper case, null when absent (GET, or POST for an update). */
	public String getMethod() {
		return method;
	}

	/**
	 * The action of the owner's dictionary statement. An update or call statement always makes an
	 * update action. An unknown statement, or a LOB action on another kind than a query, is an
	 * IllegalArgumentException.
	 */
	public RESTAction build(RESTEntity ownerEntity) {
		ESIStmt stmt = ownerEntity.getInstance().getDict() == null ? null : ownerEntity.getInstance().getDict().getSQLStmt(stmtID);
		if (stmt == null) throw new IllegalArgumentException("unknown statement " + stmtID);
		if (lobContentField != null && !stmt.isQuery()) throw new IllegalArgumentException("LOB action " + stmtID + " needs a query");
		return new RESTStmtAction(stmt, update || !stmt.isQuery(), multiRow, inputWrap, resultName,
				redirectOp, roles, lobContentType, lobContentField);
	}

	private static String attr(Element elm, String name) {
		String v = elm.getAttribute(name).trim();
		return v.isEmpty() ? null : v;
	}

	private static boolean yes(String v) {
		return "yes".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v);
	}
}
