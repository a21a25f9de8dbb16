/*
 * Shared static helpers for the report web application: request URL building, HTML error and 403
 * pages, role setup and two-stage permission checks, per-request session values, XML environment
 * and navigation output, and servlet, report-directory and data-source bootstrap.
 * `registerServler` wires the servlets, filter and security constraints from a `ReportFactory`,
 * which `loadContextReportDir` builds from an XML file. The data source is looked up through JNDI
 * by `lookupDataSource` and cached as a servlet-context attribute, shared by `servletInitDB` and
 * `newDirectoryInstance`. For the DB-backed role modes, `setupUserRoles` must run before
 * `checkPermission2`, because it stores the "report-user-roles" entry that the later check reads
 * from the same `ESIVSet`.
 */
package vn.zenderix.JDBCReport.Servlets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.HttpConstraintElement;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletSecurityElement;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.owasp.encoder.Encode;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.Writers.ESIWriterXML;
import vn.zenderix.JDBCReport.Navigation.BaseNavItem;
import vn.zenderix.JDBCReport.ReportBase;
import vn.zenderix.JDBCReport.ReportDirectory;
import vn.zenderix.JDBCReport.ReportException;
import vn.zenderix.JDBCReport.ReportFactory;

/** Common content for Servlets
 */
public class ReportCommonWeb {
	static public final String ATTRIBUTE_EXCEPTION_OBJECT = "EXCEPTION_OBJECT";
	static public final String ATTRIBUTE_ERROR_MESSAGE = "ERROR_MESSAGE";
	static public final String ATTRIBUTE_REPORTDIR_MESSAGE = "vn.zenderix.JDBCReport.ReportDir.Message";
	/**
	 * Context attribute holding the cached DataSource; `newDirectoryInstance` and `servletInitDB`
	 * set it on first successful lookup and reuse it afterwards.
	 */
	static public final String ATTRIBUTE_REPORTDIR_DBSRC = "vn.zenderix.JDBCReport.ReportDir.DBSrc";
	/**
	 * Context attribute holding the JNDI name read by `newDirectoryInstance` and, before the init
	 * parameter, by `servletInitDB`.
	 */
	static public final String ATTRIBUTE_REPORTDIR_DBSRCNAME = "vn.zenderix.JDBCReport.ReportDir.DBSrcName";
	static public final String ATTRIBUTE_REPORTDIR_FACTORY = "vn.zenderix.JDBCReport.ReportDir.Factory";
	static public final String ATTRIBUTE_REPORTDIR_OBJECT = "vn.zenderix.JDBCReport.ReportDir.Obj";
	static public final String ATTRIBUTE_REST_INSTANCE_OBJECT = "vn.zenderix.JDBCReport.RestInstance.Obj";
	static public final String ATTRIBUTE_WEBLOAD_DISABLE = "vn.zenderix.JDBCReport.WebLoadDisabled";
	
	
	static public final String HEADER_AJAX = "X-Requested-With";
	
	static public final String PARAM_EMBED = "embed";
	static public final String PARAM_DEBUG = "debug";
	static public final String PARAM_RAWDATA = "rawdata";
	static public final String PARAM_PRINTOUT = "printout";
	static public final String PARAM_NOXSLT = "noXSLT";
	static public final String PARAM_FORM_NAME = "form-name";
	static public final String PARAM_FORM_STATE = "form-save-";
	
	static public final String PARAM_RESULT_OFFSET = "offset";
	
	static public final String PARAM_SESSIONID = "session-id";
	
	static public final String PARAM_XSRF_TOKEN = "xsrf-token";

	static public final String COOKIE_ATTR_XSRF = "rpt_xtoken";

	static public final String ROLE_REPORT_MANAGER = "esi-report-admins";
	static public final String ROLE_REPORT_SUPER = "esi-report-supers";
	static public final String ROLE_REPORT_USER = "esi-report-users";
	
	public static final String CONTEXT_PARAM_REPORTDIR_FILE = "reportDir.file";
	public static final String CONTEXT_PARAM_DBSRC = "database.resource";
	
	public static final String FILTER_NEEDAUTH = "ESIReportAuthFilter";

	public static final String SERVLET_LOGIN = "ESIReportLogin";
	public static final String URL_LOGIN = "login";
	
	public static final String SERVLET_LOGOUT = "ESIReportLogout";
	public static final String URL_LOGOUT = "logout";
	public static final String URL_LOGOUT_BACK = "logout-back";

	public static final String SERVLET_INDEX = "ESIReportDirIndex";
	public static final String URL_INDEX = "index";
	public static final String SERVLET_REPORT = "ESIReportReport";
	public static final String URL_REPORT = "report/";
	public static final String PATH_REPORT_RESULT = "result/";
	
	public static final String SERVLET_STMT = "ESIReportStmt";
	public static final String URL_STMT = "stmt/";

