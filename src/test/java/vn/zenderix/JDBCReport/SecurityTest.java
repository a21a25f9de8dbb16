/*
 * Starts the web application with a report directory per security mode and checks the status that
 * allowed and refused users get: realm roles, roles read by a query, a per-report check statement,
 * no security, internal form login, and logout with and without an external logout link. The
 * report.auth property switches the server to form login and is cleared after each test.
 */
package vn.zenderix.JDBCReport;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 12-14: each security mode with an allowed and a refused user, the internal login and the
 * logout, through the real web application in Jetty.
 */
class SecurityTest {
	static final String DIR = "src/test/resources/security/";

	@AfterEach
	void basicLogin() {
		System.clearProperty("report.auth");
	}

	static int status(WebAppServer app, String user, String path) throws Exception {
		// Users of these configurations share the password "default"; a null user sends no
		// credentials.
		return app.as(user, user == null ? null : "default").get(path).statusCode();
	}

	@Test
	void externalUsesTheRealmRoles() throws Exception {
		try (WebAppServer app = new WebAppServer(WebAppServer.EXAMPLE)) {
			final String index = app.as("alice", "alice").get("index?noXSLT").body();
			// The index lists only the reports the user's roles allow.
			assertTrue(index.contains("report=\"orders\"") && !index.contains("report=\"products\""), index);
			assertEquals(403, app.get("report/products").statusCode());
			assertEquals(200, app.as("bob", "bob").get("report/products").statusCode());
			// Without credentials the server answers 401.
			assertEquals(401, app.as(null, null).get("report/orders").statusCode());
		}
	}

	@Test
	void queryStmtReadsTheRolesFromTheDatabase() throws Exception {
		try (WebAppServer app = new WebAppServer(DIR + "queryStmt.xml")) {
			// The roles read from the database appear in the index XML as report-user-roles items.
			assertTrue(app.as("frank", "default").get("index?noXSLT").body().contains("<report-user-roles><item>manager</item><item>sales</item></report-user-roles>"));
			assertEquals(200, status(app, "frank", "report/products"));
			assertEquals(403, status(app, "erin", "report/products"));
			assertEquals(200, status(app, "erin", "report/orders"));
		}
	}

	@Test
	void checkStmtDecidesEachReport() throws Exception {
		try (WebAppServer app = new WebAppServer(DIR + "checkStmt.xml")) {
			assertEquals(200, status(app, "frank", "report/products"));
			assertEquals(403, status(app, "erin", "report/products"));
			assertEquals(200, status(app, "erin", "report/orders"));
			assertEquals(403, status(app, "erin", "stmt/customers"));
			// Under the check statement an anonymous request is refused with 403, not 401.
			assertEquals(403, status(app, null, "report/orders"));
		}
	}

	@Test
	void disabledLetsEveryoneIn() throws Exception {
		try (WebAppServer app = new WebAppServer(DIR + "disabled.xml")) {
			// With security disabled, requests without credentials get 200.
			assertEquals(200, status(app, null, "index"));
			assertEquals(200, status(app, null, "report/products"));
		}
	}

	@Test
	void internalLoginByQuery() throws Exception {
		System.setProperty("report.auth", "FORM");
		try (WebAppServer app = new WebAppServer("src/main/webapp/WEB-INF/report/reportDirectory-internal.xml")) {
			// Without a login, each protected path redirects 302 to the context's login page.
			for (String path : new String[] { "index", "report/orders", "stmt/customers" }) {
				final HttpResponse<String> r = app.get(path);
				assertEquals(302, r.statusCode(), path);
				assertEquals(app.base + "login", r.headers().firstValue("Location").orElse(""), path);
			}
			final String page = app.get("login").body();
			assertTrue(page.contains("action=\"" + app.base + "login\"") && page.contains("name=\"rpt_password\""), page);
			final HttpResponse<String> wrong = app.post("login", "rpt_username=erin&rpt_password=wrong");
			assertEquals(200, wrong.statusCode());
			// A wrong password answers 200 with a page holding an alert, not a redirect.
			assertTrue(wrong.body().contains("alert"), wrong.body());
			assertEquals(302, app.post("login", "rpt_username=erin&rpt_password=erin").statusCode());
			// The login persists across requests of this client, so the report now opens.
			assertEquals(200, app.get("report/orders").statusCode());
		}
	}

	@Test
	void internalLoginByCallWithDatabaseRoles() throws Exception {
		System.setProperty("report.auth", "FORM");
		try (WebAppServer app = new WebAppServer(DIR + "internalCall.xml")) {
			// frank's password must be his own; erin's is refused.
			assertTrue(app.post("login", "rpt_username=frank&rpt_password=erin").body().contains("alert"));
			assertEquals(302, app.post("login", "rpt_username=frank&rpt_password=frank").statusCode());
			assertEquals(200, app.get("report/products").statusCode());
		}
		// A fresh server: erin logs in but lacks the role for products, so 403.
		try (WebAppServer app = new WebAppServer(DIR + "internalCall.xml")) {
			assertEquals(302, app.post("login", "rpt_username=erin&rpt_password=erin").statusCode());
			assertEquals(403, app.get("report/products").statusCode());
		}
	}

	@Test
	void logoutConfirmsThenLogsOut() throws Exception {
		try (WebAppServer app = new WebAppServer(WebAppServer.EXAMPLE)) {
			app.as("bob", "bob");
			// GET only asks for confirmation; the POST logs out.
			assertTrue(app.get("logout").body().contains("are you sure to Logout?"));
			assertTrue(app.post("logout", "").body().contains("Logout successfully"));
		}
		try (WebAppServer app = new WebAppServer(DIR + "logoutLink.xml")) {
			assertEquals(200, app.as("alice", "alice").get("index").statusCode());
			final HttpResponse<String> r = app.post("logout", "");
			// With a logout link set, the POST answers 303 to the external logout URL, whose back
			// parameter is the URL-encoded logout-back address of the application.
			assertEquals(303, r.statusCode());
			assertEquals("http://localhost/sso/logout?back=" + java.net.URLEncoder.encode(app.base + "logout-back", "UTF-8"), r.headers().firstValue("Location").orElse(""));
			assertTrue(app.as(null, null).get("logout-back").body().contains("Logout successfully"));
		}
	}
}
