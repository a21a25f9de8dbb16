/*
 * Runs the web application end to end through one shared WebAppServer, started once with the
 * example report directory and one user's credentials. Also calls report, writer, resolver and
 * formatting classes directly. The Authorization value lives on the shared server object, so tests
 * that need another user switch with as() and then switch back. Tests needing another definition
 * start their own server in try-with-resources. Most checks look at status, headers and substrings
 * of the body, often with the noXSLT parameter, which returns the page as XML with Content-Type
 * text/xml, as the index test checks.
 */
package vn.zenderix.JDBCReport;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.DBTools.Writers.ESIWriterXML;
import vn.zenderix.DBTools.Writers.ESIWriterXMLDescriptor;
import vn.zenderix.JDBCReport.HtmlWriter.HtmlWriterDescriptor;

/**
 * Jobs 1-10 and 15-17 on the README example, through the real web application in Jetty, and
 * cases of the parts behind them called directly.
 */
class WebAppTest {
	/**
	 * Static so every test shares one server; it is created in start() and stopped in stop().
	 */
	static WebAppServer app;

	@BeforeAll
	static void start() throws Exception {
		// as() returns the same server, so every test starts out sending these credentials.
		app = new WebAppServer(WebAppServer.EXAMPLE).as("bob", "bob");
	}

	@AfterAll
	static void stop() throws Exception {
		app.close();
	}

	/**
	 * The pattern needs the name attribute before a lowercase hexadecimal value; if no form
	 * carries a token, the test fails here rather than later with a confusing status.
	 */
	static String xsrfToken(String page) {
		final Matcher m = Pattern.compile("name=\"xsrf-token\" value=\"([0-9a-f]+)\"").matcher(page);
		assertTrue(m.find(), "the POST form carries the xsrf-token");
		return m.group(1);
	}

