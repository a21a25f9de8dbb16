/*
 * Holds the configuration of one report instance and serves it to request handling: report and
 * navigation lookups, publish paths, groups, contents, authentication mode, default roles and XML
 * writer descriptors. A request can run initSession on its connection, choose a writer descriptor,
 * then use writeSystemHeading and writeReportIndex to emit the XML that the descriptors shape.
 * Internal logins go through loginVerify with the authentication statement, while
 * queryUserRoleList and checkStmtWithRoles both run the check statement, reading either the first
 * column of the first result row or procedure output values. Maps and arrays are handed to callers
 * by reference rather than copied.
 */
package vn.zenderix.JDBCReport;

import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtCallableExecutor;
import vn.zenderix.DBTools.ESIStmtExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.Writers.ESIWriterXML;
import vn.zenderix.DBTools.Writers.ESIWriterXMLDescriptor;
import vn.zenderix.JDBCReport.Navigation.BaseNavItem;
import vn.zenderix.JDBCReport.Navigation.ReportNav;
import vn.zenderix.JDBCReport.Navigation.ReportNavReport;
import vn.zenderix.JDBCReport.Navigation.ReportNavReportGroup;
import vn.zenderix.JDBCReport.Navigation.ReportNavSubMenu;

/**
 * Every field is set in the package-private constructor and nothing in this class reassigns any of
 * them later, though getters return the stored maps and arrays directly, so callers can still
 * change their contents.
 */
public class ReportDirectory {
	public static final String REPORT_SYSTEM_NAME = "ESI-Report";
	public static final String REPORT_VERSION = "3.6";
	
	public enum REPORT_TYPE {REPORT_DASHBOARD, REPORT_SIMPLE};
	
	/**
	 * Within this class only two checks read the mode: isInternalSecurity treats
	 * INTERNAL_AUTH_ONLY and EXTERNAL_AUTH_MIX as internal, and writeSystemHeading takes
	 * navigation roles from the session only under EXTERNAL_AUTH_ALL.
	 */
	public enum REPORT_AUTH_MODE {
		EXTERNAL_AUTH_ALL,
		EXTERNAL_AUTH_MIX,
		EXTERNAL_AUTH_QUERY,
		EXTERNAL_AUTH_ONLY,
		INTERNAL_AUTH_ALL,
		INTERNAL_AUTH_QUERY,
		INTERNAL_AUTH_ONLY,
		NOT_AUTH
	};
	
	/**
	 * KEY_SYSTEM_URL is stored into the session by prepareSystemInfo, KEY_REPORT_NAME and
	 * KEY_USER_ROLES are read from the session by writeSystemHeading, and the remaining keys are
	 * used as XML element or attribute names.
	 */
	public static final String KEY_SYSTEM_SOFTWARE = "software";
	public static final String KEY_SYSTEM_VERSION = "version";
	public static final String KEY_SYSTEM_URL = "base-url";
	public static final String KEY_REPORT_INSTANCE = "instance-name";
	public static final String KEY_REPORT_NAME = "report-name";
	public static final String KEY_FORM_NAME = "form-name";
	public static final String KEY_RESULT_NAME = "result-name";
	public static final String KEY_REPORT_GROUPS = "report-groups";
	public static final String KEY_REPORT_ROLES = "report-roles";
	public static final String KEY_USER_ROLES = "report-user-roles";
	
	/**
	 * queryUserRoleList returns this same instance for every user who has no roles, so callers
	 * share one object instead of getting a fresh array each time.
	 */
	public static final ESIValueArray EmptyRoles = new ESIValueArray("string");
	
	protected final String instanceName;
	
	/**
	 * These preconfigured descriptors are returned by the getters below whenever XSLT output is
	 * wanted.
	 */
	private final ESIWriterXMLDescriptor indexWriterDesc;
	private final ESIWriterXMLDescriptor reportWriterDesc;
	private final ESIWriterXMLDescriptor htmlResultWriterDesc;
	
	public final URL baseURL;
	protected final int resultLimit;
	protected final ReportSQLStmtInit[] sessionInits;
	protected final ReportNav[] reportNav;
	public final boolean navPathBreadcrumb;
	protected String dashboardID;
	
