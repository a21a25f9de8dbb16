/*
 * Extends the index servlet with a fixed thread pool that is created in init and torn down in
 * destroy. destroy first waits for running tasks, then forces the pool to stop. doGet needs a
 * ReportDirectory in the servlet context and a passing permission check. When both hold, it writes
 * a short "Served at" line with the context path.
 */
package vn.zenderix.JDBCReport.Servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vn.zenderix.JDBCReport.ReportDirectory;

/**
 * Servlet implementation class ReportResultServlet
 */
public class ReportResultServlet extends ReportIndexServlet {
	private static final long serialVersionUID = 1L;

	protected ExecutorService asyncExec = null;
	private int asyncPool = 50;
	private long asyncShutdownWaitTime = 25;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// With the default of 50 the pool is always made. A value of zero or less leaves asyncExec
		// null, and destroy then skips the shutdown.
		if (asyncPool > 0) {
			logger.log(Level.INFO, "JDBCReport create an async " + asyncPool + "-threads pool");
			asyncExec = Executors.newFixedThreadPool(asyncPool);
		}
	}

	@Override
	public void destroy() {
		if (asyncExec != null) {
			asyncExec.shutdown();
			try {
				// Waits up to 25 seconds for tasks to finish. shutdownNow then interrupts running
				// tasks and returns the queued ones that never started, and the logged count is
				// the size of that list.
				if (!asyncExec.awaitTermination(asyncShutdownWaitTime, TimeUnit.SECONDS)) {
					List<Runnable> l = asyncExec.shutdownNow();
					logger.log(Level.WARNING, "JDBCReport async force shutdown " + l.size() + " threads");
					if (!asyncExec.awaitTermination(5, TimeUnit.SECONDS)) {
						logger.log(Level.WARNING, "Some threads still running...");
					}
				} else {
					logger.log(Level.INFO, "JDBCReport gracefully shutdown threads pool.");
				}
			} catch (InterruptedException ie) {
				asyncExec.shutdownNow();
			}
		}
		// The parent's destroy runs only after the pool has been stopped or abandoned.
		super.destroy();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		ServletContext sc = request.getServletContext();
		ReportDirectory reportDir = (ReportDirectory) sc.getAttribute("vn.zenderix.JDBCReport.ReportDir.Obj");
		if (reportDir == null) {
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			response.getWriter().append("ERROR: No reportDir object!");
			return;
		}

		// When the check fails, ReportCommonWeb renders the forbidden page and nothing else is
		// written here.
		if (!ReportCommonWeb.checkPermission1(request, response, reportDir, null)) {
			ReportCommonWeb.printForbidenPage(request, response, reportDir, "dashboard",
					"ERROR: access denied to the result!", false, null);
			return;
		}

		PrintWriter out = response.getWriter();
		out.append("Served at: ").append(request.getContextPath());
	}

	/**
	 * The logger is named after ReportServlet and is static, so every instance and subclass shares
	 * it.
	 */
	protected static final Logger logger = Logger.getLogger(ReportServlet.class.getName());
}