	static Element element(String xml) throws Exception {
		// Parses the string into a DOM and returns its root element, which the direct tests pass
		// to constructors that read configuration from XML.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	@Test
	void startWithoutDefinitionAnswersTheErrorPage() throws Exception {
		// Expects the server to start despite the unusable definition, with the failure shown as a
		// 500 error page on the first request.
		try (WebAppServer broken = new WebAppServer("src/test/resources/none.xml")) {
			final HttpResponse<String> r = broken.as("admin", "admin").get("index");
			assertEquals(500, r.statusCode());
			assertTrue(r.body().contains("Something wrong with listener!"), r.body());
		}
	}

	@Test
	void homeRedirectsToTheDashboard() throws Exception {
		// An empty path requests the application root.
		final HttpResponse<String> r = app.get("");
		assertEquals(302, r.statusCode());
		assertTrue(r.headers().firstValue("Location").orElse("").endsWith("report/dashboard"));
	}

	@Test
	void indexShowsTheDirectoryAndNarrows() throws Exception {
		String page = app.get("index").body();
		assertTrue(page.contains("Sales dashboard") && page.contains("Products and stock") && page.contains("Stock administration"), page);
		// The group parameter narrows the directory: an admin entry stays and a sales form's
		// description disappears.
		page = app.get("index?group=admin").body();
		assertTrue(page.contains("Stock per product") && !page.contains("Find orders, add an order."), page);
		final HttpResponse<String> raw = app.get("index?noXSLT");
		assertTrue(raw.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
		assertTrue(raw.body().contains("<directory auto-numbering=\"yes\">"), raw.body());
		// The nav parameter selects a navigation list, checked in the raw XML.
		assertTrue(app.get("index?nav=salesMenu&noXSLT").body().contains("<nav-list>"));
	}

	@Test
	void systemHeadingWithoutDefaultRoles() throws Exception {
		// A directory in EXTERNAL_AUTH_ALL mode with no default roles; the check is that the
		// system heading still writes a report-roles element.
		final ReportDirectory dir = new ReportDirectory("t", null, null, null, null, 10, null, null, false, null, new HashMap<>(), new HashMap<>(),
				null, new HashMap<>(), false, null, null, ReportDirectory.REPORT_AUTH_MODE.EXTERNAL_AUTH_ALL, null, false, null, "default", false, null, null);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The writer is closed at the end of the try block before out is read, so its output is
		// complete when checked.
		try (ESIWriter w = new ESIWriterXMLDescriptor().newWriter(out)) {
			w.beginDocument("index");
			dir.writeSystemHeading((ESIWriterXML) w, new ESIVSet());
		}
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("<report-roles"), out.toString(StandardCharsets.UTF_8));
	}

	@Test
	void reportPageShowsFormsListsVariablesAndResults() throws Exception {
		final String page = app.get("report/orders").body();
		assertTrue(page.contains("Find orders") && page.contains("Ann Nguyen") && page.contains("Fish sauce"), page);
		final String dash = app.get("report/dashboard?noXSLT").body();
		assertTrue(dash.contains("Example Trading") && dash.contains("<var>"), dash);
		assertTrue(app.get("report/orders?debug=true&noXSLT").body().contains("<debug>"));
		assertEquals(404, app.get("report/none").statusCode());
	}

	@Test
	void formSubmitRunsResultsAndWarnsOfBadValues() throws Exception {
		// status is given twice, so the form receives a multi-valued parameter.
		String raw = app.get("report/orders?form-name=find&status=NEW&status=PAID&noXSLT").body();
		assertTrue(raw.contains("<result name=\"found\""), raw);
		// A non-numeric amount does not fail the request: the page still answers 200 and carries a
		// warning for that field.
		final HttpResponse<String> bad = app.get("report/orders?form-name=find&min_amount=abc&noXSLT");
		assertEquals(200, bad.statusCode());
		assertTrue(bad.body().contains("<warning name=\"min_amount\""), bad.body());
		// %C3%A9 is the UTF-8 percent-encoding of é, so the value must come back decoded as UTF-8.
		assertTrue(app.get("report/orders?form-name=find&status=caf%C3%A9&noXSLT").body().contains("<status>café</status>"));
	}

	@Test
	void reportWithoutNamedFormsParsesAndLinksPlainValues() throws Exception {
		// A report built without named forms; parseInputData returns null whether or not a form
		// name is given.
		final ReportSimple r = new ReportSimple("r", null, null, null, new LinkedHashMap<>(), null, 1, false, 10, null, false,
				null, null, null, null, null, null, null, null, null);
		assertNull(r.parseInputData(new ESIVSet(), "find", Map.of("x", new String[] { "1" })));
		assertNull(r.parseInputData(new ESIVSet(), null, Map.of("x", new String[] { "1" })));
		final ESIVSet params = new ESIVSet();
		params.putValue("x", "1");
		// The query string comes out the same whether or not a form name is passed.
		assertEquals("x=1", r.getQueryString("find", "UTF-8", params, "x"));
		assertEquals("x=1", r.getQueryString(null, "UTF-8", params, "x"));
	}

	@Test
	void checkConditionsChooseTheResults() throws Exception {
		// With an order_id the show form yields the order result and not the search result;
		// without it, the order result is absent.
		final String shown = app.get("report/orders?form-name=show&order_id=1&noXSLT").body();
		assertTrue(shown.contains("<result name=\"order\"") && !shown.contains("<result name=\"found\""), shown);
		assertFalse(app.get("report/orders?form-name=show&noXSLT").body().contains("<result name=\"order\""));
	}

	@Test
	void updateChecksTokenValidatesAndRedirects() throws Exception {
		// The token comes from the rendered page, and any cookies that page set go back with the
		// POSTs through the shared client.
		final String token = xsrfToken(app.get("report/orders").body());
		final String form = "form-name=add&customer_id=2&product_id=1&order_date=2024-07-01&qty=";
		// Without a token the update is refused with 400, and with a token whose first two
		// characters are replaced it is refused as well.
		assertEquals(400, app.post("report/orders", form + "1").statusCode());
		assertEquals(400, app.post("report/orders", form + "1&xsrf-token=00" + token.substring(2)).statusCode());
		// A valid token with the wrong content type is refused with 406.
		assertEquals(406, app.send("POST", "report/orders", form + "1&xsrf-token=" + token, "Content-Type", "text/plain").statusCode());
		// A content type with a charset parameter is accepted; a quantity of 0 then fails
		// validation and the message shows on the page.
		assertTrue(app.send("POST", "report/orders", form + "0&xsrf-token=" + token, "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8").body().contains("The quantity must be at least 1."));
		final HttpResponse<String> invalid = app.post("report/orders", form + "0&xsrf-token=" + token);
		assertTrue(invalid.body().contains("The quantity must be at least 1."), invalid.body());
		// A valid submit answers 303 and redirects to the show form for the new order's numeric
		// id.
		final HttpResponse<String> ok = app.post("report/orders", form + "2&xsrf-token=" + token);
		assertEquals(303, ok.statusCode());
		final String location = ok.headers().firstValue("Location").orElse("");
		assertTrue(location.matches(".*form-name=show.*order_id=\\d+.*"), location);
	}

	@Test
	void validationWithoutOutputsPasses() throws Exception {
		// A statement with no outputs validated against an in-memory H2 database gives an empty
		// list of messages.
		final ESIStmt one = new ESIStmt(element("<stmt id=\"one\" kind=\"query\"><sql>SELECT 1</sql></stmt>"));
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:validation")) {
			assertTrue(new Validation(one, null, null, null, null).runValidate(c, new ESIVSet(), null).isEmpty());
		}
	}

