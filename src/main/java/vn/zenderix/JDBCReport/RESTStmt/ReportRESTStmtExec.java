/*
 * Runs a REST statement after authorization driven by the report directory. doAuthorization
 * chooses by security mode: the no-auth mode allows everyone, otherwise a non-empty username is
 * required, auth variables and the username go into the state data, and the user's roles are then
 * checked against the statement, queried from the database, or stored as given. Each statement is
 * checked under the shared group value and a name taken from its entity DN.
 */
package vn.zenderix.JDBCReport.RESTStmt;

import java.sql.Connection;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.RestApi.Default.DefaultExec;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.RESTException;
import vn.zenderix.DBTools.RestApi.RESTInstance;
import vn.zenderix.DBTools.RestApi.Stmt.RESTStmtExec;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;
import vn.zenderix.JDBCReport.ReportDirectory;

public class ReportRESTStmtExec extends RESTStmtExec {
	/**
	 * Group value shared by every statement, built once when the class loads.
	 */
	private static final ESIValue rpt_group;
	private final ReportDirectory reportDirectory;
	private final ESIValue rpt_name;
	
	static {
		ESIValue group;
		try { group = ESIValue.buildValue("string", "stmt"); }
		catch (ESIException e) { e.printStackTrace(); group = null; }
		rpt_group = group;
	}
	
	public ReportRESTStmtExec(
			ReportDirectory reportDirectory,
			RESTInstance instance, RESTEntity entity, 
			ReportRESTStmtAction action, 
			Set<String> varyHeader, 
			ESIWriterDescriptor desc) 
			throws ESIException {
		
		super(instance, entity, action, varyHeader, desc);
		this.reportDirectory = reportDirectory;
		// Report name for the statement check, taken from the entity DN when the exec is created.
		this.rpt_name = ESIValue.buildValue("string", entity.getEntityDN());
	}

	@Override
	public boolean doAuthorization(Connection jdbcConn, String authScheme, String username, String... userRoles) throws RESTException {
		// Checked before the username, so requests without a user pass in this mode.
		if (this.reportDirectory.getSecurityMode().equals(ReportDirectory.REPORT_AUTH_MODE.NOT_AUTH)) { return true; }
		if (username == null || username.isEmpty()) { return false; }
		DefaultExec.setupAuthVariables(this.getStateData(), authScheme, username, userRoles);
		// Stored before the switch because the mix and all-roles cases read it back from the state
		// data.
		this.getStateData().putValue("report-username", username);
		
		//Group name is "stmt" for all REST statements, report name is the REST entity DN.
		ESIValueArray roles = new ESIValueArray("string");
		// Any role the array rejects aborts authorization with a RESTException.
		for (String r: userRoles) {
			try { roles.addArrayValue(r); }
			catch (ESIException e) { throw new RESTException( e.getMessage() ); }
		}
		
		switch (this.reportDirectory.getSecurityMode()) {
			case EXTERNAL_AUTH_QUERY:
			case INTERNAL_AUTH_QUERY:
				try {
					// With statement checking on, the result of checkStmtWithRoles decides access;
					// otherwise the caller's roles are stored and the user is allowed.
					if (this.reportDirectory.isCheckStmt()) {
						return this.reportDirectory.checkStmtWithRoles(jdbcConn, ESIValue.buildValue("string", username), roles, this.rpt_name, rpt_group);
					} else {
						//Save roles of current user in this state.
						this.getStateData().putValue("report-user-roles", roles);
						//Nothing to check, allow the user.
						return true;
					}
				} catch (ESIException ex) { throw new RESTException(this.getEntity(), ex); }
			// These modes ignore the caller's roles and store instead the list queried for the
			// stored username.
			case EXTERNAL_AUTH_MIX:
			case INTERNAL_AUTH_ALL:
				try {
					//Only list roles of current user.
					this.getStateData().putValue("report-user-roles", this.reportDirectory.queryUserRoleList(jdbcConn, this.getStateData().get("report-username")));
					return true;
				} catch (ESIException ex) { throw new RESTException(this.getEntity(), ex); }
			// Any other mode stores the caller's roles and allows the user without a query.
			default:
				//Save roles of current user in this state.
				this.getStateData().putValue("report-user-roles", roles);
				//Nothing to check, allow the user.
				return true;
		}
	}
}
