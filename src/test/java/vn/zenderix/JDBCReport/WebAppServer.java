/*
 * Starts the web application from src/main/webapp in an embedded Jetty server on a port the
 * operating system picks, and sends HTTP requests to it. The constructor sets the
 * report.definition system property before starting, registers a login service over the realm
 * file, and builds the base URL from the connector's actual port. as() stores a Basic
 * Authorization value that send() adds to every later request on this instance until it is
 * changed. get() and post() delegate to send(). One client with a cookie manager is shared, so
 * cookies set by one response go back with later requests, and close() stops the server.
 */
package vn.zenderix.JDBCReport;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: starts the real web application (src/main/webapp with its web.xml and
 * jetty-env.xml, as `mvn jetty:run` does) in an embedded Jetty on a free port, with the given
 * report-directory file and realm, and sends HTTP requests to it.
 */
final class WebAppServer implements AutoCloseable {
	static final String EXAMPLE = "src/main/webapp/WEB-INF/report/reportDirectory.xml";
	static final String REALM = "src/main/webapp/WEB-INF/report/realm.properties";

	private final Server server;
	final String base;
	/**
	 * The cookie manager keeps cookies between the requests of this instance, so the requests
	 * behave as one browser session.
	 */
	final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	/**
	 * Holds the full header value, or null when requests go out without an Authorization header.
	 */
	private String auth;

	WebAppServer(String definition) throws Exception {
		// System properties are process-wide, so a second server started in the same JVM
		// overwrites the value for any later read.
		System.setProperty("report.definition", definition);
		// Port 0 asks the operating system for a free port; the real port is read back once the
		// server has started.
		server = new Server(0);
		// Added as a server bean, where Jetty looks up login services for web applications that
		// declare this realm name.
		server.addBean(new HashLoginService("JDBCReport", REALM));
		final WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
		// Classes come from the test classpath first, so the web application runs the same classes
		// the tests compile against.
		ctx.setParentLoaderPriority(true);
		// Makes a failure to start the context raise from server.start() rather than leave the
		// context unavailable.
		ctx.setThrowUnavailableOnStartupException(true);
		// These configurations process jetty-env.xml and its JNDI entries, as the Maven plugin
		// would.
		ctx.addConfiguration(new EnvConfiguration(), new PlusConfiguration());
		// Sets up the JSP engine so the application's JSP pages can be compiled and served.
		ctx.addServletContainerInitializer(new JettyJasperInitializer());
		server.setHandler(ctx);
		server.start();
		// A server built with a port number has one ServerConnector, so index 0 is it. The
		// trailing slash lets callers pass paths without a leading slash.
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	/** Sends the following requests with BASIC credentials, or without any when user is null. */
	WebAppServer as(String user, String password) {
		// For example, user "a" and password "b" encode "a:b" and give "Basic YTpi". The value
		// stays set for every later request, so callers that switch users must switch back.
		auth = user == null ? null : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		return this;
	}

	HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
		final HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
		if (auth != null) b.header("Authorization", auth);
		// Headers come as name/value pairs; a trailing name without a value is skipped because the
		// loop needs both i and i + 1.
		for (int i = 0; i + 1 < headers.length; i += 2) b.header(headers[i], headers[i + 1]);
		// A null body sends no body at all, which GET and HEAD requests need.
		b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	HttpResponse<String> get(String path, String... headers) throws Exception {
		return send("GET", path, null, headers);
	}

	HttpResponse<String> post(String path, String form, String... headers) throws Exception {
		// The form content type goes first. header() adds values rather than replacing them, so a
		// caller's own Content-Type would be sent as a second value.
		final String[] h = new String[headers.length + 2];
		h[0] = "Content-Type";
		h[1] = "application/x-www-form-urlencoded";
		System.arraycopy(headers, 0, h, 2, headers.length);
		return send("POST", path, form, h);
	}

	@Override
	public void close() throws Exception {
		// Stops the embedded server; tests call this through try-with-resources or after all tests
		// have run.
		server.stop();
	}
}
