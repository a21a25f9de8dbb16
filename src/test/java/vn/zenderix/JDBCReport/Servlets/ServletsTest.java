/*
 * Two unit checks: ReportCommonWeb.getURL makes an absolute URL from a request's scheme, host,
 * port and context path, and InternalReportXSLTResolver returns a source for an include from a
 * stylesheet.
 */
package vn.zenderix.JDBCReport.Servlets;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import vn.zenderix.JDBCReport.Servlets.xslt.InternalReportXSLTResolver;

/**
 * Unit cases of the servlets' helpers that no request of the README example reaches.
 */
class ServletsTest {
	@Test
	void relativeUrlKeepsTheContextPath() throws Exception {
		final Map<String, Object> values = Map.of("getScheme", "http", "getServerName", "localhost", "getServerPort", 8080, "getContextPath", "/rpt");
		// The proxy answers each request method by its name from the map, and null for any other
		// name.
		final HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> values.get(m.getName()));
		// The context path /rpt stays between host:port and the relative path.
		assertEquals("http://localhost:8080/rpt/report/orders", ReportCommonWeb.getURL(req, null, "report/orders").toString());
	}

	@Test
	void includeOutsideTheDirsFallsBackToThePackagedTemplate() throws Exception {
		final InternalReportXSLTResolver resolver = new InternalReportXSLTResolver(new File("src/test/resources"));
		// The include name is resolved against the index stylesheet's URI, with src/test/resources
		// as the base directory; only a non-null source is asserted.
		assertNotNull(resolver.resolve("def-commons.xslt", new File("src/test/resources/xslt/index.xslt").toURI().toString()));
	}
}
