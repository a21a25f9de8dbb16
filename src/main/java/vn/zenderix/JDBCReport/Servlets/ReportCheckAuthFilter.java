package vn.zenderix.JDBCReport.Servlets;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * With internal login, sends a request that has no logged-in user to the login page of the
 * context; a request with a user passes on.
 */
public class ReportCheckAuthFilter implements Filter {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		final HttpServletRequest req = (HttpServletRequest) request;
		if (req.getRemoteUser() == null) {
			((HttpServletResponse) response).sendRedirect(req.getContextPath() + "/" + ReportCommonWeb.URL_LOGIN);
		} else {
			chain.doFilter(request, response);
		}
	}
}
