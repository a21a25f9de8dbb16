/*
 * Serves report pages and report results over HTTP. doGet and doPost split the path info into
 * names and pass them to processRequest, with POST marking the request as an update.
 * processRequest reads the report directory and data source from servlet context attributes,
 * parses the control parameters, checks the XSRF token and both permission stages, fills a session
 * value set and filters the form parameters. It then opens one JDBC connection, in which it may
 * run an update and answer with a 303 redirect. Otherwise it renders the whole report through
 * reportProcess or one named result view through resultProcess, and errors at each stage end the
 * request with a status and an error page.
 */
package vn.zenderix.JDBCReport.Servlets;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.owasp.encoder.Encode;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueLOB;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;
import vn.zenderix.DBTools.Writers.ESIWriterXML;
import vn.zenderix.DBTools.Writers.ESIWriterXMLDescriptor;
import vn.zenderix.JDBCReport.ReportBase;
import vn.zenderix.JDBCReport.ReportDirectory;
import vn.zenderix.JDBCReport.ReportException;
import vn.zenderix.JDBCReport.Result;
import vn.zenderix.JDBCReport.ResultView;

/**
 * Calls getCookieXsrf, verifyXsrf, generateXsrf and extractXsrf and reads enforceUTF8Encoding,
 * none of which is declared in this class.
 */
public class ReportServlet extends ReportIndexServlet
{
  private static final long serialVersionUID = -644333858119460235L;
  protected static final Logger logger = Logger.getLogger(ReportServlet.class.getName());

