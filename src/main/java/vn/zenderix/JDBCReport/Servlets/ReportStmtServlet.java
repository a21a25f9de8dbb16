/*
 * Sets up the report-statement REST servlet once in init. It needs a data source, then reads the
 * tracing flag and the default input charset from system properties, servlet init parameters and
 * context init parameters. Last, it prepares the report directory and takes an optional REST
 * instance from the servlet context.
 */
package vn.zenderix.JDBCReport.Servlets;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import vn.zenderix.DBTools.RestApi.RESTInstance;
import vn.zenderix.DBTools.RestApi.RESTServlet;

public class ReportStmtServlet extends RESTServlet {
	private static final long serialVersionUID = 1L;
	protected static final Logger logger= Logger.getLogger(ReportStmtServlet.class.getName());

	@Override
	public void init(ServletConfig config) throws ServletException {
		ServletContext sc= config.getServletContext();

		dataSource= ReportCommonWeb.servletInitDB(sc, logger);
		if(dataSource== null)
			throw new ServletException("No data source.");

		String envTraceAllow= System.getProperty("REST_TRACE_ALLOW");
		// Tracing is looked up in this order: the rest.trace.allow system property, the servlet
		// init parameter, the context init parameter, and last the REST_TRACE_ALLOW system
		// property read above.
		String param= System.getProperty("rest.trace.allow", config.getInitParameter("rest.trace.allow"));
		if(param== null)
			param= sc.getInitParameter("rest.trace.allow");
		if(param== null)
			param= envTraceAllow;
		// An unset or empty value leaves traceAllow as it was. Any text other than "true"
		// (case-insensitive) turns tracing off.
		if(param!= null && !param.isEmpty())
			traceAllow= Boolean.parseBoolean(param);
		if(traceAllow)
			sc.log("REST Tracing allowed for query with ?trace=true");

		param= System.getProperty("rest.default.encoding", config.getInitParameter("rest.default.encoding"));
		if(param== null)
			param= sc.getInitParameter("rest.default.encoding");
		// Charset.forName throws on an unknown or malformed name, so a bad value makes init fail.
		if(param!= null && !param.isEmpty())
			defaultEncoding= Charset.forName(param);

		// UTF-8 is forced only when no explicit charset was found and enforce.utf8.encoding parses
		// as true.
		if(defaultEncoding== null) {
			param= config.getInitParameter("enforce.utf8.encoding");
			if(param==null)
				param= config.getServletContext().getInitParameter("enforce.utf8.encoding");
			if(param!= null && Boolean.parseBoolean(param))
				defaultEncoding= StandardCharsets.UTF_8;
		}

		if(defaultEncoding!= null) {
			sc.log("REST default input charset is "+defaultEncoding.name());
		}

		dontSetReadOnly= true;
		ReportIndexServlet.initReportDirectory(config);
		restInstance= (RESTInstance) config.getServletContext().getAttribute("vn.zenderix.JDBCReport.RestInstance.Obj");
		// A missing instance does not stop init: the servlet runs without it and only logs the
		// fact.
		if(restInstance==null){
			logger.info("RESTInstance is not enable in this ReportStmtServlet");
		}
	}
}
