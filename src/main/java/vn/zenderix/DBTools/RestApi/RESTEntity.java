package vn.zenderix.DBTools.RestApi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One <entity> of a <RESTStmt> element: its name, its path (entity DN, e.g. "orders" or
 * "orders/lines" for a nested entity) and its actions by HTTP method.
 */
public class RESTEntity {
	private final RESTInstance instance;
	private final String name;
	private final String entityDN;
	final Map<String, RESTAction> actions = new LinkedHashMap<>();

	RESTEntity(RESTInstance instance, RESTEntity parent, String name) {
		this.instance = instance;
		this.name = name;
		this.entityDN = parent == null ? name : parent.getEntityDN() + "/" + name;
	}

	public String getName() {
		return name;
	}

	/** The entity's path under the servlet, e.g. "orders/lines". */
	public String getEntityDN() {
		return entityDN;
	}

	public RESTInstance getInstance() {
		return instance;
	}

	/** The action of an HTTP method (upper case), null when none. */
	public RESTAction getAction(String method) {
		return actions.get(method);
	}

	@Override
	public String toString() {
		return entityDN + actions.keySet();
	}
}
