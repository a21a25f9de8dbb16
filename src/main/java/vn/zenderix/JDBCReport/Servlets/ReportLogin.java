/*
 * Handles the login URL for every HTTP method. It acts when the directory's security mode needs
 * authentication and the request has no remote user. Internal modes then check a posted
 * rpt_username and rpt_password against the database through the directory, log the user into the
 * container with the directory's default password and redirect home; otherwise they show the
 * internal login JSP. Other modes get an error page. Requests already authenticated, or in
 * NOT_AUTH mode, get a small HTML page that refreshes to the context root after two seconds.
 */
package vn.zenderix.JDBCReport.Servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.JDBCReport.ReportDirectory;

/**
 * Servlet implementation class ReportLogin
 */
public class ReportLogin extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		// The login page may be the first one opened, so it builds the directory as well.
		ReportIndexServlet.initReportDirectory(config);
	}

	/**
	 * @see HttpServlet#service(HttpServletRequest, HttpServletResponse)
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		ServletContext sc = request.getServletContext();
		
		ReportDirectory reportDir = (ReportDirectory) sc.getAttribute("vn.zenderix.JDBCReport.ReportDir.Obj");
		
		// The "configured" attr failed, it means the report is not configured
		if (reportDir == null)
		{
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			
			if (sc.getAttribute("EXCEPTION_OBJECT") == null && sc.getAttribute("ERROR_MESSAGE") == null)
				ReportCommonWeb.printRawError(request, response, response.getOutputStream(), null, "Report System is not configured.");
			else
				ReportCommonWeb.printRawError(request, response, response.getOutputStream(), (Exception) sc.getAttribute("EXCEPTION_OBJECT"), (String) sc.getAttribute("ERROR_MESSAGE"));
			return;
		}
		
		// Both conditions must hold for the login flow. NOT_AUTH mode or an existing remote user
		// goes to the success page instead.
		if (!reportDir.getSecurityMode().equals(ReportDirectory.REPORT_AUTH_MODE.NOT_AUTH) && (request.getRemoteUser() == null))
		{
			switch (reportDir.getSecurityMode())
			{
				case INTERNAL_AUTH_ONLY:
				case INTERNAL_AUTH_ALL:
				case INTERNAL_AUTH_QUERY:
					// Internal login
					
					URL urlBase = ReportCommonWeb.getURL(request, reportDir);
					
					String rpt_username = request.getParameter("rpt_username");
					String rpt_password = request.getParameter("rpt_password");
					// Credentials are checked only on POST with both fields non-empty. A GET or a
					// partial form falls through to the login page.
					if (request.getMethod().equalsIgnoreCase("post") && rpt_username != null && (!rpt_username.isEmpty()) && rpt_password != null && (!rpt_password.isEmpty()))
					{
						// Check the correctness of user and password
						DataSource dataSource = (DataSource) sc.getAttribute("vn.zenderix.JDBCReport.ReportDir.DBSrc");
						if (dataSource == null)
						{
							response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
							response.getWriter().println("No datasource yet!");
							
							// Tries to set up the data source, but this request still ends here
							// with the 503 message.
							dataSource = ReportCommonWeb.servletInitDB(sc, response.getWriter());
							return;
						}
						
						try
						{
							Connection jdbcConn = dataSource.getConnection();
							try
							{
								// A false result sets LOGIN_FAILED for the JSP, and the login page
								// is shown again.
								if (reportDir.loginVerify(jdbcConn, rpt_username, rpt_password))
								{
									// loginVerify has already checked the real password. The
									// container login uses the shared default password, so the
									// realm must accept that pair for every valid username.
									request.login(rpt_username, reportDir.getDefaultRptPassword());
									// Success, redirect to the home page
									response.sendRedirect(urlBase.toString());
								}
								else
									// Failed
									request.setAttribute("LOGIN_FAILED", Boolean.TRUE);
							}
							finally
							{
								if (jdbcConn != null)
									jdbcConn.close();
							}
						}
						catch (SQLException | ESIException e)
						{
							response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
							e.printStackTrace(response.getWriter());
							return;
						}
						catch (ServletException e)
						{
							// request.login throws ServletException when the realm rejects the
							// login or none is configured.
							ReportCommonWeb.printRawError(request, response, null, null, "The system is not configured to be using internal login.<br>You must config a Realm for request.login call, the parameter should be ok for and valid username and provided password.");
							return;
						}
					}

					// The base ends with "/" only when baseURL is configured.
					request.setAttribute("LOGIN_URL", urlBase.toString().replaceFirst("/?$", "/") + "login");
					RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/pages/login-internal.jsp");
					dispatcher.forward(request, response);
					break;

				default:
					ReportCommonWeb.printRawError(request, response, null, null, "The system is not configured to be using internal login.");
					break;
			}
		}
		else
		{
			response.setContentType("text/html");

			final PrintWriter writer = response.getWriter();
			writer.println("<!DOCTYPE html>");
			writer.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">")
					.append("<meta http-equiv=\"refresh\" content=\"2; url=" + request.getContextPath() + "\">")
					.append("<title>ESI-Report login success as <strong>" + request.getRemoteUser() + "</strong></title></head><body>")
					.append("<div style=\"text-align: center\">Now you are redirecting to <a href=\"")
					.append(request.getContextPath())
					.append("\">Home page<a></div></body></html>");
		}
	}
}
