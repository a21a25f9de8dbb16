/*
 * Runs the logout flow for a user signed in through the servlet container, with the instance name
 * and the external logout link taken from the ReportDirectory stored in the servlet context. A
 * plain GET gets a confirmation page whose form posts back. A POST, or a request whose session-id
 * parameter matches the current session, calls request.logout() and then either redirects to the
 * configured logout link or shows a success page. A request with no signed-in user gets the
 * success page on the logout-back path when a link is configured. Otherwise it is sent to the
 * application base URL.
 */
package vn.zenderix.JDBCReport.Servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import vn.zenderix.JDBCReport.ReportDirectory;

/**
 * Servlet implementation class ReportLogout
 */
public class ReportLogout extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Every HTTP method lands here, so the GET-versus-POST choice is made by hand below rather
	 * than by separate doGet and doPost methods.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String message;
		/* get instance */
		ServletContext sc = request.getServletContext();
		// This default name is kept only when the context holds no ReportDirectory.
		String systemName = "ESI-Report 3.6";
		String main_url = request.getContextPath();
		String base = request.getScheme() + "://" + request.getServerName()
				+ ((request.getScheme().equals("https") && request.getServerPort() == 443)
						|| (request.getScheme().equals("http") && request.getServerPort() == 80) ? ""
								: ":" + request.getServerPort())
				+ main_url;

		String username = null;
		String logoutLink = null;
		ReportDirectory reportDir = null;
		if (sc.getAttribute("vn.zenderix.JDBCReport.ReportDir.Obj") != null) {
			reportDir = (ReportDirectory) sc.getAttribute("vn.zenderix.JDBCReport.ReportDir.Obj");
		}
		if (reportDir != null) {
			systemName = reportDir.getInstanceName();
			logoutLink = reportDir.getLogoutLink();
		}

		// Once the container has logged the user out, getRemoteUser returns null, so a later
		// request falls through to the branches below.
		if (request.getRemoteUser() != null) {
			username = request.getRemoteUser();
			HttpSession session = request.getSession(false);
			// The confirmation page is shown unless the request is a POST or carries the id of the
			// live session. A GET with a stale or missing session-id, or with no session at all,
			// still gets the confirmation page.
			if (!"post".equalsIgnoreCase(request.getMethod())
					&& (request.getParameter("session-id") == null || session == null
							|| !request.getParameter("session-id").equals(session.getId()))) {
				/* render confirmation page */
				try (PrintWriter writer = response.getWriter()) {
					// Every value is HTML-escaped before it is placed into the page, including the
					// base href, the title and the username.
					message = MessageFormat.format(PAGE_LOGOUT_CONFIRM, escapeHtml(base), escapeHtml(systemName),
							escapeHtml(username));
					writer.print(message);
				}
			} else {
				/* perform logout */
				request.logout();

				/* redirect to logout link or show success page */
				if (logoutLink != null && !logoutLink.isEmpty()) {
					// The configured link is itself a MessageFormat pattern. {0} becomes the
					// URL-encoded return address base + "/logout-back", {1} the system name and
					// {2} the username, each encoded as UTF-8.
					message = MessageFormat.format(logoutLink,
							URLEncoder.encode(base + "/" + "logout-back", StandardCharsets.UTF_8.displayName()),
							URLEncoder.encode(systemName, StandardCharsets.UTF_8.displayName()),
							URLEncoder.encode(username, StandardCharsets.UTF_8.displayName()));
					// A 303 status makes the browser follow the Location with a GET, whatever
					// method the logout used.
					response.setStatus(HttpServletResponse.SC_SEE_OTHER);
					response.setHeader("Location", message);
				} else {
					try (PrintWriter writer = response.getWriter()) {
						message = MessageFormat.format(PAGE_LOGOUT_DONE, escapeHtml(base), escapeHtml(systemName));
						writer.print(message);
					}
				}
			}
			return;
		} else if (request.getServletPath().equals("/" + ReportCommonWeb.URL_LOGOUT_BACK) && logoutLink != null
				&& !logoutLink.isEmpty()) {
			/* display a success page */
			try (PrintWriter writer = response.getWriter()) {
				// This is the page an external logout service lands on after redirecting back. It
				// needs a configured link, so without one the request is redirected home instead.
				message = MessageFormat.format(PAGE_LOGOUT_DONE, escapeHtml(base), escapeHtml(systemName));
				writer.print(message);
			}
			return;
		}
		/* else redirect by temporarily move to home page */
		response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
		// A 307 keeps the original method when the browser follows the redirect to the base URL.
		response.setHeader("Location", base);

	}

	/**
	 * Replaces &, <, >, " and ' with entities and copies every other character, so "a<b" becomes
	 * "a&lt;b". Null comes back as null. The 16 spare capacity leaves room for a few expansions
	 * before the builder grows.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * {0} is the base URL, used both as the base href for the relative stylesheet paths and, on
	 * the done page, as the home link. {1} is the system name and {2} the username. The form has
	 * no action, so pressing "Yes" posts back to the page's own URL.
	 */
	public static final String PAGE_LOGOUT_CONFIRM = "<!DOCTYPE html>\n" +
			"<html>\n" +
			"<head><base href=\"{0}\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" +
			"<title>Logout - {1}</title>\n" +
			"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />\n" +
			"<link rel=\"stylesheet\" type=\"text/css\"\n" +
			"\thref=\"static/css/bootstrap.min.css\" />" +
			"<link rel=\"stylesheet\" type=\"text/css\" href=\"static/esi-report.css\" />" +
			"</head>\n" +
			"<body>\n" +
			"<div class=\"container\">\n" +
			"    <div class=\"row\">\n" +
			"       <div class=\"col-xs-12 col-sm-6 col-sm-offset-3 col-md-4 col-md-offset-4\" style=\"margin-top: 50px\">\n"
			+
			"<h2 class=\"form-signin-heading\">{1}</h2>" +
			"<form method=\"post\">\n" +
			"\t\t<p>Hey <strong>{2}</strong>, are you sure to Logout?</p>\n" +
			"\t\t<div class=\"row\">\n" +
			"\t\t<div class=\"col-xs-6\">\n" +
			"\t\t<button class=\"btn btn-md btn-success btn-block\">Yes, sure</button>\n" +
			"\t\t</div>\n" +
			"\t\t<div class=\"col-xs-6\">\n" +
			"\t\t<button class=\"btn btn-md btn-default btn-block\" type=\"button\"\n"
			+
			"\t\tonclick=\"history.back()\">No, go back</button>\n" +
			"\t\t</div>\n" +
			"\t\t</div>\n" +
			"\t</form></div>\n" +
			"\t</div>\n" +
			"</div> <!-- /container -->\n" +
			"</body>\n" +
			"</html>";

	public static final String PAGE_LOGOUT_DONE = "<!DOCTYPE html>\n" +
			"<html>\n" +
			"<head><base href=\"{0}\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" +
			"<title>Logout - {1}</title>\n" +
			"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />\n" +
			"<link rel=\"stylesheet\" type=\"text/css\"\n" +
			"\thref=\"static/css/bootstrap.min.css\" />" +
			"<link rel=\"stylesheet\" type=\"text/css\" href=\"static/esi-report.css\" />" +
			"</head>\n" +
			"<body>\n" +
			"<div class=\"container\">\n" +
			"    <div class=\"row\">\n" +
			"       <div class=\"col-xs-12 col-sm-6 col-sm-offset-3 col-md-4 col-md-offset-4\" style=\"margin-top: 50px\">\n"
			+
			"<h2 class=\"form-signin-heading\">{1}</h2>" +
			"<p>Logout successfully</p>\n" +
			"\t<p>\n" +
			"\t\tClick here to <a href=\"{0}\">Go Report Home</a>\n" +
			"\t</p>" +
			"</div>\n" +
			"\t</div>\n" +
			"</div> <!-- /container -->\n" +
			"</body>\n" +
			"</html>";
}
