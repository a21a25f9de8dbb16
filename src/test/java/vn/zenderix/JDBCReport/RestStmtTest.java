/*
 * Runs the example web application and drives the stmt/ endpoints: a user with update rights reads
 * JSON, inserts an order and sees it in a report; a refused user gets 403 on the insert but can
 * still read, without a debug section.
 */
package vn.zenderix.JDBCReport;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Job 11: the statements of the README example's RESTStmt element at stmt/, through the real web
 * application in Jetty.
 */
class RestStmtTest {
	@Test
	void queryAndUpdateForTheUpdateRole() throws Exception {
		try (WebAppServer app = new WebAppServer(WebAppServer.EXAMPLE)) {
			app.as("bob", "bob");
			final HttpResponse<String> list = app.get("stmt/customers");
			assertTrue(list.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
			// A list comes back as a JSON array of row objects with upper-case column names.
			assertTrue(list.body().startsWith("[{") && list.body().contains("\"NAME\":\"Ann Nguyen\""), list.body());
			assertTrue(app.get("stmt/orders?order_id=1").body().startsWith("{\"ID\":1,"));
			final HttpResponse<String> added = app.post("stmt/orders", "customer_id=3&product_id=2&qty=1&order_date=2024-08-01");
			// The form fields feed the insert; the answer counts one updated row.
			assertEquals("{\"updated\":1}", added.body().trim());
			// noXSLT returns the raw XML, where the new order appears.
			assertTrue(app.get("report/orders?noXSLT").body().contains("<ORDER_DATE>2024-08-01</ORDER_DATE><CUSTOMER>Chi Le</CUSTOMER>"));
			// An unknown statement and an unsupported method both answer 404.
			assertEquals(404, app.get("stmt/nothing").statusCode());
			assertEquals(404, app.send("DELETE", "stmt/customers", null).statusCode());
		}
	}

	@Test
	void refusedUsersGet403() throws Exception {
		try (WebAppServer app = new WebAppServer(WebAppServer.EXAMPLE)) {
			assertEquals(403, app.as("alice", "alice").post("stmt/orders", "customer_id=3&product_id=2&qty=1&order_date=2024-08-02").statusCode());
			assertEquals(200, app.get("stmt/customers").statusCode());
			assertFalse(app.get("stmt/customers?trace=true").body().contains("\"debug\""));
		}
	}
}