	public static final String SERVLET_PUBLISH = "ESIReportContent";
	public static final String URL_PUBLISH_INTERNAL = "static/";
	public static final String URL_PUBLISH = "content/";

	public static final String SERVLET_ERROR = "ESIReportError";
	public static final String URL_ERROR = "error/";
	
	public static final String XSLT_ENGINE_CLASSNAME = null;

	public static final String XSLT_INDEX_TMPL = "index.xslt";
	
	public static final String XSLT_REPORT_TMPL = "report.xslt";
	
	public static final String XSLT_RESULT_HTML_TMPL = "result.xslt"; 
	
	static public final String CONTENT_ERROR_MIMETYPE = "text/html";
	
	/**
	 * Uses MessageFormat placeholders: {0} becomes the base href, so the relative "static/"
	 * stylesheet links resolve against the context root; {1} is the HTTP status and {2} the
	 * message.
	 */
	static public final String CONTENT_ERROR_HEADER = "<!DOCTYPE html>\n" + 
			"<html>\n" + 
			"<head><base href=\"{0}/\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" + 
			"<title>HTTP {1} - {2}</title>\n" + 
			"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />\n" + 
			"<link rel=\"stylesheet\" type=\"text/css\"\n" + 
			"\thref=\"static/css/bootstrap.min.css\" /><link rel=\"stylesheet\" type=\"text/css\" href=\"static/esi-report.css\" /></head>\n" + 
			"<body>\n"; 

	/**
	 * {0} is the home link, {4} the instance name with timestamp and {5} the user name, matching
	 * the argument order given by `printRawError`.
	 */
	static public final String CONTENT_ERROR_FOOTER = "User <b>{5}</b>, another option is clicking here to <a href=\"{0}\">Go Home</a><br />From {4}\n" + 
			"\t</p></div>\n" + 
			"\t</div>\n" + 
			"</div></body>\n" + 
			"</html>";

	/**
	 * Complete error page; {3} is the request URI and {6} the prebuilt HTML block with exception
	 * details. The argument order must match the `MessageFormat.format` call in `printRawError`.
	 */
	static public final String PAGE_ERROR_GENERIC = CONTENT_ERROR_HEADER +
			"<div class=\"container\">\n" + 
			"    <div class=\"row\">\n" + 
			"       <div class=\"col-xs-12\" style=\"margin-top: 50px\">\n" + 
			"<h2>HTTP {1}</h2><p>Message <b>{2}</b> on \"{3}\".</p><hr>{6}\n" + 
			"\t<p>\n" + CONTENT_ERROR_FOOTER ;

	/**
	 * Matches each run of one or more characters that are not letters (either case), digits,
	 * underscore, hyphen or dot.
	 */
	static public final Pattern SAFE_PATH_STRING = Pattern.compile("[^A-Z0-9_\\-\\.]+", Pattern.CASE_INSENSITIVE);  
	
	/**
	 * Captured once when the class is initialised and reported as "sys-start-time" by
	 * `writeEnvVariable`.
	 */
	public static final Date sysStart = new Date();
	
	static public URL getURL(HttpServletRequest req, ReportDirectory reportDir) throws MalformedURLException {
		return getURL(req, reportDir, null);
	}
		
	static public URL getURL(HttpServletRequest req, ReportDirectory reportDir, String path) throws MalformedURLException {
		if (reportDir != null && reportDir.baseURL != null) {
			return new URL(reportDir.baseURL, req.getContextPath() + ( path != null ? path : "/") );
		} else {
			// The path is resolved against the context root (with its trailing "/") using
			// java.net.URL's relative resolution rules.
			return path != null ? new URL(new URL(getURL(req) + "/"), path) : getURL(req);
		}
	}
	
	static public URL getURL(HttpServletRequest req) 
			throws MalformedURLException {
		return new URL(req.getScheme() +"://" + req.getServerName()  
				+ ((req.getScheme().equals("https") && req.getServerPort() == 443) ||
						(req.getScheme().equals("http") && req.getServerPort() == 80) ? "" : ":" + req.getServerPort())
				+ req.getContextPath()
				);
	}

	/**
	 * Writes a standalone HTML error page. With a null stream, it sets status 500 and the content
	 * type before opening the response stream; with a caller-supplied stream, the status the
	 * caller already set is kept and shown.
	 */
	static public void printRawError(HttpServletRequest request, HttpServletResponse response, ServletOutputStream output,  
			Exception e, String msg) throws IOException {

		if (output == null) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setContentType(CONTENT_ERROR_MIMETYPE);
			output = response.getOutputStream();
		}

		ServletContext sc = request.getServletContext();
		response.setCharacterEncoding(StandardCharsets.UTF_8.displayName());
		