	/**
	 * reportMap is keyed by report name; reportNavMap maps a report name to its navigation item so
	 * writeSystemHeading can walk up the menu path.
	 */
	protected Map<String, ReportBase> reportMap = new HashMap<>();
	protected Map<String, BaseNavItem> reportNavMap = new HashMap<>();
	
	protected final ReportPublish[] publishPaths;
	protected final Map<String, ReportPublish> publishMap;
	protected final boolean publishProtect;
	protected final ReportGroup[] groups;
	protected final ContentText[] contents;
	
	protected final REPORT_AUTH_MODE securityMode;
	protected final String[] roles;
	/**
	 * Array-value form of the default roles, built once in the constructor so getDefaultRolesValue
	 * needs no conversion.
	 */
	protected final ESIValue rolesValue;
	protected final boolean allowAnyRole;
	/**
	 * internalAuthStmt is run by loginVerify; internalCheckStmt is run by queryUserRoleList and
	 * checkStmtWithRoles, and isCheckStmt only tests whether it is present.
	 */
	protected final ESIStmt internalAuthStmt;
	protected final ESIStmt internalCheckStmt;
	protected final String logoutLink;
	protected final String defaultRptPassword;
	
	protected final boolean indexAutoNumbering;
	
	ReportDirectory(String instanceName,
					ESIWriterXMLDescriptor indexWriterDesc, ESIWriterXMLDescriptor reportWriterDesc, ESIWriterXMLDescriptor htmlResultWriterDesc,
					URL baseURL, int resultLimit,
					ReportSQLStmtInit[] sessionInits,
					ReportNav[] reportNav, boolean navPathBreadcrumb, String dashboardID,
					Map<String, ReportBase> reportMap, Map<String, BaseNavItem> reportNavMap,
					ReportPublish[] publishPaths, Map<String, ReportPublish> publishMap, boolean publishProtect, 
					ReportGroup[] groups, ContentText[] contents,
					REPORT_AUTH_MODE securityMode, String[] roles, boolean allowAnyRole, 
					String logoutLink, String defaultRptPassword,
					boolean indexAutoNumbering,
					ESIStmt internalAuthStmt, ESIStmt internalCheckStmt) {
		this.instanceName = instanceName;
		this.indexWriterDesc = indexWriterDesc;
		this.reportWriterDesc = reportWriterDesc;
		this.htmlResultWriterDesc = htmlResultWriterDesc;
		this.baseURL = baseURL;
		this.resultLimit = resultLimit;
		this.sessionInits = sessionInits;
		this.reportNav = reportNav;
		this.navPathBreadcrumb = navPathBreadcrumb;
		this.dashboardID = dashboardID;
		this.reportMap = reportMap;
		this.reportNavMap = reportNavMap;
		this.publishPaths = publishPaths;
		this.publishMap = publishMap;
		this.publishProtect = publishProtect;
		this.groups = groups;
		this.contents = contents;
		this.securityMode = securityMode;
		// A null roles array is kept as an empty one, so the writers and the permission checks
		// that iterate the default roles find none.
		this.roles = roles != null ? roles : new String[0];
		{// build value holding the default roles
			// Built from the parameter rather than the field, so a null roles argument yields an
			// empty array value that matches the empty roles array.
			ESIValueArray rolesValue = new ESIValueArray("string");
			if(roles != null)
				for(String r: roles)
					try {
						rolesValue.addArrayValue(r);
					} catch (ESIException e) {
						// Adding a plain string to a string-typed array is treated as unable to
						// fail, so a checked ESIException here is turned into an AssertionError
						// rather than passed on.
						throw new AssertionError();
					}
			this.rolesValue = rolesValue.toValue();
		}
		this.allowAnyRole = allowAnyRole;
		this.internalAuthStmt = internalAuthStmt;
		this.internalCheckStmt = internalCheckStmt;
		this.defaultRptPassword = defaultRptPassword;
		this.logoutLink = logoutLink;
		this.indexAutoNumbering = indexAutoNumbering;
	}
	
	/**
	 * Joins with a comma, for example {"a", "b"} gives "a,b".
	 */
	public static String strJoin(String... aArr) {
		return strJoin(',', aArr);
	}
	
