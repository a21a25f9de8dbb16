/*
 * Serves published content for GET and HEAD through one routine, getFile, whose send flag decides
 * whether the body is written. The request's servlet path plus path info is first looked up as an
 * exact mapped entry. Failing that, the first publish root whose alias prefixes the path info is
 * used. The resource is then opened, checked against a size cap and the conditional-request
 * headers, and its headers are set before it is streamed.
 */
package vn.zenderix.JDBCReport.Servlets;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vn.zenderix.JDBCReport.ReportDirectory;
import vn.zenderix.JDBCReport.ReportPublish;

/**
 * Servlet implementation class ReportPublishServlet
 */
public class ReportPublishServlet extends ReportIndexServlet {
	private static final long serialVersionUID = 1L;

	protected void getFile(HttpServletRequest request, HttpServletResponse response, boolean send)
			throws ServletException, IOException {
		ServletContext sc = request.getServletContext();
		if (sc == null) {
			response.getWriter().println("servlet Context is null");
			return;
		}
		ReportDirectory reportDir = (ReportDirectory) sc.getAttribute("vn.zenderix.JDBCReport.ReportDir.Obj");
		if (reportDir == null) {
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			response.getWriter().append("ERROR: No reportDir object!");
			return;
		}
		String pathinfo = request.getPathInfo();
		// A missing path or one ending in "/" names a folder, and folders are never listed.
		if (pathinfo == null || pathinfo.isEmpty() || pathinfo.endsWith("/")) {
			// do not list any content
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			response.getWriter().append("Content listing denied!");
			return;
		}
		String key = request.getServletPath() + pathinfo;

		ReportPublish ctp = reportDir.getPublishMap(key);
		if (ctp == null) {
			// find the root
			ReportPublish[] ctpList = reportDir.getPublishPaths();
			if (ctpList != null) {
				for (ReportPublish p : ctpList) {
					// Roots are tried in array order and the first prefix match wins, so a shorter
					// alias listed earlier shadows a longer one that starts the same way.
					if (pathinfo.startsWith(p.getAlias())) {
						ctp = p;
						break;
					}
				}
			}
		}
		if (ctp == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			response.getWriter().append("No valid path found!");
			return;
		}
		// Mapped entries are keyed by their whole alias; folders by the path under this servlet.
		Object c = ctp.openResource(ctp.isMapCapable() ? key : pathinfo);
		if (c == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			// A HEAD request gets only the 404 status, with no body text.
			if (send) {
				response.getWriter().append("Content not found or can not be read!");
			}
			return;
		}
		long fileSize = ctp.getLength(c);
		// The cap is 1024^3 = 1073741824 bytes, which is below Integer.MAX_VALUE. Any length that
		// passes therefore survives the int cast when the content length is set.
		if (fileSize > MAX_CONTENT_SIZE) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Content is too big");
			return;
		}

		String type = ctp.getMimeType(c);
		long lastmodify = ctp.getLastModified(c);
		long ifmodified = request.getDateHeader("If-Modified-Since");
		long ifunmodified = request.getDateHeader("If-Unmodified-Since");
		// HTTP dates hold whole seconds, so the time is cut to seconds. getDateHeader returns -1 when
		// the header is absent, so this matches only when the client holds a copy at least as new.
		if (ifmodified >= lastmodify / 1000 * 1000) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			// A 304 still gets the type, Last-Modified and length headers below, but no body.
			send = false;
		} else if (ifunmodified > 0 && ifunmodified < lastmodify / 1000 * 1000) {
			response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
			return;
		}
		response.setContentType(type);
		response.setDateHeader("Last-Modified", lastmodify);
		response.setContentLength((int) fileSize);
		if (send) {
			try (OutputStream out = response.getOutputStream()) {
				ctp.writeContent(c, out);
			}
		}
	}

	protected void doHead(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		getFile(request, response, false);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		getFile(request, response, true);
	}

	/**
	 * This is an instance field, not a static one, so each servlet instance holds its own copy of
	 * the 1 GiB limit.
	 */
	public final long MAX_CONTENT_SIZE = 1024 * 1024 * 1024;

}