  /**
   * names[0] is the report, the optional names[1] is a sub path ("result" or "datalist") and
   * names[2] is a result file name. isUpdate is true only for POST; it enables runUpdate and
   * requires a verified XSRF token. The steps must stay in this order: the charset is set before
   * any parameter is read, the report is resolved before the permission checks, and the session is
   * built before parameters are parsed into it.
   */
  protected void processRequest(final HttpServletRequest request, final HttpServletResponse response, final boolean isUpdate,
      final String...names) throws IOException, ServletException
  {
    final ServletContext sc = request.getServletContext();
    if (sc == null)
    {
      response.getWriter().println("servlet Context is null");
      return;
    }
    // The directory and the data source are looked up under these context keys. If either is
    // missing, the request ends with 503 and with whatever exception is stored under
    // EXCEPTION_OBJECT, which may be null.
    ReportDirectory reportDir = (ReportDirectory) sc.getAttribute("vn.zenderix.JDBCReport.ReportDir.Obj"); //$NON-NLS-1$
    if (reportDir == null)
    {
      response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      ReportCommonWeb.printRawError(request, response, response.getOutputStream(), (Exception) sc.getAttribute("EXCEPTION_OBJECT"), //$NON-NLS-1$
          "No reportDir object, service is unavailable!"); //$NON-NLS-1$
      return;
    }

    final DataSource dataSource = (DataSource) sc.getAttribute("vn.zenderix.JDBCReport.ReportDir.DBSrc"); //$NON-NLS-1$
    if (dataSource == null)
    {
      response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      ReportCommonWeb.printRawError(request, response, response.getOutputStream(), (Exception) sc.getAttribute("EXCEPTION_OBJECT"), //$NON-NLS-1$
          "No data source object, service is unavailable!"); //$NON-NLS-1$
      return;
    }

    // get environment details
    final URL urlBase = ReportCommonWeb.getURL(request, reportDir);

    // parse URL
    if (names.length == 0 || names[0].isEmpty() || names[0].length() > 128)
    {
      // A missing or empty report name, or one longer than 128 characters, sends the client back
      // to the directory's base URL instead of showing an error.
      response.sendRedirect(urlBase.toString());
      return;
    }
    boolean debug = false;
    boolean rawdata = false;
    int offset = 0;

    // The encoding applies only when it is set before the first parameter is read.
    if (enforceUTF8Encoding && null == request.getCharacterEncoding())
      request.setCharacterEncoding("UTF-8");

    // Boolean.parseBoolean is true only for "true" in any letter case, so debug=1 or debug=yes
    // leave debug off.
    if (request.getParameter("debug") != null) //$NON-NLS-1$
      debug = Boolean.parseBoolean(request.getParameter("debug")); //$NON-NLS-1$

    // rawdata takes precedence when present. Otherwise the mere presence of noXSLT, with any
    // value, forces raw output; for example, ?noXSLT=false still makes rawdata true.
    if (request.getParameter("rawdata") != null) //$NON-NLS-1$
      rawdata = Boolean.parseBoolean(request.getParameter("rawdata")); //$NON-NLS-1$
    else if (request.getParameter("noXSLT") != null) //$NON-NLS-1$
      rawdata = true;

    // Negative offsets are clamped to 0, and an unparsable offset leaves the value at 0. For
    // example, offset=-5 becomes 0 and offset=abc stays 0; the stack trace is printed only in
    // debug mode.
    if (request.getParameter("offset") != null) //$NON-NLS-1$
    {
      try
      {
        offset = Integer.parseInt(request.getParameter("offset")); //$NON-NLS-1$
        if (offset < 0)
          offset = 0;
      }
      catch (final NumberFormatException e)
      {
        if (debug)
          e.printStackTrace();
      }
    }

    // check XSRF-TOKEN
    byte[] xsrfToken = null;
    // The token arrives hex encoded and is converted to bytes so it can be compared with the
    // cookie.
    if (request.getParameter("xsrf-token") != null) //$NON-NLS-1$
      xsrfToken = ESIValueLOB.hexToBytes(request.getParameter("xsrf-token")); //$NON-NLS-1$

    // verify XSRF preCondition
    final String cookieXsrf = getCookieXsrf(request);
    // fails when cookie exists but xsrf token is null
    boolean xsrfVerfied = false;
    // xsrfVerfied becomes true only when both the cookie and the token parameter are present and
    // verifyXsrf accepts them. Any other combination leaves it false, which later blocks updates
    // but not plain reads.
    if (cookieXsrf != null && xsrfToken != null)
      try
      {
        xsrfVerfied = verifyXsrf(cookieXsrf, xsrfToken);
      }
      catch (NoSuchAlgorithmException | InvalidKeyException e)
      {
        ReportCommonWeb.printRawError(request, response, response.getOutputStream(), e, "ERROR: in verifyXsrf!"); //$NON-NLS-1$
        return;
      }

    // get rid of malicious character
    final String rptName = ReportCommonWeb.SAFE_PATH_STRING.matcher(names[0].trim()).replaceAll("_"); //$NON-NLS-1$
    // Before the lookup, each match of SAFE_PATH_STRING is replaced with an underscore, so the
    // error message below shows the replaced name rather than the raw path.
    final ReportBase report = reportDir.getReport(rptName);
    if (report == null)
    {
      // Report is not defined
      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      ReportCommonWeb.printRawError(request, response, response.getOutputStream(), null, "ERROR: report '" + rptName //$NON-NLS-1$
          + "' is not defined!"); //$NON-NLS-1$
      return;
    }
    // check request sub path
    String result = null; // result name
    String fileExt = null;

    String subPath;
    if (names.length > 1)
      subPath = ReportCommonWeb.SAFE_PATH_STRING.matcher(names[1].trim()).replaceAll("_"); //$NON-NLS-1$
    else
      subPath = null;

    if (subPath != null)
      switch (subPath)
      {
        case "result": //$NON-NLS-1$
          if (names.length > 2)
          {
            final String rn = ReportCommonWeb.SAFE_PATH_STRING.matcher(names[2].trim()).replaceAll("_"); //$NON-NLS-1$

            // The last dot separates the extension. "top.csv" gives result "top" and fileExt
            // ".csv", and "a.b.csv" gives "a.b" and ".csv". In ".csv" the dot is at index 0, so
            // the whole string stays the result name and there is no extension.
            final int dot = rn.lastIndexOf('.');
            if (dot > 0)
            {
              fileExt = rn.substring(dot);
              result = rn.substring(0, dot);
            }
            else
              result = rn;

            // Without an extension the result must have an html view; with an extension, the
            // result must define that extension.
            if ((fileExt == null && !report.checkResult(result, ".html")) || (fileExt != null && !report.checkResult(result, fileExt)))
            {
              response.setStatus(HttpServletResponse.SC_NOT_FOUND);
              ReportCommonWeb.printRawError(request, response, response.getOutputStream(), null, "ERROR: result '" + rptName //$NON-NLS-1$
                  + '/' + result + "' is not defined or 'html' view not defined" //$NON-NLS-1$
                  + (fileExt != null ? ", or file extension export '" + fileExt + "' is not defined" : "")); //$NON-NLS-1$ //$NON-NLS-1$ //$NON-NLS-2$
              return;
            }
            break;
          }
          // result list
          response.setStatus(HttpServletResponse.SC_NOT_FOUND);
          // A result path that has no result name after it is answered with 404.
          ReportCommonWeb.printRawError(request, response, response.getOutputStream(), null, "Data list not implemented yet.");
          return;
        case "datalist": // data list
          response.setStatus(HttpServletResponse.SC_NOT_FOUND);
          ReportCommonWeb.printRawError(request, response, response.getOutputStream(), null, "Data list not implemented yet.");
          return;
        // Any other sub path, such as a misspelt one, is refused with 403.
        default:
          response.setStatus(HttpServletResponse.SC_FORBIDDEN);
          ReportCommonWeb.printRawError(request, response, response.getOutputStream(), null, "ERROR: report/data '" + rptName + '/'
              + subPath + "' need a full path!");
          return;
      }

    // secuity check for request (report) only
    List<ESIVSet> dbgList = null;
    // In debug mode dbgList collects each session value set. It is passed to every report and
    // writer call below, so they can add their own sets.
    if (debug)
      dbgList = new LinkedList<>();

    // This first permission stage runs before any connection is opened. checkPermission2 checks
    // again later, once the database session and user roles are set up.
    if (!ReportCommonWeb.checkPermission1(request, response, reportDir, report))
    {
      ReportCommonWeb.printForbidenPage(request, response, reportDir, (report != null ? report.getName() : "nothing"), "Access denied.", debug,
          null);
      return;
    }

    // report process here
    final String formName = request.getParameter("form-name"); //$NON-NLS-1$

    // msession holds the per-request values. System info goes in first, then the request details
    // from setupMSession, then offset, form-name and xsrf-token.
    final ESIVSet msession = new ESIVSet();

    try
    {
      if (dbgList != null)
        dbgList.add(msession);
      // set defaults
      reportDir.prepareSystemInfo(msession);
      ReportCommonWeb.setupMSession(msession, request, reportDir, report.getGroup(), report.getName(), result);
      msession.putValue("offset", ESIValue.buildValue("int", offset)); //$NON-NLS-1$ //$NON-NLS-2$
      if (formName != null)
        msession.putValue("form-name", formName); //$NON-NLS-1$

      // generate xsrf header value if there are no xsrf preCondition
      if (cookieXsrf == null)
        msession.putValue("xsrf-token", ESIValueLOB.bytesToHex(generateXsrf(request, response))); //$NON-NLS-1$
      else
        msession.putValue("xsrf-token", extractXsrf(cookieXsrf)); //$NON-NLS-1$
    }
    catch (ESIException e)
    {
      ReportCommonWeb.printRawError(request, response, response.getOutputStream(), e, "Failed while seting up request session.");
      return;
    }
    catch (NoSuchAlgorithmException | InvalidKeyException e)  // from generateXsrf
    {
      ReportCommonWeb.printRawError(request, response, response.getOutputStream(), e, "Failed in generateXsrf.");
      return;
    }
    // Only updates require a verified token. This check runs after the session is built, so a
    // fresh token has already been generated when no cookie came.
    if (!xsrfVerfied && isUpdate)
    {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      ReportCommonWeb.printRawError(request, response, response.getOutputStream(), null, "XSRF check failed");
      return;
    }

    // extract and prepare the request's parameter
    final Map<String, String[]> paramMap = new HashMap<>(10);
    final Enumeration<String> enParams = request.getParameterNames();
    final boolean isISO8859_1;
    request.getContentType();
    final String encoding = request.getCharacterEncoding();
    // Values are re-decoded when the encoding is unset or is ISO-8859-1: each value is turned back
    // into its bytes and decoded as UTF-8. For example, "é" sent as the bytes C3 A9 reads as "Ã©"
    // under ISO-8859-1; getBytes restores C3 A9, and UTF-8 decoding gives "é" again.
    isISO8859_1 = encoding == null || encoding.contains(StandardCharsets.ISO_8859_1.displayName());

    final Map<String, String> form_states = new HashMap<>(5);

    while (enParams.hasMoreElements())
    {
      final String param = enParams.nextElement();
      // The control parameters read above are skipped here, so they never reach report parsing.
      switch (param)
      {
        case "form-name": //$NON-NLS-1$
        case "debug": //$NON-NLS-1$
        case "noXSLT": //$NON-NLS-1$
        case "rawdata": //$NON-NLS-1$
        case "offset": //$NON-NLS-1$
        case "embed": //$NON-NLS-1$
        case "printout": //$NON-NLS-1$
        case "xsrf-token": //$NON-NLS-1$
          break;
        default:
          final String[] v = request.getParameterValues(param);
          if (v != null && isISO8859_1)
          {
            for (int i = 0; i < v.length; i++)
            {
              if (v[i] != null)
              {
                final byte[] bytes = v[i].getBytes(StandardCharsets.ISO_8859_1);
                v[i] = new String(bytes, StandardCharsets.UTF_8);
              }
            }
          }
          // check docparam parts
          if (param.startsWith("form-save-")) //$NON-NLS-1$
          {
            // save prev form state (filter by form), value must contain query string e.
            if (v.length == 1)
              form_states.put(param.substring("form-save-".length()), v[0]); //$NON-NLS-1$
          }
          else
          {
            // A form-save-<form> value is kept above as the saved query string of another form,
            // keyed by the name after the prefix, and only when it has a single value. Any other
            // parameter is kept only if the report reserves the name or the current form declares
            // it; everything else is dropped.
            if (report.isReserveParam(param))
            {
              paramMap.put(param, v);
            }
            else if (report.isParamExists(formName, param))
              paramMap.put(param, v);
          }
      }
    }

    // Reserved parameters are parsed into msession first, then the form inputs into params. The
    // update below runs only when errorList comes back null.
    final ESIVSet params = new ESIVSet();
    List<ESIException> errorList;
    try
    {
      // pre parse reserve param & input data
      report.parseReserveParam(msession, paramMap);
      errorList = report.parseInputData(params, formName, paramMap);
    }
    catch (ReportException e)
    {
      ReportCommonWeb.printRawError(request, response, response.getOutputStream(), e, "Failed while parsing data.");
      return;
    }

    // main actions
    try (Connection jdbcConn = dataSource.getConnection())
    {
      // try-with-resources closes the connection on every path, including the redirect return.
      // Session init and role setup must run before checkPermission2, which receives the same
      // msession.
      reportDir.initSession(jdbcConn, msession, dbgList);
      ReportCommonWeb.setupUserRoles(jdbcConn, request, reportDir, msession);
      // do second permission check: already in session context
      if (ReportCommonWeb.checkPermission2(jdbcConn, request, reportDir, report, msession))
      {
        report.prepareReport(jdbcConn, msession, dbgList);
        // do update if need
        final List<String> messages = new ArrayList<>();
        if (isUpdate && errorList == null)
        {
          try // Validate or Run Update action
          {
            final long startTs = System.currentTimeMillis();
            // runUpdate may add to messages. A non-empty result leads to a redirect, while a null
            // or empty result falls through to rendering with those messages.
            final ESIVSet updateResult = report.runUpdate(jdbcConn, msession, formName, params, messages, dbgList);
            if (updateResult != null && !updateResult.isEmpty())
            {
              // do redirect to target form or raise error ?
                final String qstr = report.getQueryString(report.getUpdatedThenForm() != null ? report.getUpdatedThenForm() : formName, encoding,
                    updateResult, updateResult.getNames());
                final long stopTs = System.currentTimeMillis();
                // The query string targets the report's updated-then form when one is set,
                // otherwise the submitting form. Saved states of all other forms are appended,
                // skipping those two, followed by execution-runTime in milliseconds; an update
                // taking 42 ms adds "&execution-runTime=42".
                if (qstr != null)
                {
                  // Build query string with updated data + form state (if need)
                  final StringBuilder qstr_sb = new StringBuilder(qstr);
                  for (final Map.Entry<String, String> fs : form_states.entrySet())
                  {
                    if (!fs.getKey().equals(report.getUpdatedThenForm()) && !fs.getKey().equals(formName))
                      qstr_sb.append('&').append("form-save-").append(fs.getKey()).append('=') //$NON-NLS-1$
                          .append(URLEncoder.encode(fs.getValue(), StandardCharsets.UTF_8.displayName()));
                  }
                  qstr_sb.append("&execution-runTime=").append(String.valueOf(stopTs - startTs)); //$NON-NLS-1$
                  // do http redirect
                  response.setStatus(HttpServletResponse.SC_SEE_OTHER);
                  // The 303 Location puts the replaced report name under the current servlet path,
                  // so the browser follows it with a GET that renders the target form.
                  final String path = request.getContextPath() + request.getServletPath() + '/' + rptName;
                  response.setHeader("Location", path + "?" + qstr_sb.toString()); //$NON-NLS-1$ //$NON-NLS-2$
                  // end of redirect
                  return;
                }
            }
          }
          catch (final ESIException updateError)
          {
            // An update failure replaces the error list with this single error, so the page shows
            // it as a warning instead of the result.
            errorList = new LinkedList<>();
            errorList.add(updateError);
          }
        }
        // we make redirect, so no post method here
        // process result if need
        if (result == null)
        {
          // Without a result name, the full report page is written.
          reportProcess(jdbcConn, request, response, reportDir, report, formName, form_states, msession, paramMap, params, errorList, offset,
              messages, dbgList, rawdata);
        }
        else
        {
          if (errorList != null && errorList.size() > 0)
          {
            // Only the first parse error is shown, and the output stream argument is null here.
            ReportCommonWeb.printRawError(request, response, null, errorList.get(0), "Result parameter parsing failed.");
          }
          else
            resultProcess(jdbcConn, request, response, reportDir, report, result, fileExt, formName, msession, params, offset, dbgList, rawdata);
        }
      }
      else
      {
        // When the second check denies access, a report request gets the forbidden page and a
        // result request gets a plain 403 text.
        if (result == null)
          ReportCommonWeb.printForbidenPage(request, response, reportDir, report.getName(), "ERROR: access denied by SQLStmt check!", debug,
              null);
        else
        {
          response.setStatus(HttpServletResponse.SC_FORBIDDEN);
          response.getWriter().println("Result is forbided");
        }
      }
    }
    catch (final SQLException e)
    {
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      ReportCommonWeb.printRawError(request, response, null, e, "SQL Error");
    }
    catch (final ESIException | ReportException e)
    {
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      // A wrapped ESIException is reported as the cause, but it keeps the outer exception's
      // message.
      if (e.getCause() instanceof ESIException)
        ReportCommonWeb.printRawError(request, response, null, (Exception) e.getCause(), e.getMessage());
      else
        ReportCommonWeb.printRawError(request, response, null, e, e.getMessage());
    }
  }