	/**
	 * The separator goes only between elements, so an empty array gives "" and a single element
	 * gives just that element; a null element is appended as the text "null".
	 */
	public static String strJoin(char sSep, String... aArr) {
	    StringBuilder sbStr = new StringBuilder();
	    for (int i = 0, il = aArr.length; i < il; i++) {
	        if (i > 0)
	            sbStr.append(sSep);
	        sbStr.append(aArr[i]);
	    }
	    return sbStr.toString();
	}
	
	/**
	 * The roles field is never null after construction, so the roles line always holds the joined
	 * list, which is empty text when no roles were given.
	 */
	@Override
	public String toString() {
		return 	"\n\n## Summary of report directory '" + (instanceName != null? instanceName: "no name") + "'\n\n" +
				  "* Report Dashboard: " + (dashboardID != null? dashboardID: "NA") + "\n" +
				  "* Report Directory size: " + reportMap.size() + "\n" +
				  "* Report Security: " + securityMode + "\n" +
				  "* Report Roles: " + (roles != null? strJoin(roles): "no roles") + "\n" +
				  "* Any role check: " + allowAnyRole + "\n" +
				  "* Report Groups: " + (groups != null? groups.length: "no groups") + "\n" +
				  "* Session init (old) stmts: \n" +
				  "* Report session init (new) counts: " + (sessionInits != null? String.valueOf(sessionInits.length): "0") + "\n" +
				  "* Report navigation: " + (reportNav != null? reportNav.length: "NA") + "\n" +
				  "* Report breadcrumb: " + navPathBreadcrumb + "\n" +
				  "* Published path: " + (publishPaths != null? publishPaths.length: "NA") + "\n" +
				  "* Contents: " + (contents != null? contents.length: "NA") + "\n" +
				  "* Dashboard: " + "\n"
				+ "\n## Report directory settings\n\n"
				+ "* base URL: " + (baseURL != null? baseURL: "null")
				+ "\n";
	}
	
	/**
	 * Runs each init statement in array order on the same connection and session; the first
	 * failure stops the rest and is rethrown with that init's text, and a null array runs nothing.
	 */
	public void initSession(Connection jdbcConn, ESIVSet	msession, List<ESIVSet> dbgList)
			throws ReportException {
		if(sessionInits != null)
			for(ReportSQLStmtInit init: sessionInits) {
				try {
					init.execute(jdbcConn, msession, dbgList);
				} catch (ESIException e) {
					throw new ReportException("Init[" + init.toString() + "]: ", e);
				}
			}
	}
	
	/**
	 * With noXSLT a new descriptor is built with the same setup as report output, so the index and
	 * report share one raw XML layout; otherwise the shared preconfigured descriptor is returned.
	 */
	public ESIWriterXMLDescriptor getIndexWriterDescriptor(boolean noXSLT)
			throws ReportException {
		ESIWriterXMLDescriptor desc = null;
		try {
			if(noXSLT) {
				desc = new ESIWriterXMLDescriptor();
				setupReportWriter(desc);
			} else {
				desc = indexWriterDesc;
			}
			
			return desc;
		} catch (ESIException e) {
			throw new ReportException("Setup XML descriptor failed", e);
		}
	}
	
	/**
	 * Same choice as the index getter: with noXSLT a newly set-up descriptor, otherwise the shared
	 * report descriptor.
	 */
	public ESIWriterXMLDescriptor getReportWriterDescriptor(boolean noXSLT)
			throws ReportException {
		ESIWriterXMLDescriptor desc = null;
		try {
			if(noXSLT) {
				desc = new ESIWriterXMLDescriptor();
				setupReportWriter(desc);
			} else {
				desc = reportWriterDesc;
			}
			
			return desc;
		} catch (ESIException e) {
			throw new ReportException("Setup XML descriptor failed", e);
		}
	}
	
	/**
	 * The raw variant is set up by ResultView rather than setupReportWriter, so result output
	 * keeps its own layout.
	 */
	public ESIWriterXMLDescriptor getHtmlResultWriterDescriptor(boolean noXSLT)
			throws ReportException {
		ESIWriterXMLDescriptor desc = null;
		try {
			if(noXSLT) {
				desc = new ESIWriterXMLDescriptor();
				ResultView.setupResultWrite(desc, true);
			} else {
				desc = htmlResultWriterDesc;
			}
			
			return desc;
		} catch (ESIException e) {
			throw new ReportException("Setup XML descriptor failed", e);
		}
	}
	
