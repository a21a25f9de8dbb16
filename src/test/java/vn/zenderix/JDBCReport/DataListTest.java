/*
 * Checks that a cached DataList makes a second caller wait while the first load runs. The list's
 * query calls an H2 function, gate, that signals it has started and then blocks; the test starts a
 * second thread, waits until it is blocked or finished, releases the gate, and checks that both
 * threads' pages hold the value 7.
 */
package vn.zenderix.JDBCReport;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.Writers.ESIWriterXML;
import vn.zenderix.DBTools.Writers.ESIWriterXMLDescriptor;

/**
 * A cached data list read by two callers at once.
 */
public class DataListTest {
	/**
	 * Static because H2 calls the static gate; one-shot latches, so once release is open any later
	 * call to gate returns at once.
	 */
	static final CountDownLatch loading = new CountDownLatch(1), release = new CountDownLatch(1);

	/** The function of the list's query: it holds the first load until the test releases it. */
	public static int gate() throws InterruptedException {
		loading.countDown();
		release.await();
		return 7;
	}

	/**
	 * Each caller opens its own connection to the same in-memory database, kept alive between
	 * connections by DB_CLOSE_DELAY=-1.
	 */
	static String write(DataList list) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:datalist;DB_CLOSE_DELAY=-1");
				ESIWriterXML w = (ESIWriterXML) new ESIWriterXMLDescriptor().newWriter(out)) {
			w.beginDocument("page");
			list.writeToXML(c, w, new ESIVSet(), null);
			w.endDocument();
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void secondCallerWaitsForTheFirstLoadOfTheCache() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:datalist;DB_CLOSE_DELAY=-1")) {
			// IF NOT EXISTS lets the alias survive a second run in the same database.
			c.createStatement().execute("CREATE ALIAS IF NOT EXISTS GATE FOR 'vn.zenderix.JDBCReport.DataListTest.gate'");
		}
		final File f = File.createTempFile("dict", ".xml");
		f.deleteOnExit();
		Files.writeString(f.toPath(), "<sqlStmtDict><stmt id=\"gated\" kind=\"query\"><sql>SELECT GATE() AS V</sql></stmt></sqlStmtDict>");
		final ESIStmtDict dict = new ESIStmtDict();
		dict.loadSQLStmtDict(f);
		final DataList list = new DataList(WebAppTest.element("<datalist name=\"d\" stmtID=\"gated\" cache=\"yes\"><value column=\"1\" type=\"int\"/></datalist>"), dict);
		final String[] pages = new String[2];
		// Exceptions are stored as the page text so the assertion message shows them.
		final Thread first = new Thread(() -> { try { pages[0] = write(list); } catch (Exception e) { pages[0] = e.toString(); } });
		final Thread second = new Thread(() -> { try { pages[1] = write(list); } catch (Exception e) { pages[1] = e.toString(); } });
		first.start();
		assertTrue(loading.await(20, TimeUnit.SECONDS), String.valueOf(pages[0]));
		second.start();
		// Ends when the second thread waits on a monitor or has already finished.
		while (second.isAlive() && second.getState() != Thread.State.BLOCKED)
			Thread.sleep(10);
		release.countDown();
		first.join();
		second.join();
		assertTrue(pages[0].contains("<item value=\"7\""), pages[0]);
		assertTrue(pages[1].contains("<item value=\"7\""), pages[1]);
	}
}
