/*
 * Serves the report index page and holds the anti-XSRF cookie helpers, all sharing the key set in
 * init. doGet takes the ReportDirectory from the servlet context and redirects requests outside
 * this servlet's path to the dashboard or the index. Otherwise it calls printIndex, which checks
 * permission, resolves user roles over a short-lived JDBC connection and streams the index as XML.
 * init reads the XSRF key and the UTF-8 setting, then builds the shared directory through
 * initReportDirectory, which other servlets call too. generateXsrf sets a signed cookie, and
 * getCookieXsrf, extractXsrf and verifyXsrf read it back and check it with the same key.
 */
package vn.zenderix.JDBCReport.Servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.NamingException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValueLOB;
import vn.zenderix.DBTools.Writers.ESIWriterXML;
import vn.zenderix.DBTools.Writers.ESIWriterXMLDescriptor;
import vn.zenderix.JDBCReport.Navigation.BaseNavItem;
import vn.zenderix.JDBCReport.Navigation.ReportNav;
import vn.zenderix.JDBCReport.Navigation.ReportNavSubMenu;
import vn.zenderix.JDBCReport.ReportDirectory;
import vn.zenderix.JDBCReport.ReportException;
import vn.zenderix.JDBCReport.ReportFactory;

/**
 * Servlet implementation class ReportIndexServlet
 */