  /**
   * Writes the full report page as one XML document. It contains, in order: environment, system
   * heading, inputs, saved form states, report heading, then warnings, validation messages or the
   * result, and finally the footer. noXSLT receives the rawdata flag from processRequest.
   */
  protected void reportProcess(final Connection jdbcConn, final HttpServletRequest request, final HttpServletResponse response,
      final ReportDirectory reportDir, final ReportBase report, final String formName, final Map<String, String> form_states,
      final ESIVSet msession, final Map<String, String[]> paramMap, final ESIVSet params, final List<ESIException> errorList, final int offset,
      final List<String> messages, final List<ESIVSet> dbgList, final boolean noXSLT) throws IOException, ReportException
  {
    // Create & Init writer
    ESIWriterXMLDescriptor desc = report.getCustomDescriptor();
    // The report's own descriptor is used unless it is absent or raw output was requested. In
    // those cases the directory supplies one, chosen by noXSLT.
    if (desc == null || noXSLT)
    {
      // use directory writer description
      desc = reportDir.getReportWriterDescriptor(noXSLT);
    }
    if (desc == null)
    {
      // Without a descriptor no content type is set, and this text is written as is, followed by
      // any input errors.
      response.getWriter().println("System can not create output writer, please check the log for error detail.");
      if (errorList != null)
      {
        response.getWriter().println("You also have input exception(s):");
        for (final ESIException error : errorList)
          response.getWriter().println(error.toString());
      }
      return;
    }
    final URL baseURL = ReportCommonWeb.getURL(request, reportDir);
    response.setContentType(desc.getContentType());
    response.setCharacterEncoding(desc.getEncoding().displayName());
    final ServletOutputStream output = response.getOutputStream();

    // The writer from the descriptor is cast to ESIWriterXML, so any descriptor reaching this
    // point must create that type.
    try (final ESIWriterXML writer = (ESIWriterXML) desc.newWriter(output))
    {
      if (dbgList != null)
        writer.attachDebugList(dbgList);

      writer.beginDocument(report.getName());
      // The environment path is the servlet path without its leading slash plus the report name;
      // for example, "/report" and "sales" give "report/sales".
      ReportCommonWeb.writeEnvVariable(writer, baseURL.toString(), request.getServletPath().substring(1) + '/' + report.getName());

      // Write system info here
      reportDir.writeSystemHeading(writer, msession);

      // Write inputs. Add beginTag <inputs> & </inputs>
      writer.beginValueSet("inputs"); //$NON-NLS-1$
      final StringBuilder state_sb = new StringBuilder();

      // Only the submitting form's values are written under its name, and they are re-encoded into
      // state_sb at the same time. For example, q="a b" and tags=x,y give "q=a+b&tags=x&tags=y&",
      // including the trailing ampersand.
      if (formName != null)
      {
        // Write form heading here
        writer.beginValueSet(formName);
        // <FormA> <paramA>..</paramA> ..
        for (final String name : paramMap.keySet())
        {
          final String[] values = paramMap.get(name);
          if (values.length == 1)
          {
            writer.writeValueSet(name, values[0]);
            state_sb.append(URLEncoder.encode(name, StandardCharsets.UTF_8.displayName())).append('=').append(URLEncoder.encode(values[0], StandardCharsets.UTF_8.displayName()))
                .append('&');
          }
          else
          {
            // write array, currently: multi value to set conversion its actually useless
            writer.beginValueSet(name);
            writer.beginValueArray(name);
            for (final String v : values)
            {
              writer.writeValueArray(ESIValue.buildValue("string", v));
              state_sb.append(URLEncoder.encode(name, StandardCharsets.UTF_8.displayName())).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8.displayName()))
                  .append('&');
            }
            writer.endValueArray();
            writer.endValueSet();
          }
        }
        writer.endValueSet(); // done writing current form
      }
      // write saved data into separated fields
      for (final Map.Entry<String, String> fs : form_states.entrySet())
      {
        // Saved states of the other forms are parsed back from their query strings, giving one
        // value set per form.
        if (fs.getKey().equals(formName))
          continue;
        final String t = fs.getValue();
        if (t != null && !t.isEmpty())
        {
          writer.beginValueSet(fs.getKey());
          final String[] parts = fs.getValue().split("&"); //$NON-NLS-1$
          for (final String part : parts)
          {
            if (part.isEmpty())
              continue;
            // A part without "=" becomes a key with a null value, so "a=1&b" yields a=1 and
            // b=null. A part that starts with "=" has i equal to 0, so the whole part becomes the
            // key.
            final int i = part.indexOf('=');
            final String key = part.substring(0, i > 0 ? i : part.length());
            final String value = i > 0 ? part.substring(i + 1) : null;
            writer.writeValueSet(URLDecoder.decode(key, StandardCharsets.UTF_8.displayName()), value != null ? URLDecoder.decode(value, StandardCharsets.UTF_8.displayName()) : null);
          }
          writer.endValueSet();
        }
      }
      writer.endValueSet(); // done writing inputs