	/**
	 * Returns the map's live key view, so it reflects any change made to the map.
	 */
	public Set<String> getReportNames() {
		return reportMap.keySet();
	}
	
	/**
	 * An unknown name gives null.
	 */
	public ReportBase getReport(String name) {
		if(reportMap.containsKey(name))
			return reportMap.get(name);
		else
			return null;
	}
	
	public Collection<ReportBase> getReports() {
		return reportMap.values();
	}
	
	/**
	 * Only reports whose group equals the argument exactly are returned, so a null argument
	 * matches nothing; the order follows map iteration.
	 */
	public List<ReportBase> getReportByGroup(String group) {
		List<ReportBase> found = new LinkedList<>();
		for(ReportBase r : reportMap.values()) {
			if(r.getGroup() != null && r.getGroup().equals(group))
				found.add(r);
		}
		return found;
	}
	
	/**
	 * Looks up every requested name in every navigation tree and gathers the reports under each
	 * match, so a name found in two trees contributes its reports twice; returns null when no
	 * navigation is configured, unlike the single-item overload, which returns an empty list.
	 */
	public List<String> getReportByNavigation(Collection<String> navSet) {
		if(reportNav != null) {
			List<String> list = new LinkedList<>();
			BaseNavItem i = null;
			for(ReportNav n: reportNav) {
				for(String nav: navSet) {
					i = n.getNavItemByName(nav);
					if(i != null)
						list.addAll(getReportByNavigation(i));
				}
			}
			return list;
		} else {
			return null;
		}
	}
	
	/**
	 * A report item gives its own name, a report group gives all its names, and a submenu recurses
	 * into its children, so a whole subtree flattens into one list; other item types add nothing.
	 */
	public List<String> getReportByNavigation(BaseNavItem i) {
		if(reportNav != null) {
			List<String> found = new LinkedList<>();
			
			if(i instanceof ReportNavReport) {
				found.add(((ReportNavReport)i).getReportName());
			}
			else if(i instanceof ReportNavReportGroup) {
				found.addAll(Arrays.asList(((ReportNavReportGroup)i).getReportNames()));
			}
			else if(i instanceof ReportNavSubMenu) {
				for(BaseNavItem j: ((ReportNavSubMenu)i).getItems())
					found.addAll(getReportByNavigation(j));
			}
			
			return found;
		} else {
			return Collections.emptyList();
		}
	}
	
	public String getInstanceName() {
		return instanceName;
	}
	
	public String getDashboard() {
		return dashboardID;
	}
	
	public String[] getDefaultRoles() {
		return roles;
	}
	
	public ESIValue getDefaultRolesValue() {
		return rolesValue;
	}
	
	public REPORT_AUTH_MODE getSecurityMode() {
		return securityMode;
	}
	
	/**
	 * Only INTERNAL_AUTH_ONLY and EXTERNAL_AUTH_MIX give true; every other mode, INTERNAL_AUTH_ALL
	 * and INTERNAL_AUTH_QUERY included, gives false.
	 */
	public boolean isInternalSecurity() {
		return securityMode.equals(REPORT_AUTH_MODE.INTERNAL_AUTH_ONLY) ||
				securityMode.equals(REPORT_AUTH_MODE.EXTERNAL_AUTH_MIX);
	}
	
	public boolean isAnyRoles() {
		return allowAnyRole;
	}
	
	public ReportPublish getPublishMap(String alias) {
		return publishMap.get(alias);
	}
	
	public ReportPublish[] getPublishPaths() {
		return publishPaths;
	}
	
	public ContentText[] getContents() {
		return contents;
	}
	
	public ReportGroup[] getGroups() {
		return groups;
	}
	
	/**
	 * These three are fixed at true, so writeSystemHeading always writes the default-css,
	 * default-js and default-image flags.
	 */
	public boolean isDefaultCSSContents() { return true; }
	public boolean isDefaultJsContents() { return true; }
	public boolean isDefaultImageContents() { return true; }
	
	public boolean isProtectContents() { return publishProtect; }
	
	public int getResultLimit() { return resultLimit; }
	
	public ReportNav[] getReportNavigation() { return reportNav; }
	
	public boolean isLongExecution() { return false; }
	public boolean isBreadcrumb() { return navPathBreadcrumb; }
	