	@Test
	void resultTablePagesAndSorts() throws Exception {
		// Asks for the result table alone at offset 5 and checks the column heading, the date
		// formatting, the sort link and the paging links around it.
		final String page = app.get("report/orders/result/found?form-name=find&offset=5").body();
		assertTrue(page.contains("<th>Order</th>") && page.contains("15/03/2024"), page);
		assertTrue(page.contains("sort=amount") && page.contains("offset=0") && page.contains("offset=10"), page);
		final String raw = app.get("report/orders/result/found?form-name=find&offset=10&noXSLT").body();
		// At offset 10 the raw XML reports a previous page and no next page.
		assertTrue(raw.contains("<prev>true</prev>") && raw.contains("<next>false</next>"), raw);
		assertEquals(404, app.get("report/orders/result/nope").statusCode());
		// Without a form name, the request parameters still come back in the query element.
		assertTrue(app.get("report/orders/result/found?status=NEW&noXSLT").body().contains("<query>status=NEW</query>"));
	}

	@Test
	void columnFormattingKeepsTheValue() throws Exception {
		final ESIValue price = ESIValue.buildValue("string", "$100");
		// $$ in the formatting stands for the whole value, so "$100" becomes "<b>$100</b>"; the
		// attribute is entity-escaped inside the XML.
		assertEquals("<b>$100</b>", new ResultColumnFormat(element("<output formatting=\"&lt;b&gt;$$&lt;/b&gt;\"/>")).valueOutput(price));
		// With a pattern, $1 and $2 are its groups. For "12", group 1 is "12" and the optional
		// group 2 does not match, so it gives an empty string and the output is "12-".
		final ResultColumnFormat parts = new ResultColumnFormat(element("<output formatting=\"$1-$2\" pattern=\"(\\d+)(?:-(\\d+))?\"/>"));
		assertEquals("12-", parts.valueOutput(ESIValue.buildValue("string", "12")));
	}

	@Test
	void exportWritesCsvAndJson() throws Exception {
		// Filtering on CANCELLED leaves one row. The CSV is sent as an attachment, with a header
		// row of the column labels and CRLF line endings.
		final HttpResponse<String> csv = app.get("report/orders/result/found.csv?form-name=find&status=CANCELLED");
		assertTrue(csv.headers().firstValue("Content-Disposition").orElse("").contains("attachment"));
		assertEquals("ID,ORDER_DATE,CUSTOMER,PRODUCT,QTY,AMOUNT,STATUS\r\n10,2024-05-19,Binh Tran,Bamboo bowl,4,39.60,CANCELLED\r\n", csv.body());
		final String json = app.get("report/orders/result/found.json?form-name=find&status=CANCELLED").body();
		assertTrue(json.startsWith("{\"data\":[{\"ID\":10,"), json);
		// An export suffix the application does not support answers 404.
		assertEquals(404, app.get("report/orders/result/found.pdf").statusCode());
	}

