package vn.zenderix.DBTools.RestApi;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import vn.zenderix.DBTools.ESIException;

/**
 * Serves the entities of a RESTInstance: /&lt;entity DN&gt;[/&lt;id&gt;] with the HTTP method
 * picks the action. A subclass sets the protected fields (this class has no init code of its own);
 * with restInstance null every request answers 404.
 */
public class RESTServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(RESTServlet.class.getName());

	protected DataSource dataSource;
	/** When true, ?trace=true adds the statement trace to the answer. */
	protected boolean traceAllow = false;
	/** Charset of a request that declares none; null leaves the container's default. */
	protected Charset defaultEncoding = null;
	/** When true, the connection of a read-only action is not set read-only. */
	protected boolean dontSetReadOnly = false;
	protected RESTInstance restInstance;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp);
	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp);
	}

	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp);
	}

	private void process(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		RESTInstance instance = restInstance;
		if (instance == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "REST is not enabled");
			return;
		}
		// Path "orders" or "orders/5": the whole path is an entity, or all but the last segment is
		// and that segment is the id.
		String path = (instance.isResolveServletPath() ? req.getServletPath() : "") + (req.getPathInfo() == null ? "" : req.getPathInfo());
		path = path.replaceAll("^/+|/+$", "");
		String id = null;
		RESTEntity entity = instance.getEntity(path);
		int slash = path.lastIndexOf('/');
		if (entity == null && slash > 0) {
			entity = instance.getEntity(path.substring(0, slash));
			id = path.substring(slash + 1);
		}
		// HEAD answers as GET (HttpServlet drops the body).
		RESTAction action = entity == null ? null : entity.getAction("HEAD".equals(req.getMethod()) ? "GET" : req.getMethod());
		if (action == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No such REST action");
			return;
		}
		if ((action.getRoles() != null && action.getRoles().length > 0 && !inAnyRole(req, action.getRoles()))
				|| (action.isUpdate() && !inAnyRole(req, instance.getUpdateRoles()))) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		List<String> userRoles = new ArrayList<>();
		for (String r : instance.getRoles())
			if (req.isUserInRole(r)) userRoles.add(r);
		if (defaultEncoding != null && req.getCharacterEncoding() == null)
			req.setCharacterEncoding(defaultEncoding.name());
		boolean trace = traceAllow && "true".equalsIgnoreCase(req.getParameter("trace"));

		RESTExec exec;
		try {
			exec = action.newRESTExec(instance, entity, new RESTWriterHelper(instance));
		} catch (ESIException e) {
			error(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, path);
			return;
		}
		try {
			exec.readInput(req, id);
		} catch (ESIException e) {
			error(resp, HttpServletResponse.SC_BAD_REQUEST, e, path);
			return;
		}
		try (Connection conn = dataSource.getConnection()) {
			boolean readOnly = !action.isUpdate() && !dontSetReadOnly;
			if (readOnly) conn.setReadOnly(true);
			if (action.isUpdate()) conn.setAutoCommit(false);
			try {
				if (!exec.doAuthorization(conn, req.getAuthType(), req.getRemoteUser(), userRoles.toArray(new String[userRoles.size()]))) {
					resp.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				exec.execute(conn, req, resp, trace);
				if (action.isUpdate()) conn.commit();
			} catch (RESTException | ESIException | SQLException | IOException | RuntimeException e) {
				if (action.isUpdate()) conn.rollback();
				throw e;
			} finally {
				if (action.isUpdate()) conn.setAutoCommit(true);
				if (readOnly) conn.setReadOnly(false);
			}
		} catch (ESIException e) {
			// A bad input value (a parse error, a missing required parameter) is the client's error;
			// an error of the database is not.
			error(resp, e.getCause() instanceof SQLException ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : HttpServletResponse.SC_BAD_REQUEST, e, path);
		} catch (RESTException | SQLException e) {
			error(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, path);
		}
	}

	private static boolean inAnyRole(HttpServletRequest req, String[] roles) {
		for (String r : roles)
			if (req.isUserInRole(r)) return true;
		return false;
	}

	private static void error(HttpServletResponse resp, int status, Exception e, String path) throws IOException {
		logger.log(status >= 500 ? Level.WARNING : Level.FINE, "REST /" + path + ": " + e.getMessage(), e);
		if (!resp.isCommitted()) {
			resp.reset();
			// Only a client error tells its message; a server error is in the log.
			if (status < 500) resp.sendError(status, e.getMessage());
			else resp.sendError(status);
		}
	}
}
