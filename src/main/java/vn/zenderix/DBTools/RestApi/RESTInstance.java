package vn.zenderix.DBTools.RestApi;

import java.util.HashMap;
import java.util.Map;

import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

/**
 * The REST API loaded from a <RESTStmt> element by RESTInstanceLoader: entities by DN, the roles
 * tested on each request, the update roles, the default authorization statement and the writer
 * descriptors by name. Read-only once loaded, shared by all requests.
 */
public class RESTInstance {
	/** Name of the default writer (JSON unless a <writer name="rest-data-writer"> replaces it). */
	public static final String DEFAULT_WRITER = "rest-data-writer";

	final Map<String, RESTEntity> entities = new HashMap<>();
	final Map<String, ESIWriterDescriptor> writers = new HashMap<>();
	private final ESIStmtDict dict;
	private final ESIStmt authorizationStmt;
	private final String[] roles;
	private final String[] updateRoles;
	private final boolean resolveServletPath;

	RESTInstance(ESIStmtDict dict, ESIStmt authorizationStmt, String[] roles, String[] updateRoles, boolean resolveServletPath) {
		this.dict = dict;
		this.authorizationStmt = authorizationStmt;
		this.roles = roles;
		this.updateRoles = updateRoles;
		this.resolveServletPath = resolveServletPath;
	}

	/** The entity of a DN ("orders", "orders/lines"), null when none. */
	public RESTEntity getEntity(String entityDN) {
		return entities.get(entityDN);
	}

	public ESIWriterDescriptor getWriterDescriptor(String name) {
		return writers.get(name);
	}

	public ESIStmtDict getDict() {
		return dict;
	}

	/** The default exec's authorization statement, null when none. */
	public ESIStmt getAuthorizationStmt() {
		return authorizationStmt;
	}

	/** Every role the servlet tests with isUserInRole. */
	public String[] getRoles() {
		return roles.clone();
	}

	/** Roles allowed to run update actions. */
	public String[] getUpdateRoles() {
		return updateRoles.clone();
	}

	/** True when entity paths include the servlet path, false when they are the path info only. */
	public boolean isResolveServletPath() {
		return resolveServletPath;
	}
}