	@Test
	void chartAnswersJson() throws Exception {
		// The .chart suffix answers JSON chart settings: a bar chart over TOTAL here, and a pie
		// chart over CATEGORY for the second result.
		final HttpResponse<String> r = app.get("report/dashboard/result/monthly.chart");
		assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
		assertTrue(r.body().contains("\"type\": \"bar\"") && r.body().contains("\"TOTAL\"") && !r.body().contains("\"error\""), r.body());
		final String pie = app.get("report/dashboard/result/categories.chart").body();
		assertTrue(pie.contains("\"type\": \"pie\"") && pie.contains("\"CATEGORY\""), pie);
	}

	@Test
	void publishedContentServesFilesAndRefusesFolders() throws Exception {
		assertEquals(200, app.get("static/esi-report.css").statusCode());
		assertEquals(200, app.get("static/js/jquery-3.5.1.min.js").statusCode());
		final HttpResponse<String> guide = app.get("content/docs/guide.html");
		assertEquals(200, guide.statusCode());
		// Sending back the file's own Last-Modified as If-Modified-Since gives 304, while a date
		// one day earlier gives the full 200 response.
		final String modified = guide.headers().firstValue("Last-Modified").orElseThrow();
		assertEquals(304, app.get("content/docs/guide.html", "If-Modified-Since", modified).statusCode());
		final String dayBefore = DateTimeFormatter.RFC_1123_DATE_TIME.format(
				ZonedDateTime.parse(modified, DateTimeFormatter.RFC_1123_DATE_TIME).minusDays(1));
		assertEquals(200, app.get("content/docs/guide.html", "If-Modified-Since", dayBefore).statusCode());
		// HEAD answers 200 with an empty body, while GET on the same file returns its text.
		final HttpResponse<String> head = app.send("HEAD", "content/hello.txt", null);
		assertEquals(200, head.statusCode());
		assertEquals("", head.body());
		assertEquals("Hello from the report directory.", app.get("content/hello.txt").body());
		// A folder path is refused with 403, a missing file gives 404, and a path using .. to
		// climb out of the content folder also gives 404.
		assertEquals(403, app.get("content/docs/").statusCode());
		assertEquals(404, app.get("content/docs/none.txt").statusCode());
		assertEquals(404, app.get("content/docs/sub/../../reportDirectory.xml").statusCode());
		// Calls a publish entry directly: it opens the resource, reports the configured MIME type,
		// and writes a non-empty body.
		final ReportPublish css = new ReportPublish("css", "/META-INF/WebContent/static/esi-report.css", "text/css");
		final Object resource = css.openResource("/css");
		assertEquals("text/css", css.getMimeType(resource));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		css.writeContent(resource, out);
		assertTrue(out.size() > 0);
	}

	@Test
	void errorPagesRender() throws Exception {
		// Credentials are switched back at once, before any assertion can fail, so a failure here
		// cannot leave other tests running as this user.
		final HttpResponse<String> forbidden = app.as("guest", "guest").get("index");
		app.as("bob", "bob");
		assertEquals(403, forbidden.statusCode());
		assertTrue(forbidden.body().contains("Your are not granted permission to /index."), forbidden.body());
		// The admin request's page names the requested path /index; credentials are switched back
		// straight after.
		assertTrue(app.as("admin", "admin").get("index").body().contains("by SQLStmt!</b> on \"/index\""));
		app.as("bob", "bob");
		final HttpResponse<String> missing = app.get("nothing-here");
		assertEquals(404, missing.statusCode());
		assertTrue(missing.body().contains("Your content or report \"/nothing-here\" is not found."), missing.body());
		// Null credentials send no Authorization header, which gives 401.
		final HttpResponse<String> anonymous = app.as(null, null).get("index");
		app.as("bob", "bob");
		assertEquals(401, anonymous.statusCode());
		assertTrue(anonymous.body().contains("<h2>HTTP 401</h2>"), anonymous.body());
		// Asking for the error page directly renders it with status 200.
		assertTrue(app.get("error/").body().contains("<h2>HTTP 200</h2>"));
	}

