/*
 * Prepares the servlet context at startup for the report servlets. contextInitialized stores the
 * data source JNDI name and loads the report factory, from the "reportDir.file" init parameter or
 * else from a JNDI entry. It stores the factory under the attribute that initReportDirectory
 * requires, then passes the context and factory to registerServler. contextDestroyed removes the
 * factory and directory attributes.
 */
package vn.zenderix.JDBCReport.Servlets;

import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import vn.zenderix.JDBCReport.ReportDirectory;
import vn.zenderix.JDBCReport.ReportFactory;

/**
 * Application Lifecycle Listener implementation class ReportListener
 */
public class ReportListener implements ServletContextListener
{
		
	// Logger object for log
	protected static final Logger logger = Logger.getLogger(ReportListener.class.getName());
    /**
     * @see ServletContextListener#contextDestroyed(ServletContextEvent)
     */
    public void contextDestroyed(ServletContextEvent sce)
    {
		ServletContext sc = sce.getServletContext();
		
		// Remove report factory object
		ReportFactory reportFact = (ReportFactory) sc.getAttribute("vn.zenderix.JDBCReport.ReportDir.Factory");
		if (reportFact != null)
			sc.removeAttribute("vn.zenderix.JDBCReport.ReportDir.Factory");

		// Remove Report directory object
		ReportDirectory reportDir = (ReportDirectory) sc.getAttribute("vn.zenderix.JDBCReport.ReportDir.Obj");
		if (reportDir != null)
			sc.removeAttribute("vn.zenderix.JDBCReport.ReportDir.Obj");
    }

	/**
     * @see ServletContextListener#contextInitialized(ServletContextEvent)
     * 
     * Sets the data source name and loads the report definition named by
     * the init parameter or by JNDI.
     */
    public void contextInitialized(ServletContextEvent sce)
    {
		ServletContext ctx = sce.getServletContext();
		// Check whether there is datasource JNDI name in web.xml
		String dbResourceName = ctx.getInitParameter("database.resource");
		// An empty "database.resource" counts as unset, so the default name is stored.
		if (dbResourceName != null && (!dbResourceName.isEmpty()))
		{
			logger.config("Got dataSource name " + dbResourceName + "\n");
			ctx.setAttribute("vn.zenderix.JDBCReport.ReportDir.DBSrcName", dbResourceName);
		}
		else
		{
			logger.config("Using default dataSource name \"java:comp/DefaultDataSource\"");
			ctx.setAttribute("vn.zenderix.JDBCReport.ReportDir.DBSrcName", "java:comp/DefaultDataSource");
		}
		
		ReportFactory reportFact = null;
		// The init parameter wins, and JNDI is consulted only when it is absent. An empty value is
		// still passed to loading.
		String reportDirStr = ctx.getInitParameter("reportDir.file");
		
		if (reportDirStr != null)
		{
			reportFact = ReportCommonWeb.loadContextReportDir(ctx, reportDirStr, logger);
		}
		else
		{
			try
			{
				InitialContext ic = new InitialContext();
				reportDirStr = (String) ic.lookup("java:comp/env/esi/report/definition");
				reportFact = ReportCommonWeb.loadContextReportDir(ctx, reportDirStr, logger);
			}
			catch (NamingException e)
			{
				// A failed JNDI lookup is only logged. The factory stays null and is not stored,
				// so initReportDirectory later throws in each servlet's init.
				logger.severe(e.toString());
			}
		}
		
		if (reportFact != null)
			ctx.setAttribute("vn.zenderix.JDBCReport.ReportDir.Factory", reportFact);

		// Called even when no factory was loaded, in which case it receives null.
		ReportCommonWeb.registerServler(ctx, reportFact, logger);
    }
	
}