      // write saved query string
      writer.beginValueSet("form-save-state");
      // form-save-state carries raw query strings: the current form's is rebuilt from state_sb and
      // the others are passed on as received. This lets the page send them back as
      // form-save-<form> fields.
      if (formName != null)
        writer.writeValueSet(formName, state_sb.toString());
      for (final Map.Entry<String, String> fe : form_states.entrySet())
      {
        if (fe.getKey().equals(formName))
          continue;
        writer.writeValueSet(fe.getKey(), fe.getValue());
      }
      // end
      writer.endValueSet();
      // Write report heading here
      report.writeReportHeading(jdbcConn, writer, msession, params, dbgList);
      // Input errors take the place of the result, and so do validation messages from runUpdate,
      // each written in its own validation element. runResult runs only when there are neither
      // errors nor messages.
      if (errorList != null && errorList.size() > 0)
        writer.printWarning(errorList);
      else
      {
        if (messages != null && messages.size() > 0)
          for (String msg : messages)
          {
            writer.writeValueSetStartTag("validation");
            writer.writeCData(msg);
            writer.writeValueSetEndTag();
          }
        else
        {
          try
          {
            report.runResult(jdbcConn, writer, msession, formName, request.getContentType(), params, offset, dbgList);
          }
          catch (final ESIException ex)
          {
            writer.printException(ex);
          }
          catch (final ReportException reportEx)
          {
            // The cause is unwrapped as in processRequest, so the underlying ESIException is the
            // one printed.
            if (reportEx.getCause() instanceof ESIException)
              writer.printException((ESIException) reportEx.getCause());
            else
              writer.printException(reportEx);
          }
        }
      }
      // Write report footer here

