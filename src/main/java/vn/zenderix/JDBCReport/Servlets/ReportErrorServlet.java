/*
 * Renders an HTML error page for any request it receives. service assembles an absolute base URL,
 * a system label from the report directory kept in the servlet context, the remote user, the
 * status code and the error attributes the container sets on an error dispatch, then picks a page
 * template by status and fills it with MessageFormat. The placeholders 0 to 6 are base URL,
 * status, message, path, system label, user name and exception text; base, message, path, user and
 * exception text pass through escapeHtml first.
 */
package vn.zenderix.JDBCReport.Servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vn.zenderix.JDBCReport.ReportDirectory;

/**
 * Servlet handle all errors, and print it well-formated to Client Browser.
 */
public class ReportErrorServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Page for 403, where {3} is filled with the request path and a logout link is offered. These
	 * templates contain no single quotes, which MessageFormat would treat as quoting, and any
	 * literal brace would be read as a placeholder; keep both out when editing.
	 */
	public static final String PAGE_ERROR_403 = "<!DOCTYPE html>\n<html>\n<head><base href=\"{0}/\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n<title>HTTP {1} - {2}</title>\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />\n<link rel=\"stylesheet\" type=\"text/css\"\n\thref=\"static/css/bootstrap.min.css\" /><link rel=\"stylesheet\" type=\"text/css\" href=\"static/esi-report.css\" /></head>\n<body>\n<div class=\"container\">\n    <div class=\"row\">\n       <div class=\"col-xs-12\" style=\"margin-top: 50px\">\n<h2>HTTP {1} - {2}</h2><p>Your are not granted permission to {3}.</p><hr>{6}\n<p>You now login as <b>{5}</b>, if wrong login, please try another ID at <a href=\"logout\">Log out</a>.</p>\n\t<p>\nUser <b>{5}</b>, another option is clicking here to <a href=\"{0}\">Go Home</a><br />From {4}\n\t</p></div>\n\t</div>\n</div></body>\n</html>";
	/**
	 * Page for 404; unlike the 403 page it has no logout line.
	 */
	public static final String PAGE_ERROR_404 = "<!DOCTYPE html>\n<html>\n<head><base href=\"{0}/\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n<title>HTTP {1} - {2}</title>\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />\n<link rel=\"stylesheet\" type=\"text/css\"\n\thref=\"static/css/bootstrap.min.css\" /><link rel=\"stylesheet\" type=\"text/css\" href=\"static/esi-report.css\" /></head>\n<body>\n<div class=\"container\">\n    <div class=\"row\">\n       <div class=\"col-xs-12\" style=\"margin-top: 50px\">\n<h2>HTTP {1} - {2}</h2><p>Your content or report \"{3}\" is not found.</p><hr>{6}\n\t<p>\nUser <b>{5}</b>, another option is clicking here to <a href=\"{0}\">Go Home</a><br />From {4}\n\t</p></div>\n\t</div>\n</div></body>\n</html>";

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
		ServletContext sc = request.getServletContext();
		String systemName = "ESI-Report 3.6";
		String scheme = request.getHeader("X-Forwarded-Proto");
		String main_url = request.getContextPath();
		String base = (scheme!=null && scheme.equals("https") ? "https" : request.getScheme()) +"://"+ request.getServerName() + (request.getScheme().equals("https") && request.getServerPort()==443 || request.getScheme().equals("http") && request.getServerPort()==80  ? "" : ":"+ request.getServerPort())+ main_url;
		String username = null;
		String statusText = "error";
		ReportDirectory reportDir = null;
		
		// The report directory is optional; without it the fixed fallback system name is kept.
		if (sc.getAttribute("vn.zenderix.JDBCReport.ReportDir.Obj") != null) {
			reportDir = (ReportDirectory)sc.getAttribute("vn.zenderix.JDBCReport.ReportDir.Obj");
		}
		if (reportDir != null) { systemName = reportDir.getInstanceName(); }
		// The label always ends with the current date and time.
		systemName = systemName +" - "+ (new Date()).toString();
		
		if (request.getRemoteUser() != null) {
			username = request.getRemoteUser();
		}
		
		//Generic page for any other status
		String textMsg = "<!DOCTYPE html>\n<html>\n<head><base href=\"{0}/\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n<title>HTTP {1} - {2}</title>\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />\n<link rel=\"stylesheet\" type=\"text/css\"\n\thref=\"static/css/bootstrap.min.css\" /><link rel=\"stylesheet\" type=\"text/css\" href=\"static/esi-report.css\" /></head>\n<body>\n<div class=\"container\">\n    <div class=\"row\">\n       <div class=\"col-xs-12\" style=\"margin-top: 50px\">\n<h2>HTTP {1}</h2><p>Message <b>{2}</b> on \"{3}\".</p><hr>{6}\n\t<p>\nUser <b>{5}</b>, another option is clicking here to <a href=\"{0}\">Go Home</a><br />From {4}\n\t</p></div>\n\t</div>\n</div></body>\n</html>";
		
		Object status = request.getAttribute("javax.servlet.error.status_code");
		// Without an error-dispatch status code the response's current status is used, so a direct
		// request normally renders 200 through the generic page.
		if (status == null) { status = resp.getStatus(); }
		if (status != null) {
			// Only 401, 403 and 404 get their own status text; 401 keeps the generic page, and
			// other codes show "error" unless the container supplied a message.
			switch (status.toString()) {
				case "401":
					statusText = "not authenticated yet";
					break;
				case "403":
					statusText = "forbidden";
					textMsg = PAGE_ERROR_403;
					break;
				case "404":
					statusText = "not found";
					textMsg = PAGE_ERROR_404;
					break;
				default:
					break;
			}
		}
		// Set before getWriter, because the writer's encoding is fixed once it is obtained.
		resp.setCharacterEncoding(StandardCharsets.UTF_8.displayName());
		
		// Exception attribute first, then an ERROR_MESSAGE attribute, then empty; an exception
		// appears in the page as its toString text.
		Object exp = Optional.ofNullable(request.getAttribute("javax.servlet.error.exception")).orElseGet(() -> Optional.ofNullable(request.getAttribute("ERROR_MESSAGE")).orElse(""));
		// Original URI from an error dispatch, else servlet path plus path info, with a null path
		// info treated as empty.
		String path = Optional.ofNullable(request.getAttribute("javax.servlet.error.request_uri"))
		       .orElse(request.getServletPath() + Objects.toString(request.getPathInfo(), "")).toString();
		try (PrintWriter writer = resp.getWriter()) {
			// MessageFormat formats a numeric status with the default locale's grouping, which
			// leaves three-digit codes unchanged; try-with-resources closes the writer after
			// printing.
			writer.print(MessageFormat.format(textMsg, escapeHtml(base), status, escapeHtml(Optional.ofNullable(request.getAttribute("javax.servlet.error.message")).orElse(statusText)), escapeHtml(path), Optional.ofNullable(systemName).orElse("3.6"), escapeHtml(Optional.ofNullable(username).orElse("unauthenticated")), escapeHtml(exp)));
		}
	}
	
	//Escape request-derived text before putting it into the HTML page
	private static String escapeHtml(Object value) {
		// String.valueOf turns null into "null". The ampersand is replaced first so the entities
		// added afterwards are not escaped a second time.
		String s = String.valueOf(value);
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