	@Test
	void clientTransformSendsTheStylesheetInstruction() throws Exception {
		// A definition using client-side transformation returns the XML with an xml-stylesheet
		// instruction, and the stylesheet it names can be fetched.
		try (WebAppServer client = new WebAppServer("src/main/webapp/WEB-INF/report/reportDirectory-client.xml")) {
			final HttpResponse<String> r = client.get("index");
			assertTrue(r.body().contains("<?xml-stylesheet type=\"text/xsl\" href=\"/content/xslt/index.xslt\"?>"), r.body());
			assertEquals(200, client.get("content/xslt/index.xslt").statusCode());
		}
	}

	@Test
	void htmlWriterDescriptorWritesThePageSkeleton() throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Two rows from an in-memory H2 query; try-with-resources closes the writer, result set
		// and connection in reverse order.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:skeleton");
				ResultSet rs = c.createStatement().executeQuery("SELECT 1 AS ID, 'Ann' AS NAME UNION ALL SELECT 2, 'Binh'");
				ESIWriter w = new HtmlWriterDescriptor("customers", "All customers", "sort").newWriter(out)) {
			w.beginDocument("customers");
			w.writeResultSet("customers", rs);
			w.endDocument();
		}
		final String html = out.toString(StandardCharsets.UTF_8);
		assertTrue(html.contains("<title>customers</title>") && html.contains("static/esi-report.css"), html);
		assertTrue(html.contains("<table class=\"table table-condensed table-bordered\">") && html.contains("<ul class=\"pager\">"), html);
	}

	@Test
	void htmlWriterClosesVarsUsesValuesAndOpensTheBodyOnce() throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:skeleton");
				ESIWriter w = new HtmlWriterDescriptor("customers", "All customers", "sort").newWriter(out)) {
			w.beginDocument("customers");
			// The report-base-url value becomes the page's base href, and the var value set
			// becomes a script object; the regex allows any whitespace.
			w.writeValueSet("report-base-url", "http://localhost/app/");
			w.beginValueSet("var");
			w.writeValueSet("company", "Example Trading");
			w.endValueSet();
			// Writing two result sets must still produce a single head and a single body.
			w.writeResultSet("customers", c.createStatement().executeQuery("SELECT 1 AS ID"));
			w.writeResultSet("products", c.createStatement().executeQuery("SELECT 2 AS ID"));
			w.endDocument();
		}
		final String html = out.toString(StandardCharsets.UTF_8);
		assertTrue(html.matches("(?s).*\"company\":\"Example Trading\",\\s*};\\s*</script>.*"), html);
		assertTrue(html.contains("<base href=\"http://localhost/app/\">"), html);
		assertTrue(html.indexOf("<head>") == html.lastIndexOf("<head>") && html.indexOf("<body>") == html.lastIndexOf("<body>"), html);
	}

	@Test
	void xsltResolverAndConfigFormatWorkAsDocumented() throws Exception {
		// Names without a base resolve inside the stylesheet folder, while names with a base
		// resolve beside the base file. Files that exist in neither place give null.
		final ReportXSLTURIResolver resolver = new ReportXSLTURIResolver("src/main/resources/META-INF/WebContent/xslt");
		assertTrue(((StreamSource) resolver.resolve("index.xslt", null)).getSystemId().endsWith("xslt/index.xslt"));
		final Source beside = resolver.resolve("schema.sql", WebAppServer.EXAMPLE);
		assertTrue(beside.getSystemId().endsWith("report/schema.sql"));
		assertNull(resolver.resolve("none.xslt", WebAppServer.EXAMPLE));
		assertNull(resolver.resolve("none.xslt", null));
		// ${HOME} is replaced from the map, and a backslash-escaped ${HOME} stays literal without
		// its backslash, giving "a/hb${HOME}". A name missing from the map gives an empty string.
		assertEquals("a/hb${HOME}", ConfigFormatByEnv.configFormat(Map.of("HOME", "/h"), "a${HOME}b\\${HOME}"));
		assertEquals("x-", ConfigFormatByEnv.configFormat(Map.of(), "x-${NONE}"));
	}
}