	/**
	 * Shared setup for raw XML output, used by both the index and report getters when XSLT is off:
	 * the root element is "report", rows are "row" and array items are "item".
	 */
	public static void setupReportWriter(ESIWriterXMLDescriptor desc) throws ESIException {
		desc.setWriteMetaInfo(true);
		desc.setConfigParam("rootName",  "report");
		desc.setConfigParam("resultName", null);
		desc.setConfigParam("infoName",  "dataInfo");
		desc.setConfigParam("dataName",  "data");
		desc.setConfigParam("rowName",  "row");
		desc.setConfigParam("colName", null);
		desc.setConfigParam("singleRootResult", true);
		desc.setConfigParam("objectName", null);
		desc.setConfigParam("objectValueTag", null);
		desc.setConfigParam("arrayContainer", null);
		desc.setConfigParam("arrayValueTag", "item");
	}
	
	public boolean isCheckStmt() { return internalCheckStmt != null; }
	public String getDefaultRptPassword() { return defaultRptPassword; }

	/**
	 * verify username and password for in database logins
	 * @param jdbc
	 * @param username
	 * @param password
	 * @return true if valid
	 * @throws ESIException
	 */
	public boolean loginVerify(Connection jdbc, String username, String password) throws ESIException {
		// A null or empty username or password is rejected before any statement is run.
		if(username == null || username.isEmpty() || password == null|| password.isEmpty())
			return false;
		
		// The executor is closed by try-with-resources on every path, including the early true
		// returns.
		try (ESIStmtExecutor exec = internalAuthStmt.createExecutor(jdbc)) {
			ESIVSet	params = new ESIVSet();
			params.putValue("rpt_username", ESIValue.buildValue("string", username));
			params.putValue("rpt_password", ESIValue.buildValue("string", password));
			
			// For a query, only the first column of the first row counts; it is converted using
			// its reported SQL type and must be true. For example, a single row holding a true
			// value accepts the login, while no rows rejects it.
			if(internalAuthStmt.isQuery()) {
				exec.prepare(params);
				exec.execute();
				
				try (ResultSet rs = exec.getResultSet()) {
					if(rs != null && rs.next()) {
						ESIValue v = ESIValue.buildValue(rs, rs.getMetaData().getColumnType(1), 1);
						if(v != null && v.isTrue())
							return true;
					}
					// else return default false
				}
			}
			else if(internalAuthStmt.isCall()) {
				ESIValue v;
				// For a procedure call, the output value at index 1 decides the result; a
				// statement that is neither a query nor a call always falls through to false.
				ESIVSet rv = ((ESIStmtCallableExecutor)exec).callProc(params);
				v = rv.get(1);
				if(v != null && v.isTrue())
					return true;
			}
			
		} catch (SQLException e) {
			// Only SQL errors are wrapped here with the statement id; ESIExceptions from preparing
			// or running the statement pass through unchanged.
			throw new ESIException(internalAuthStmt.getStmtID(), "Role stmt execution failed", e);
		} 
		
		// fall through as default
		return false;
	}
	
	/**
	 * return role list for specified user
	 * @param jdbc
	 * @param username value
	 * @return role list or EmptyRoles for no roles available
	 * @throws ESIException
	 */
	public ESIValueArray queryUserRoleList(Connection jdbc, ESIValue username) throws ESIException {
		// Only rpt_username is bound. Each result row adds the first column of that row as one
		// role, so the roles come from the query rows; a call-type statement reads no rows and
		// yields EmptyRoles.
		try (ESIStmtExecutor exec = internalCheckStmt.createExecutor(jdbc)) {
			ESIValueArray activeRoles = new ESIValueArray("string");
			ESIValue v = null;
			
			{// Query db to find roles of current user
				ESIVSet	params = new ESIVSet();
				
				params.putValue("rpt_username", username);
				
				if(internalCheckStmt.isQuery()) {
					exec.prepare(params);
					exec.execute();
					
					try (ResultSet rs = exec.getResultSet()) {
						if(rs != null) {
							int type;
							while(rs.next()) {
								type = rs.getMetaData().getColumnType(1);
								v = ESIValue.buildValue(rs, type, 1);
								activeRoles.addArrayValue(v);
							}
						}
					}
				} // active-roles
					
				// For example, rows "admin" and "viewer" give a two-item array, while zero rows
				// give the shared EmptyRoles.
				if(activeRoles.size() > 0)
					return activeRoles;
				else
					return EmptyRoles;
			}
		} catch (SQLException e) {
			throw new ESIException(internalCheckStmt.getStmtID(), "Role query stmt execution failed", e);
		} 
	}
	