		// Read after the possible 500 above, so the page shows whichever status is in effect.
		String status = String.valueOf(response.getStatus());
		String systemName = "ESI-Report 3.6";
		String main_url = request.getContextPath();
		String base = request.getScheme() + "://" + request.getServerName()  
		+ ((request.getScheme().equals("https") && request.getServerPort() == 443) ||
				(request.getScheme().equals("http") && request.getServerPort() == 80) ? "" : ":" + request.getServerPort())
		
		+ main_url; 
		
		String username = null;
		
		ReportDirectory reportDir = null;
		// The instance name comes from the report directory stored in the context; without one,
		// the built-in system name is used.
		if (sc != null && sc.getAttribute(ATTRIBUTE_REPORTDIR_OBJECT) != null) {
			reportDir = (ReportDirectory) sc.getAttribute(ATTRIBUTE_REPORTDIR_OBJECT);
		}
		
		if (reportDir != null)
			systemName = reportDir.getInstanceName();
		
		systemName += " - " + new Date().toString();
		
		if (request.getRemoteUser() != null)
			username = request.getRemoteUser();

		StringBuilder errsb = new StringBuilder();
		// Lists the message of the exception and of each cause down the chain, but the stack trace
		// of only the deepest cause. For example, e caused by A caused by B gives sections for e,
		// A and B, plus B's stack.
		if (e != null) {
			errsb.append("<h4>Exception message</h4><p>" + Encode.forHtml(e.getMessage()) + "</p>");
			Throwable t = e.getCause(), lt = null;
			while (t != null) {
				lt = t;
				errsb.append("<h4>Caused by: " + t.getClass().getName() + "</h4><p>" + Encode.forHtml(t.getMessage()) + "</p>");
				t = t.getCause();
			}
			if (lt != null) {
				StringBuilder sb = new StringBuilder();
				for (StackTraceElement s : lt.getStackTrace()) {
					sb.append("<li>").append(Encode.forHtml(s.toString())).append("</li>");
				}
				errsb.append("<h4>Stack trace of last cause</h4><ul>" + sb.toString() + "</ul>");
			}
			
			errsb.append("<hr>");
		}
		