      report.writeReportFooter(jdbcConn, writer, msession, dbgList);

      writer.endDocument();
    }
    catch (final ESIException e)
    {
      // Anything already written stays in the response; the message is appended to the same stream
      // and copied to stderr.
      final String s = "Setup writer failed: " + e.getMessage();
      output.print(s);
      System.err.print(s);
    }
  }

  /**
   * Renders one named result in the format given by fileExt, which defaults to .html.
   * processRequest has already checked that the result and its extension exist.
   */
  protected void resultProcess(final Connection jdbcConn, final HttpServletRequest request, final HttpServletResponse response,
      final ReportDirectory reportDir, final ReportBase report, final String rn, String fileExt, final String formName,
      final ESIVSet msession, ESIVSet params, final int offset, final List<ESIVSet> dbgList, final boolean rawdata) throws IOException,
      ReportException
  {
    // report is found, result found and processed after search view/report found
    Boolean printout = null;

    final Result result = report.getResult(rn);

    if (result == null)
      throw new ReportException("Something wrong, result must not be null");

    // printout stays null when the parameter is absent, so runResultView can tell "not given"
    // apart from off; otherwise parseOnOff decides the value.
    if (request.getParameter("printout") != null) //$NON-NLS-1$
    {
      printout = ReportBase.parseOnOff(request.getParameter("printout")) ? Boolean.TRUE : Boolean.FALSE; //$NON-NLS-1$
    }

    // result/<result name>.ext[/]
    if (fileExt == null)
      fileExt = ".html"; //$NON-NLS-1$

    // If no writer is defined for the extension, the request ends with 404 and a plain-text
    // message.
    if (!result.checkFileExt(fileExt))
    {
      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      response.getWriter().write("Result writer " + result.getResultName() + fileExt + " is not defined!");
      return;
    }
    final ResultView view = result.getResultView(fileExt);

    ESIWriterDescriptor desc = view.getDescriptor();
    // Try to read default if html request or writer is not defined
    if ((rawdata || desc == null) && ".html".equals(fileExt))
    {
      desc = reportDir.getHtmlResultWriterDescriptor(rawdata);
    }
    if (desc == null)
      throw new ReportException("WriterDesc for '" + result.getResultName() + fileExt + "' is not setup.");

    response.setContentType(desc.getContentType());
    response.setCharacterEncoding(desc.getEncoding().displayName());
    // The download parameter forces an attachment by its presence alone. The file name is the
    // result name plus the extension, for example "top.csv".
    if (view.isDownload() || request.getParameter("download") != null) //$NON-NLS-1$
    {
      response.setHeader("Content-Disposition", "attachment; filename=\"" + result.getResultName() + fileExt + "\"");
    }
    // The view's sort parameter is copied into the session only for html output, so a sorted page
    // can be requested through a query parameter.
    if (".html".equals(fileExt)) //$NON-NLS-1$
    {
      // chek for sort page
      final String sortParam = view.getSortParam();
      if (sortParam != null && request.getParameter(sortParam) != null)
      {
        // set parameter to session for sort
        msession.putValue(sortParam, request.getParameter(sortParam));
      }
    }

    final URL baseURL = ReportCommonWeb.getURL(request, reportDir);
    final ServletOutputStream output = response.getOutputStream();
    try (final ESIWriter writer = desc.newWriter(output))
    {
      // Request parameters are merged with msession; when there are no params, the session alone
      // is passed.
      if (params != null)
        params = ReportBase.mergeParams(msession, params);
      else
        params = msession;

      // The view path extends the report path with "/result/" and the result name, for example
      // "report/sales/result/top".
      report.runResultView(writer, baseURL.toString(), request.getServletPath().substring(1) + '/' + report.getName() + '/'
          + "result/" + result.getResultName(), result, view, jdbcConn, formName, request.getContentType(), msession, params, printout, offset, dbgList); //$NON-NLS-1$
    }
    catch (final ESIException e)
    {
      output.print("Setup writer failed:");
      // The message is HTML-encoded because it goes straight into the response body.
      output.println(Encode.forHtml(e.getMessage()));
      output.flush();
      e.printStackTrace();
    }
  }

  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
  {
    // Non-empty path info is split into names. Without path info, the client is redirected to the
    // same URL with a trailing slash.
    final String pathinfo = request.getPathInfo();
    if (pathinfo != null && !pathinfo.isEmpty())
    {
      processRequest(request, response, false, ReportCommonWeb.splitIDfromPath(request.getPathInfo()));
    }
    else
      // redirect to home page
      response.sendRedirect(request.getRequestURL() + "/");

  }

  /**
   * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
  {
    // For example, "Multipart/Form-Data; boundary=x" is cut at the semicolon to
    // "Multipart/Form-Data", which matches. Other media types get 406, and a POST without path
    // info gets 501.
    final String pathinfo = request.getPathInfo();
    // The media type must match, apart from case. Its parameters, such as a boundary or charset, are
    // not compared.
    if (pathinfo != null && !pathinfo.isEmpty())
      if (request.getContentType() != null
          && request.getContentType().split(";")[0].trim().matches("(?i)application/x-www-form-urlencoded|multipart/form-data"))
        processRequest(request, response, true, ReportCommonWeb.splitIDfromPath(request.getPathInfo()));
      else
        response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "method or contentType invalid");
    else
      response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
  }

}