	/**
	 * Binds the user, the role array, the report name and the group, then decides access from one
	 * value. For a query this is the first column of the first row; for a call it is the output
	 * parameters.
	 */
	public boolean checkStmtWithRoles(Connection jdbc, ESIValue username, ESIValueArray roles, ESIValue rpt_name, ESIValue rpt_group) 
			throws ESIException {
		try (ESIStmtExecutor exec = internalCheckStmt.createExecutor(jdbc)) {
			ESIValue v = null;
			
			{// Query db to find roles of current user and test with request
				ESIVSet	params = new ESIVSet();
				
				params.putValue("rpt_username", username);
				params.putValue("rpt_roles", roles);
				params.putValue("rpt_name", rpt_name);
				params.putValue("rpt_group", rpt_group);
				if(internalCheckStmt.isQuery()) {
					exec.prepare(params);
					exec.execute();
					
					try (ResultSet rs = exec.getResultSet()) {
						if(rs != null && rs.next()) {
							int type = rs.getMetaData().getColumnType(1);
							v = ESIValue.buildValue(rs, type, 1);
							
						}
					}
				} else if(internalCheckStmt.isCall()) {
					ESIVSet rstate = ((ESIStmtCallableExecutor)exec).callProc(params);
					// Each output name overwrites v, so the last output parameter decides; with
					// names a and b only b's value counts, and with no output names v stays null
					// and access is denied.
					for(String o: internalCheckStmt.getParamOutNames())
						v = rstate.get(o);
				}
					
				if(v != null && v.isTrue())
					return true;
				else
					return false;
			}
		} catch (SQLException e) {
			throw new ESIException(internalCheckStmt.getStmtID(), "Role stmt execution failed", e);
		} 
	}
	
	/**
	 * Given names, reports are listed in that order; with none, every report is listed in map
	 * order. Reports outside the group argument are still listed, only with an empty group
	 * attribute.
	 */
	public void writeReportIndex(String group, ESIWriterXML writer, String... names)
			throws ReportException, ESIException {
		final Collection<ReportBase> reports;
		
		if(names.length > 0) {
			reports = new LinkedList<>();
			for(String n: names)
				reports.add(reportMap.get(n));
		}
		else
			reports = reportMap.values();
		
		writer.beginValueSet("directory");
		if(indexAutoNumbering)
			writer.writeValueSetAsAttribute("auto-numbering", "yes");
		for(ReportBase r: reports) {
			writer.beginValueSet("item");
			writer.writeValueSetAsAttribute("name", r.getName());
			if(r.getTitle() != null)
				writer.writeValueSetAsAttribute("title", r.getTitle());
			// group
			String g = r.getGroup();
			// The group attribute is written only when no group filter is set or it matches; for
			// example, a filter of "sales" and a report group of "hr" write group="".
			if(g != null && (group == null || group.equals(g)))
				writer.writeValueSetAsAttribute("group", g);
			else
				writer.writeValueSetAsAttribute("group", "");
			// description
			if(r.getDescription() != null) {
				writer.beginValueSet("description");
				writer.writeCData(r.getDescription());
				writer.endValueSet();
			}
			if(r.getRoles() != null) {
				for(String s: r.getRoles())
					writer.writeValueSet("role", s);
			}
			writer.endValueSet();
		}
		writer.endValueSet();
	}

	/**
	 * Run this before writeSystemHeading, because that method copies the whole session into its
	 * request section.
	 */
	public void prepareSystemInfo(ESIVSet msession) {
		if(baseURL != null)
			msession.putValue(KEY_SYSTEM_URL, baseURL.toString());
	}
	