		// Closing the writer also closes the response output stream, so nothing more can be
		// written to the response after this call.
		try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8))) {
			// The message falls back to the container's error-message attribute and then to
			// "Internal server error"; the URI falls back to servlet path plus path info. Both are
			// HTML-encoded before insertion.
			writer.print(MessageFormat.format(PAGE_ERROR_GENERIC, base, status,
					Encode.forHtml(Optional.ofNullable(msg).orElseGet(() -> Optional.ofNullable(
								request.getAttribute("javax.servlet.error.message")).orElse("Internal server error").toString())), 
					Encode.forHtml(Optional.ofNullable(
							request.getAttribute("javax.servlet.error.request_uri")
							).orElse(request.getServletPath() + Objects.toString(request.getPathInfo(), "")).toString()), 
					Optional.ofNullable(systemName).orElse("3.6"),
					Optional.ofNullable(username).orElse("unauthenticated"),
					errsb.toString() ));
		}
	}
	
	/**
	 * Sets 403 first and passes the opened stream, so `printRawError` does not override the status
	 * with 500. In debug mode, the message also carries either `dbgInfo` or the directory default
	 * roles the user currently holds, comma-separated.
	 */
	static void printForbidenPage(HttpServletRequest request, HttpServletResponse response, ReportDirectory reportDir,
			String name, String msg, boolean debug, ESIVSet dbgInfo)
			throws IOException {
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		try (ServletOutputStream output = response.getOutputStream()) {
			if (debug && dbgInfo != null) {
				printRawError(request, response, output, null, "Access["+name+"]: " + msg + "\n\t" + dbgInfo);
			} else if (debug && reportDir != null) {
				StringBuilder sb = new StringBuilder();
				for (String r : reportDir.getDefaultRoles()) {
					if (request.isUserInRole(r)) {
						if (sb.length() > 0)
							sb.append(", ");
						sb.append(r);
					}
				}
				printRawError(request, response, output, null, "Access["+name+"]: " + msg + ". " + sb.toString());
			} else {
				printRawError(request, response, output, null, "Access["+name+"]: " + msg);
			}
		}
	}
	
	/**
	 * setup user roles in ESIVSet
	 * @param jdbc
	 * @param req
	 * @param reportDir
	 * @param msession
	 * @return False if no roles found, otherwise True
	 * @throws ESIException
	 */
	static public boolean setupUserRoles(Connection jdbc, HttpServletRequest req, ReportDirectory reportDir, ESIVSet msession) throws ESIException {
		// Each branch stores a role array under "report-user-roles", except the fall-through
		// modes. `checkPermission2` reads that entry in EXTERNAL_AUTH_MIX and INTERNAL_AUTH_ALL
		// modes.
		switch(reportDir.getSecurityMode()) {
			case EXTERNAL_AUTH_ALL:  {
				ESIValueArray activeRoles = new ESIValueArray("string");
				if (reportDir.getDefaultRoles() != null) {
					for(String s : reportDir.getDefaultRoles()) {
						// Entries starting with "*" are skipped, so only concrete container roles
						// the user holds are recorded. The result is false when the user holds
						// none of them.
						if (!s.startsWith("*") && req.isUserInRole(s))
							activeRoles.addArrayValue(s);
					}
				}
				msession.putValue("report-user-roles", activeRoles);
				return activeRoles.size() > 0;
			}
			case EXTERNAL_AUTH_MIX:
			case INTERNAL_AUTH_ALL: {
				
				// Get user roles from DB
				ESIValue rpt_username = req.getRemoteUser() != null ? ESIValue.buildValue("string", req.getRemoteUser()) : msession.get("report-username");
				ESIValueArray dbRoles = reportDir.queryUserRoleList(jdbc, rpt_username);
				
				msession.putValue("report-user-roles", dbRoles);
				return dbRoles.size() > 0;
			}

			case EXTERNAL_AUTH_ONLY: 
			case INTERNAL_AUTH_ONLY: 
				// These modes grant the directory's default roles to every user without any
				// lookup.
				msession.putValue("report-user-roles", reportDir.getDefaultRolesValue());
				return true;

			// Other modes, including the query-based and unauthenticated ones, store nothing and
			// report success.
			default: break;
		}
		return true;
	}

	/**
	 * Security check part 1: Check if user is authenticated or not 
	 * @param req
	 * @param res
	 * @param reportDir
	 * @param report
	 * @return Allow or not
	 * @throws IOException
	 * @throws ServletException
	 */
	static public boolean checkPermission1(HttpServletRequest req, HttpServletResponse res, ReportDirectory reportDir, ReportBase report) 
			throws IOException, ServletException {
		// Only EXTERNAL_AUTH_ALL checks roles here. EXTERNAL_AUTH_ONLY only requires
		// authentication, and every other mode passes to part 2.
		switch(reportDir.getSecurityMode()) {
			case EXTERNAL_AUTH_ALL:
				// Because the `for` loop is the whole `if` body, the `else` applies when the
				// report has no role list. In that case, the directory's "any roles" flag allows
				// access outright, and otherwise the default roles are tried. A user in the
				// manager or super role passes in both cases.
				if (report != null && report.getRoles() != null) 
					for(String s : report.getRoles()) {
						if (req.isUserInRole(s)) return true;
					}
				else {
					if (reportDir.isAnyRoles())
						return true;
					for(String s : reportDir.getDefaultRoles()) {
						if (req.isUserInRole(s)) return true;
					}
				}
				if (req.isUserInRole(ROLE_REPORT_MANAGER) || req.isUserInRole(ROLE_REPORT_SUPER)) return true;
				return false;
			// Authentication check
			case EXTERNAL_AUTH_ONLY:
				// `authenticate` may commit a challenge or redirect to the response; when it
				// returns false, the caller should stop processing.
				if (req.authenticate(res) == false)
					return false;
				break;
				
			case INTERNAL_AUTH_ALL:
			case INTERNAL_AUTH_ONLY:
				break;
			default: break;
		}

		return true;
	}

	/**
	 * Security check part 2: Check if user belongs to roles that are allowed to do some action
	 * @param jdbc
	 * @param req
	 * @param reportDir
	 * @param report
	 * @param msession
	 * @return Allow or not
	 * @throws ESIException 
	 */
	static public boolean checkPermission2(Connection jdbc, HttpServletRequest req, ReportDirectory reportDir, ReportBase report, ESIVSet msession) 
			throws ESIException {
		// No check when authentication is disabled
		if (reportDir.getSecurityMode().equals(ReportDirectory.REPORT_AUTH_MODE.NOT_AUTH))
			return true;
		
		// A missing or empty user name denies access in every mode except NOT_AUTH.
		ESIValue username = ESIValue.buildValue("string", req.getRemoteUser());
		if (username == null || username.isEmpty()) 
			return false;
		
		ESIValue rpt_group = null, rpt_name;
		// Report name and group become typed NULL values when absent, so the query-based check
		// always receives all four bind values.
		if (report == null)
			rpt_name = ESIValue.buildNULLValue("string");
		else {
			rpt_name = ESIValue.buildValue("string", report.getName());
			if (report.getGroup() != null)
				rpt_group = ESIValue.buildValue("string", report.getGroup());
		}
		
		if (rpt_group == null) rpt_group = ESIValue.buildNULLValue("string");
		
		// Candidate roles are the report's own roles when defined. Otherwise, they are "*" (only
		// when the directory allows any role) followed by the directory defaults.
		ESIValueArray roles = new ESIValueArray("string");
		if (report != null && report.getRoles() != null) {
			for(String s : report.getRoles()) {
				roles.addArrayValue(s);
			}
		} else {
			if (reportDir.isAnyRoles()) roles.addArrayValue("*");
			
			for(String s : reportDir.getDefaultRoles()) {
				roles.addArrayValue(s);
			}
		}
		
		switch(reportDir.getSecurityMode()) {
			case INTERNAL_AUTH_QUERY:
			case EXTERNAL_AUTH_QUERY: {
				// Query modes delegate the decision to the directory's statement, or allow
				// everything when statement checking is off.
				if (reportDir.isCheckStmt() == false) return true;
				return reportDir.checkStmtWithRoles(jdbc, username, roles, rpt_name, rpt_group);
			}
			
			// Check against the roles stored in the session
			case EXTERNAL_AUTH_MIX:
			case INTERNAL_AUTH_ALL: {
				// Grants access when any non-empty candidate role equals a stored session role.
				// For example, candidates {"*","sales"} against stored {"sales"} succeed on
				// "sales". The stored value must have been set by `setupUserRoles` first.
				ESIValue userRoles = msession.get("report-user-roles");
				for(int i=0; i<roles.size(); i++) {
					ESIValue item = roles.getItem(i);
					if (!item.isEmpty() && Arrays.stream(userRoles.getArrayValue()).anyMatch(r -> item.getValue().equals(r))) 
						return true;
				}
				
				return false;

			}

			// These modes were decided in part 1 or by `setupUserRoles`, so they fall through to
			// allow.
			case EXTERNAL_AUTH_ALL:
			case EXTERNAL_AUTH_ONLY:
			case INTERNAL_AUTH_ONLY:
				break;
				
			default:
		}

		return true;
	}
	
	@Deprecated
	static public  String pathWithoutStar(String s) {
		int i = s.indexOf('*');
		if (i > 0)
			return s.substring(1,i);
		return s.substring(1);

	}
	
	/**
	 * Fills the per-request value set with client address, locale, the given report identifiers
	 * and, for an authenticated user, the name and auth modes. Null report arguments leave any
	 * earlier values in place.
	 */
	static public void setupMSession(ESIVSet msession, 
			HttpServletRequest req, ReportDirectory reportDir,
			String reportgroup, String reportname,
			String reportresult) throws ESIException {
		
		try {
			// The base URL is computed only once per value set; later calls keep the first value.
			if (!msession.contains("base-url"))
				msession.putValue("base-url", getURL(req).toString());
		} catch (MalformedURLException e) {
			throw new ESIException(e);
		}
		
		msession.putValue("report-remote-addr", req.getRemoteAddr());
		msession.putValue("report-country", req.getLocale().getCountry());
		msession.putValue("report-language", req.getLocale().getLanguage());

		if (reportgroup != null)
			msession.putValue("report-group", reportgroup);
		
		if (reportname != null)
			msession.putValue("report-name", reportname);
		
		if (reportresult != null) 
			msession.putValue("report-form-name", reportresult);
			
		if (req.getRemoteUser() != null) {
			msession.putValue("report-username", req.getRemoteUser());
			msession.putValue("report-authentication", reportDir.getSecurityMode().name());
			msession.putValue("authentication-type", req.getAuthType());
		}
		
		if (req.getSession(false) != null)
			msession.putValue("report-sessionid", req.getSession(false).getId());
		
	}
	
	/**
	 * Outputs ESI-Writer with common environment variable. Example:
	 * <pre>
	 * {@code
			<baseURL>...</baseURL>
			<appPath>...</appPath>
			<env>
				<index-path>index</index-path>
				<report-path>report/</report-path>
				<report-result-sub>result/</report-result-sub>
				<publish-path>content/</publish-path>
				<logout-path>logout</logout-path>
				<stmt-path>stmt/</stmt-path>
				<sys-start-time>...</sys-start-time>
				<sys-request-time>...</sys-request-time>
			</env>
	 * }</pre>

	 * @param writer
	 * @param baseURL Base URL for server, i.e. http://server:port/
	 * @param appPath Application path, optional
	 * @throws ESIException
	 */
	static public void writeEnvVariable(ESIWriterXML writer, String baseURL, String appPath) throws ESIException {
		// A "/" is appended, so callers pass the base without a trailing slash.
		writer.writeValueSet("baseURL", baseURL + '/');
		if (appPath != null)
			writer.writeValueSet("appPath", appPath);
		
		writer.beginValueSet("env");
		// These path literals equal `URL_INDEX` and `URL_REPORT`; they are written separately from
		// those constants.
		writer.writeValueSet("index-path", "index");
		writer.writeValueSet("report-path", "report/");
		writer.writeValueSet("report-result-sub", PATH_REPORT_RESULT);
		writer.writeValueSet("publish-path", URL_PUBLISH);
		writer.writeValueSet("logout-path", URL_LOGOUT);
		writer.writeValueSet("stmt-path", URL_STMT);
		writer.writeValueSet("sys-start-time", sysStart.toString());
		
		writer.writeValueSet("sys-request-time", new Date().toString());
		
		writer.endValueSet();
	}
	
	/**
	 * Walks from the given item up through its parents, so items are written leaf first.
	 * "revlevel" counts the distance from the leaf: for C under B under A, it gives C=0, B=1, A=2.
	 * A null item writes an empty path element.
	 */
	static public void printNavPath(ESIWriterXML writer, boolean breadcrumb, BaseNavItem i) throws ESIException {

		writer.beginValueSet("report-nav-path");
		writer.writeValueSetAsAttribute("breadcrumb", String.valueOf(breadcrumb));
		int l = 0;

		while (i != null) {
			writer.beginValueSet("item");
			writer.writeValueSetAsAttribute("revlevel", String.valueOf(l));
			writer.writeValueSetAsAttribute("name", i.getName());
			if (i.getTitle() != null)
				writer.writeValueSetAsAttribute("title", i.getTitle());
			writer.endValueSet();
			l++;
			i = i.getParent();
		}
		

		writer.endValueSet();
	}

	static public ReportDirectory newDirectoryInstance(ServletContext ctx ,ReportFactory reportFact) 
			throws NamingException, ReportException {
		// Uses the cached DataSource when present; otherwise it looks up the stored JNDI name and
		// caches the result for later calls.
		DataSource ds = (DataSource) ctx.getAttribute(ReportCommonWeb.ATTRIBUTE_REPORTDIR_DBSRC);
		String dsname = (String) ctx.getAttribute(ReportCommonWeb.ATTRIBUTE_REPORTDIR_DBSRCNAME);

		if (ds == null) {
			ds = lookupDataSource(dsname);

			if (ds == null)
				throw new ReportException("No data source.");

			ctx.setAttribute(ReportCommonWeb.ATTRIBUTE_REPORTDIR_DBSRC, ds);
		}

		// When the factory needs the database to build the directory, one connection is opened for
		// construction and closed by try-with-resources afterwards. A SQLException from opening or
		// closing it is rethrown as a ReportException.
		if (reportFact.isNeedDBInit()) {
			try (Connection jdbc = ds.getConnection()) {
				return reportFact.newInstance(jdbc);
			} catch (SQLException e) {
				throw new ReportException("First connection to DB error", e);
			}
		}

		return reportFact.newInstance(null);
	}
	
	static public void registerServler(ServletContext ctx, ReportFactory reportFact, Logger logger) {
		// Servlets, their URL mappings and constraints can only be added while the context is
		// being initialised, so this must run from startup code.
		boolean internalLogin = false;
		HttpConstraintElement constraint = null;
		HttpConstraintElement roleConstraint = new HttpConstraintElement(ServletSecurity.TransportGuarantee.NONE, 
				new String[] { ReportCommonWeb.ROLE_REPORT_MANAGER });
		
		// Override HTTPConstraintElement if additional roles was added
		if (reportFact != null) {
			List<String> roleList = reportFact.getRoleList();
			if (roleList.size() > 0) {
				logger.info("Registering servlet for (" + reportFact.getInstanceName() + ") for additional roles!");
				ctx.declareRoles(roleList.toArray(new String[roleList.size()]));
				String[] roles = new String[roleList.size() + 3];
				int i = 0;
				roles[i++] = ReportCommonWeb.ROLE_REPORT_MANAGER;
				roles[i++] = ReportCommonWeb.ROLE_REPORT_SUPER;
				roles[i++] = ReportCommonWeb.ROLE_REPORT_USER;
				for(String r : roleList) roles[i++] = r;
				
				constraint = new HttpConstraintElement(ServletSecurity.TransportGuarantee.NONE,
						roles);
			}
			
			// Security constraint
			switch(reportFact.getSecurityMode()) {
				case INTERNAL_AUTH_ALL:
				case INTERNAL_AUTH_QUERY:
				case INTERNAL_AUTH_ONLY: internalLogin = true; break;
				default: break;
			}
		} else {
			logger.info("Registering servlet with default security constraint!");
			constraint = new HttpConstraintElement(ServletSecurity.TransportGuarantee.NONE,
					new String[] { ROLE_REPORT_MANAGER, ROLE_REPORT_SUPER, ROLE_REPORT_USER }); 
		}
		
		// Main report
		logger.config("Main index servlet registering");
		ServletRegistration.Dynamic indexRegDyn = ctx.addServlet(ReportCommonWeb.SERVLET_INDEX, ReportIndexServlet.class);

		indexRegDyn.addMapping("/" + ReportCommonWeb.URL_INDEX);
		indexRegDyn.addMapping("/" + ReportCommonWeb.URL_INDEX + "/*");
		

		// Servlet for service report 
		logger.config("Main report servlet registering");
		ServletRegistration.Dynamic reportReg = ctx.addServlet(ReportCommonWeb.SERVLET_REPORT,
				ReportServlet.class);
		reportReg.addMapping("/" + ReportCommonWeb.URL_REPORT + "*");
		
		// Servlet for extract result 
		ServletRegistration.Dynamic stmtRegDyn = ctx.addServlet(ReportCommonWeb.SERVLET_STMT,
				ReportStmtServlet.class);
		stmtRegDyn.addMapping("/" + ReportCommonWeb.URL_STMT + "*");

		// Servlet for internal & external contents
		ServletRegistration.Dynamic cntRegDyn = ctx.addServlet(ReportCommonWeb.SERVLET_PUBLISH,
				ReportPublishServlet.class);
		cntRegDyn.addMapping("/" + ReportCommonWeb.URL_PUBLISH_INTERNAL + "*");
		cntRegDyn.addMapping("/" + ReportCommonWeb.URL_PUBLISH + "*");

		// Logout
		ServletRegistration.Dynamic logoutRegDyn = ctx.addServlet(ReportCommonWeb.SERVLET_LOGOUT, ReportLogout.class);
		logoutRegDyn.addMapping("/" + ReportCommonWeb.URL_LOGOUT);
		logoutRegDyn.addMapping("/" + ReportCommonWeb.URL_LOGOUT_BACK);

		// Error page mapping, general error
		ServletRegistration.Dynamic errorRegDyn = ctx.addServlet(ReportCommonWeb.SERVLET_ERROR, ReportErrorServlet.class);
		errorRegDyn.addMapping("/" + ReportCommonWeb.URL_ERROR + "*");

		// Login with internal DB
		if (internalLogin) {
			ServletRegistration.Dynamic loginRegDyn = ctx.addServlet(ReportCommonWeb.SERVLET_LOGIN, ReportLogin.class);
			loginRegDyn.addMapping("/" + ReportCommonWeb.URL_LOGIN);


			FilterRegistration.Dynamic filterReg = ctx.addFilter(ReportCommonWeb.FILTER_NEEDAUTH, ReportCheckAuthFilter.class);
			// The filter runs only on direct requests to the index, report and statement servlets,
			// after any filters declared in the descriptor.
			filterReg.addMappingForServletNames(EnumSet.of(DispatcherType.REQUEST), true, 
					new String[] { ReportCommonWeb.SERVLET_INDEX, ReportCommonWeb.SERVLET_REPORT, ReportCommonWeb.SERVLET_STMT });
		}

		// Configure roles & security
		if (constraint != null) {
			ServletSecurityElement defaultSecurity = new ServletSecurityElement(constraint);
			indexRegDyn.setServletSecurity(defaultSecurity);
			reportReg.setServletSecurity(defaultSecurity);
			stmtRegDyn.setServletSecurity(defaultSecurity);
		}
	}

	/**
	 * Returns null when no XML parser can be created or the file cannot be found. When parsing or
	 * loading fails, the factory is still returned, with the exception stored in the context under
	 * `ATTRIBUTE_EXCEPTION_OBJECT` for later display.
	 */
	static public ReportFactory loadContextReportDir(ServletContext ctx, String optReportDirFile, Logger logger) {
		if (logger == null) logger = Logger.getLogger(ReportCommonWeb.class.getName());
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		try {
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return null;
		}
		
		File contextPath = new File(ctx.getRealPath("/"));
		File f = null;
		
		if (optReportDirFile != null && !optReportDirFile.isEmpty()) {
			f = new File(optReportDirFile.trim());

			// A path that does not exist as given and is not absolute is retried relative to the
			// web application's real root directory.
			if (!f.exists() && !f.isAbsolute()) {
				File ctxDir = new File(ctx.getRealPath("/"));
				f = new File(ctxDir, optReportDirFile.trim());
			}

			if (!f.exists()) {

				logger.severe("Report Directory file not found: " + f.toString());
			}
		}
		
		if (f != null && f.isFile() && f.exists() && f.getParentFile() != null) {
			File basePath = f.getParentFile();
			ReportFactory rptFact = new ReportFactory(basePath, dBuilder, logger);
			// Add XSLT context path 
			rptFact.preAddXSLTPath(new File(contextPath, "."));
			rptFact.preAddXSLTPath(basePath);
			
			if (f != null) {
				try {
					logger.fine("Loading ReportDir from file " + f.getAbsolutePath());
					// The load steps run in sequence; an exception at any step skips the remaining
					// ones.
					Document doc = dBuilder.parse(f); 
					rptFact.load(doc.getDocumentElement());
					rptFact.loadSQL();
					rptFact.loadReports();
					rptFact.resolveTemplates(XSLT_INDEX_TMPL, XSLT_REPORT_TMPL, XSLT_RESULT_HTML_TMPL);
					logger.info("OK: Report directory loaded successfully");
				} catch (SAXException | IOException | ReportException e) {
					logger.log(Level.SEVERE, "Load report directory error.", e);
					ctx.setAttribute(ATTRIBUTE_EXCEPTION_OBJECT, e);
				}
			} 
			return rptFact; 
		} else
			return null;
	}
	

	/**
	 * Main initialized database for servlet
	 * @param sc
	 * @param output
	 * @return
	 */
	static public DataSource servletInitDB(ServletContext sc, PrintWriter output) {
		// Collects this call's log records in memory, from INFO upward because the logger level
		// caps the FINEST handler, then prints them to `output`.
		Logger logger = Logger.getLogger("OnDemand");
		ByteArrayOutputStream bufferOut = new ByteArrayOutputStream(10 * 1024);	/* 10 Kb */
		StreamHandler hdl = new StreamHandler(bufferOut, new SimpleFormatter());
		hdl.setLevel(Level.FINEST);
		logger.setLevel(Level.INFO);
		logger.addHandler(hdl);

		DataSource ds = servletInitDB(sc, logger); 
		// The handler is removed so later uses of the shared named logger do not write into this
		// buffer. Closing it flushes the pending records before the buffer is read.
		logger.removeHandler(hdl);
		hdl.close();
		try {
			bufferOut.close();
			output.println(bufferOut.toString());
		} catch (IOException e) {
			e.printStackTrace(output);
		}
		return ds;
	}

	/**
	 * Main initialized database for servlet
	 * @param sc
	 * @param logger
	 * @return
	 */
	static public DataSource servletInitDB(ServletContext sc, Logger logger) {
		DataSource dataSource = (DataSource) sc.getAttribute(ATTRIBUTE_REPORTDIR_DBSRC);
		if(dataSource == null) {
			// Double-checked lookup: the context attribute is re-read under the lock so that
			// concurrent first callers perform at most one JNDI lookup. A failed lookup caches
			// nothing, so the next call tries again.
			synchronized(ATTRIBUTE_REPORTDIR_DBSRC) {
				dataSource = (DataSource) sc.getAttribute(ATTRIBUTE_REPORTDIR_DBSRC);
				if(dataSource == null) {
					String dbResourceName = (String) sc.getAttribute(ATTRIBUTE_REPORTDIR_DBSRCNAME);
					// The name stored in the context takes precedence over the `database.resource`
					// init parameter.
					if (dbResourceName == null)
						dbResourceName = sc.getInitParameter(CONTEXT_PARAM_DBSRC);
					if (dbResourceName != null && !dbResourceName.isEmpty()) {
						try {
							dataSource = lookupDataSource(dbResourceName);
						} catch (NamingException e) {
							logger.severe(e.getMessage());
						}
					}

					if(dataSource != null) {
						sc.setAttribute(ATTRIBUTE_REPORTDIR_DBSRC, dataSource);
					}
					else {
						logger.warning("Can not initiate data source!");
					}
				}
			}
		}

		return dataSource;
	}
	
	/**
	 * Tries the name as given, then under the component environment prefix. For example,
	 * "jdbc/report" falls back to "java:comp/env/jdbc/report". A failure to create the initial
	 * context, or of the second lookup, propagates as NamingException.
	 */
	public static DataSource lookupDataSource(String dbResourceName) throws NamingException {
		if (dbResourceName == null || dbResourceName.isEmpty()) 
			return null;
		
		Context initContext = null;
		DataSource dataSource = null;
		try {
			initContext = new InitialContext();
			dataSource = (DataSource) initContext.lookup(dbResourceName);
			if(dataSource == null) {
				dataSource = (DataSource) initContext.lookup("java:comp/env/" + dbResourceName);
			}
			
		} catch (NamingException e) {
			if (initContext == null) throw e;
			dataSource = (DataSource) initContext.lookup("java:comp/env/" + dbResourceName);
		}
		
		return dataSource;
	}
	
	/**
	 * Split list of path with default delim is path (/).<br>
	 * Example:
	 * <pre>
	 * {@code
	 * split("/test/c") => {"test", "c"}	
	 * }
	 * </pre>
	 * @param pathinfo Path in query
	 * @return List of path elements, without empty entries.
	 */

	static public String[] splitIDfromPath(String pathinfo) {
		if (pathinfo == null) return null;
		List<String> l = new LinkedList<String>();
		// Split limit 5 produces at most five pieces, and the last keeps any remaining slashes.
		// For example, "/a/b/c/d/e/f" gives {"a","b","c","d/e/f"}. Empty pieces from leading or
		// doubled slashes are dropped; null input returns null.
		for(String x : pathinfo.split("/", 5)) {
			if (x != null && !x.isEmpty())
				l.add(x);
		}

		String[] pathlist = new String[l.size()];
		l.toArray(pathlist);
		return pathlist;
	}


}
