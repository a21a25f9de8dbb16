package vn.zenderix.DBTools.RestApi.Default;

import java.sql.Connection;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtCallableExecutor;
import vn.zenderix.DBTools.ESIStmtExecutorFactory;
import vn.zenderix.DBTools.ESIStmtQueryExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.RESTException;
import vn.zenderix.DBTools.RestApi.RESTExec;
import vn.zenderix.DBTools.RestApi.RESTInstance;

/**
 * RESTExec with the default authorization: the authentication variables go into the state, and the
 * loader's authorization statement, when set, decides.
 */
public abstract class DefaultExec extends RESTExec {
	protected DefaultExec(RESTInstance instance, RESTEntity entity) {
		super(instance, entity);
	}

	/**
	 * Stores rpt_auth_scheme, rpt_username (strings, NULL when absent) and rpt_roles (a string array)
	 * in the state, so that statements can bind them.
	 */
	public static void setupAuthVariables(ESIVSet state, String authScheme, String username, String... userRoles) throws RESTException {
		ESIValueArray roles = new ESIValueArray("string");
		try {
			if (userRoles != null)
				for (String r : userRoles) roles.addArrayValue(r);
		} catch (ESIException e) {
			throw new RESTException(e.getMessage());
		}
		state.putValue("rpt_auth_scheme", authScheme);
		state.putValue("rpt_username", username);
		state.putValue("rpt_roles", roles);
	}

	/**
	 * Sets up the authentication variables. Without an authorization statement every user is
	 * allowed. Otherwise the statement runs with the state plus rpt_name (the entity DN) and
	 * rpt_group ("stmt"): a query allows when the first column of its first row is true, a call when
	 * its last OUT value is.
	 */
	@Override
	public boolean doAuthorization(Connection jdbcConn, String authScheme, String username, String... userRoles) throws RESTException {
		setupAuthVariables(getStateData(), authScheme, username, userRoles);
		ESIStmt check = getInstance().getAuthorizationStmt();
		if (check == null) return true;
		ESIVSet params = new ESIVSet();
		params.putAll(getStateData());
		params.putValue("rpt_name", getEntity().getEntityDN());
		params.putValue("rpt_group", "stmt");
		ESIValue allow = null;
		try {
			if (check.isCall()) {
				try (ESIStmtCallableExecutor exec = ESIStmtExecutorFactory.createCallableExecutor(check, jdbcConn)) {
					ESIVSet out = exec.callProc(params, null);
					for (String name : check.getParamOutNames()) allow = out.get(name);
				}
			} else {
				try (ESIStmtQueryExecutor exec = ESIStmtExecutorFactory.createQueryExecutor(check, jdbcConn)) {
					ESIVSet row = exec.doQueryFetchOne(params, null);
					allow = row == null ? null : row.get(1);
				}
			}
		} catch (ESIException e) {
			throw new RESTException(getEntity(), e);
		}
		return allow != null && allow.isTrue();
	}
}