	/**
	 * Writes the system element with contents, groups and visible roles, then the request session
	 * and, if configured, the navigation with the current report's menu path.
	 */
	public void writeSystemHeading(ESIWriterXML writer, ESIVSet msession) throws ESIException {
		writer.beginValueSet("system");
		writer.writeValueSetAsAttribute(KEY_SYSTEM_SOFTWARE, REPORT_SYSTEM_NAME);
		writer.writeValueSetAsAttribute(KEY_SYSTEM_VERSION, REPORT_VERSION);
		// Without an instance name, the version string is written in its place.
		if(getInstanceName() != null)
			writer.writeValueSet(KEY_REPORT_INSTANCE, getInstanceName());
		else
			writer.writeValueSet(KEY_REPORT_INSTANCE, REPORT_VERSION);
		
			writer.beginValueSet("content");
				if(isDefaultCSSContents())
					writer.writeValueSetAsAttribute("default-css", "yes");
				if(isDefaultJsContents())
					writer.writeValueSetAsAttribute("default-js", "yes");
				if(isDefaultImageContents())
					writer.writeValueSetAsAttribute("default-image", "yes");
				ContentText[] ref = getContents();
				if(ref != null)
					for(ContentText rf: ref)
						rf.writeToXML(writer);
			writer.endValueSet();

			ReportGroup[] g = getGroups();
			if(g != null) {
				writer.beginValueSet(KEY_REPORT_GROUPS);
				for(ReportGroup group: g)
					group.write(writer);
				writer.endValueSet();
			}
		
			writer.beginValueSet(KEY_REPORT_ROLES);
			if(isAnyRoles())
				writer.writeValueSetAsAttribute("role-any", "yes");
			
			// Dumping all the roles except those starting with '*'
			for(String s: roles)
				if(!s.startsWith("*"))
					writer.writeValueSet("role", s);
			writer.endValueSet();
		writer.endValueSet(); // system
		
		{// roles passed to the navigation writer
			List<String> aroleList = new LinkedList<>();
			
			// Under EXTERNAL_AUTH_ALL, when the session holds user roles, those roles drive the
			// navigation, with each array item or the single value turned into text; otherwise the
			// default roles, '*' ones included, are used.
			if(REPORT_AUTH_MODE.EXTERNAL_AUTH_ALL.equals(getSecurityMode()) && msession.contains(KEY_USER_ROLES)) {
				ESIValue arv = msession.get(KEY_USER_ROLES);
				if(arv.isArray()) {
					for(int i = 0; i < arv.arraySize(); i++)
						aroleList.add(arv.getArrayItem(i).toString());
				} else {
					aroleList.add(arv.toString());
				}
			} else {
				aroleList.addAll(Arrays.asList(roles));
			}
			

		writer.beginValueSet("request");
		// The whole session is written, so values added by prepareSystemInfo appear here.
		writer.writeValueSet(msession);
		writer.endValueSet();
		
		if(reportNav != null) {
		writer.beginValueSet("report-nav");
			if(dashboardID != null)
				writer.writeValueSet("dashboard", dashboardID);
			for(ReportNav nav: reportNav) {
				// Each navigation tree gets the current report name, or "" when the session has
				// none, together with the chosen role list.
				nav.writeNav(writer, msession.contains(KEY_REPORT_NAME)? msession.get(KEY_REPORT_NAME).toString(): "", aroleList);
			}
			if(isBreadcrumb())
				writer.writeValueSet("breadcrumb", "yes");
			if(msession.contains(KEY_REPORT_NAME)) {
				String rptName = msession.get(KEY_REPORT_NAME).toString();
				
				// Walks from the report's navigation item up through its parents; revlevel 0 is
				// the report itself, so a report in a submenu under a root menu gives levels 0, 1
				// and 2.
				BaseNavItem i = reportNavMap.get(rptName);
				if(i != null) {
					int level = 0;
					writer.beginValueSet("menu-path");
					for(;i != null; i = i.getParent()) {
						writer.beginValueSet("item");
							writer.writeValueSetAsAttribute("revlevel", String.valueOf(level));
							writer.writeValueSetAsAttribute("name", i.getName());
							if(i.getTitle() != null)
								writer.writeValueSetAsAttribute("title", i.getTitle());
						writer.endValueSet();
						level++;
					}	
					writer.endValueSet();
				} else { // position of report in group
					// A report with no navigation item gets an empty group-path element instead of
					// a menu path.
					writer.beginValueSet("group-path");
					writer.endValueSet();
				}
			}
		writer.endValueSet();
		} // if there is navigation
		}
	}
	
	public String getLogoutLink() { return logoutLink; }
}