public class ReportIndexServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	
	// Logger object for log
	protected static final Logger logger = Logger.getLogger(ReportIndexServlet.class.getName());

	// Secret value for anti-XSRF
	private String xsrf_hmac_key = null;
	
	// Random seed, set at init
	protected long randomSeed = 0;

	// Mostly will configured by init parameter "enforce.utf8.encoding".
	protected boolean enforceUTF8Encoding = false;
	
	
	/**
	 * Writes the index document for reportDir. It returns early with an error page when the
	 * context holds no DataSource, when the permission check fails or when setupUserRoles rejects
	 * the user. Report, ESI or SQL failures while preparing give a 500 with the stack trace.
	 * Content type and encoding come from the descriptor and are set before the output stream is
	 * taken.
	 */
	protected void printIndex(HttpServletRequest request, HttpServletResponse response, ReportDirectory reportDir) throws IOException, ServletException
	{
		DataSource dataSource = (DataSource) request.getServletContext().getAttribute("vn.zenderix.JDBCReport.ReportDir.DBSrc");
		if (dataSource == null)
		{
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			ReportCommonWeb.printRawError(request, response, response.getOutputStream(), (Exception) request.getServletContext().getAttribute("EXCEPTION_OBJECT"), "No data source object, service is unavailable!");
			return;
		}
		
		// Only applied when the client sent no charset, so an explicit charset is never
		// overridden. It must come before the first parameter is read.
		if(enforceUTF8Encoding && (null == request.getCharacterEncoding())) {
			request.setCharacterEncoding("UTF-8");
		}
		
		// A missing parameter or any value other than "true" (case-insensitive) gives false. When
		// true, write errors also print the stack trace.
		final boolean debug = Boolean.parseBoolean(request.getParameter("debug")); 
		
		// Check the client prefs and perform authen
		if (!ReportCommonWeb.checkPermission1(request, response, reportDir, null))
		{
			ReportCommonWeb.printForbidenPage(request, response, reportDir, "index", "Access denied to index page!", debug, null);
			return;
		}
		
		ESIWriterXMLDescriptor desc = null;

		// Filled with system info, the user description and roles before the writer starts, then
		// read by writeSystemHeading.
		ESIVSet msession = new ESIVSet();
		try
		{
			reportDir.prepareSystemInfo(msession);
			
			// Description for user
			ReportCommonWeb.setupMSession(msession, request, reportDir, request.getParameter("group"), null, null);
			
			// The connection is used only for the role lookup. The finally block closes it, also
			// on the forbidden return, before any output is written.
			Connection jdbcConn = dataSource.getConnection();
			try
			{
				if (!ReportCommonWeb.setupUserRoles(jdbcConn, request, reportDir, msession))
				{
					ReportCommonWeb.printForbidenPage(request, response, reportDir, "index", "ERROR: access denied to index by SQLStmt!", debug, null);
					return;
				}
			}
			finally
			{
				if (jdbcConn != null)
					jdbcConn.close();
			}
			// The flag is true whenever a noXSLT parameter is present, even with an empty value.
			desc = reportDir.getIndexWriterDescriptor(request.getParameter("noXSLT") != null);
			response.setContentType(desc.getContentType());
			response.setCharacterEncoding(desc.getEncoding().toString());
		}
		catch (ReportException | ESIException | SQLException e)
		{
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			e.printStackTrace(response.getWriter());
			return;
		}
		
		ServletOutputStream output = response.getOutputStream();
		
		try (ESIWriterXML writer = (ESIWriterXML) desc.newWriter(output))
		{
			
			writer.beginDocument("index");
			
			// substring(1) drops the servlet path's leading '/', e.g. "/index" becomes "index".
			ReportCommonWeb.writeEnvVariable(writer, ReportCommonWeb.getURL(request, reportDir).toString(), request.getServletPath().substring(1));

			reportDir.writeSystemHeading(writer, msession);

			// There are three modes: a group parameter lists that group, a nav parameter lists
			// reports reachable from the matching navigation items, and otherwise the full index
			// is written. group wins when both are given.
			if (request.getParameter("group") != null)
				reportDir.writeReportIndex(request.getParameter("group"), writer);
			else if (request.getParameter("nav") != null)
			{
				String navName = request.getParameter("nav");
				ReportNav[] nav = reportDir.getReportNavigation();
				List<BaseNavItem> rootList = new LinkedList<>();
				// Every navigation tree is searched, so a name found in several trees adds several
				// roots.
				for (ReportNav n : nav)
				{
					BaseNavItem i = n.getNavItemByName(navName);
					if (i != null)
						rootList.add(i);
				}
				
				// If no tree has the name, neither a nav-list nor an index list is written, and
				// the document holds only the heading.
				if (!rootList.isEmpty())
				{
					List<String> list = new LinkedList<>();
					writer.beginValueSet("nav-list");
					
					for (BaseNavItem i : rootList)
					{
						// Report names from the root and from its direct ReportNavSubMenu children
						// go into one list, duplicates kept. Other child types are neither listed
						// nor written.
						list.addAll(reportDir.getReportByNavigation(i));
	
						writer.beginValueSet("nav");
						writer.writeValueSetAsAttribute("name", i.getName());
						writer.writeValueSetAsAttribute("title", i.getTitle());
					
						if (i.getChildren() != null)
							for (BaseNavItem c : i.getChildren())
							{
								if (c instanceof ReportNavSubMenu)
								{
									list.addAll(reportDir.getReportByNavigation(c));
									writer.beginValueSet("item");
									c.writeBase(writer, null);
									writer.endValueSet();
								}
							}
						writer.endValueSet();
					}
					
					writer.endValueSet();
					
					// The gathered names restrict the index to those reports.
					reportDir.writeReportIndex(null, writer, list.toArray(new String[list.size()]));
				}
			}
			else
				reportDir.writeReportIndex(null, writer);
	
			writer.endDocument();
		}
		catch (Exception e)
		{
			// Only the message is shown unless debug was requested. It goes into the same stream
			// after whatever was already written, and the status is not changed.
			output.println(e.getMessage());
			if (debug)
				e.printStackTrace(new PrintWriter(output, true));
		}
	}
		
	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		final ServletContext sc = request.getServletContext();
		if (sc == null)
		{
			response.getWriter().println("servlet Context is null");
			return;
		}
		
		// Set by initReportDirectory. When it is null, the error page shows EXCEPTION_OBJECT and
		// ERROR_MESSAGE if either is present.
		final ReportDirectory reportDir = (ReportDirectory) sc.getAttribute("vn.zenderix.JDBCReport.ReportDir.Obj");
		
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
		
		URL urlBase = ReportCommonWeb.getURL(request, reportDir);
		// The welcome file reaches this servlet by a forward, which keeps the requested URI aside.
		String path = (String) Optional.ofNullable(request.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI)).orElse(request.getRequestURI());
		// Example: with context "/app" and servlet path "/index", a forwarded request for "/app/"
		// does not start with "/app/index". It is redirected to the dashboard report if one is
		// set, else to the index URL.
		String listPath = request.getContextPath() + request.getServletPath();
		if ((path == null) || (!path.startsWith(listPath)))
		{
			String dashboard = reportDir.getDashboard();
			if (dashboard == null)
				response.sendRedirect(new StringBuilder().append(urlBase.toString()).append('/').append("index").toString());
			else
				response.sendRedirect(new StringBuilder().append(urlBase.toString()).append('/').append("report/").append(dashboard).toString());
		}
		else
		{
			printIndex(request, response, reportDir);
		}
	}

	/**
	 * @see Servlet#init(ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);

		// A system property takes precedence over the environment variable of the same name.
		xsrf_hmac_key = System.getProperty("XSRF_HMAC_KEY", System.getenv("XSRF_HMAC_KEY"));
		
		SecureRandom initRandom = new SecureRandom();
		if (xsrf_hmac_key == null)
		{
			// No configured key: use a per-instance random key
			byte[] keyBytes = new byte[32];
			// ISO-8859-1 maps each of the 32 bytes to one char, so getBytes(ISO_8859_1) in
			// verifyXsrf and generateXsrf returns the same bytes. A random key differs per
			// instance, so cookies signed by another instance or before a restart fail
			// verification.
			initRandom.nextBytes(keyBytes);
			xsrf_hmac_key = new String(keyBytes, StandardCharsets.ISO_8859_1);
		}
		
		randomSeed = initRandom.nextLong();
		
		// The servlet's own init parameter wins over the context parameter. A missing or empty
		// value leaves false, and any value other than "true" gives false.
		String param = config.getInitParameter("enforce.utf8.encoding");
		if(null == param) {
			param = config.getServletContext().getInitParameter("enforce.utf8.encoding");
		}
		if(null != param && !param.isEmpty()) {
			enforceUTF8Encoding = Boolean.parseBoolean(param);
		}
		
		initReportDirectory(config);
	}

	/**
	 * Builds the report directory and its REST instance once, for whichever servlet starts first
	 * (ReportStmtServlet calls it too).
	 */
	static void initReportDirectory(ServletConfig config) throws ServletException
	{
		// The listener stores the factory, and without it nothing can be built, so init fails.
		ReportFactory reportFact = (ReportFactory) config.getServletContext().getAttribute("vn.zenderix.JDBCReport.ReportDir.Factory");
		if (reportFact == null)
		{
			throw new ServletException("Something wrong with listener!");
		}
		ReportDirectory reportDir = (ReportDirectory) config.getServletContext().getAttribute("vn.zenderix.JDBCReport.ReportDir.Obj");
		if (reportDir == null)
		{
			// Locking on the shared factory and re-checking the attribute lets only the first
			// servlet to take the lock build the directory; later ones return.
			synchronized (reportFact)
			{
				// Another servlet may have built it while this one waited.
				if (config.getServletContext().getAttribute("vn.zenderix.JDBCReport.ReportDir.Obj") != null)
					return;
				try
				{
					reportDir = ReportCommonWeb.newDirectoryInstance(config.getServletContext(), reportFact);
					// The directory is published before the REST instance, so if loadRESTStmt
					// fails the directory attribute stays set.
					config.getServletContext().setAttribute("vn.zenderix.JDBCReport.ReportDir.Obj", reportDir);
					config.getServletContext().setAttribute("vn.zenderix.JDBCReport.RestInstance.Obj", reportFact.loadRESTStmt(reportDir));
				}
				catch (NamingException e)
				{
					throw new ServletException("Something wrong with your data source: " + e.getMessage());
				}
				catch (ReportException e)
				{
					throw new ServletException("Something wrong with your report structure: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Returns the first rpt_xtoken cookie whose untrimmed value is 16 to 256 chars long, trimmed,
	 * or null if there is none. A well-formed value is 121 chars: 40 hex for the 20-byte SHA-1
	 * signature, a '.', and 80 hex for 40 random bytes.
	 */
	String getCookieXsrf(HttpServletRequest request)
	{
		Cookie[] cookies = request.getCookies();
		if (cookies != null)
			for (Cookie c : cookies)
			{
				if (c.getName().equals("rpt_xtoken") && (c.getValue() != null) && (c.getValue().length() >= 16) && (c.getValue().length() <= 256))
					// hex signature '.' hex random
					return c.getValue().trim();
			}
		return null;
	}

	/**
	 * Returns the 40-hex-char signature part. It returns null when the input is null or when the
	 * first '.' is not at index 40.
	 */
	String extractXsrf(String cookieXsrf)
	{
		if (cookieXsrf == null)
			return null;
		int i = cookieXsrf.indexOf('.');
		if (i != 40)
			return null;

		return cookieXsrf.substring(0, i);
	}

	/**
	 * cookieXsrf must not be null. The signature is recomputed from the random part with the same
	 * key as generateXsrf and must match the cookie's signature part. It must then also equal
	 * xsrfToken, so the cookie and the token must carry the same valid signature.
	 */
	boolean verifyXsrf(String cookieXsrf, byte[] xsrfToken) throws NoSuchAlgorithmException, InvalidKeyException
	{
		int i = cookieXsrf.indexOf('.');
		if (i != 40)
			return false;

		byte[] random = ESIValueLOB.hexToBytes(cookieXsrf.substring(i + 1));
		byte[] cmpXsrf = ESIValueLOB.hexToBytes(cookieXsrf.substring(0, i));

		byte[] xsrfSignature = null;
		if (xsrf_hmac_key != null)
		{
			SecretKeySpec signingKey = new SecretKeySpec(xsrf_hmac_key.getBytes(StandardCharsets.ISO_8859_1), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			xsrfSignature = mac.doFinal(random);
		}
		else
		{
			MessageDigest md = MessageDigest.getInstance("SHA1");
			xsrfSignature = md.digest(random);
		}

		if (!Arrays.equals(xsrfSignature, cmpXsrf))
			return false;

		return Arrays.equals(xsrfToken, cmpXsrf);
	}

	/**
	 * Signs 40 fresh random bytes with HMAC-SHA1 and stores hex signature '.' hex random (40 + 1 +
	 * 80 = 121 chars) as the cookie. It returns the raw 20-byte signature, which verifyXsrf later
	 * expects as xsrfToken.
	 */
	byte[] generateXsrf(HttpServletRequest request, HttpServletResponse response) throws NoSuchAlgorithmException, InvalidKeyException
	{
		SecureRandom rand = new SecureRandom();
		
		byte[] random = new byte[40];
		rand.nextBytes(random);

		byte[] xsrfSignature = null;
		if (xsrf_hmac_key != null)
		{
			SecretKeySpec signingKey = new SecretKeySpec(xsrf_hmac_key.getBytes(StandardCharsets.ISO_8859_1), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			xsrfSignature = mac.doFinal(random);
		}
		else
		{
			MessageDigest md = MessageDigest.getInstance("SHA1");
			xsrfSignature = md.digest(random);
		}
		
		Cookie cookie = new Cookie("rpt_xtoken", ESIValueLOB.bytesToHex(xsrfSignature) + '.' + ESIValueLOB.bytesToHex(random));
		cookie.setHttpOnly(true);
		// The cookie is scoped to the context path and marked Secure only when this request came
		// over HTTPS.
		cookie.setPath(request.getContextPath());
		cookie.setSecure(request.isSecure());
		
		response.addCookie(cookie);
		return xsrfSignature;
	}
}
