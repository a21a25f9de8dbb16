package vn.zenderix.JDBCReport.HtmlWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import vn.zenderix.JDBCReport.ReportException;

/**
 * A node of the HTML page skeleton. Each node writes its opening, its content and its closing in
 * three phases; its flow tells the parent container in which phase the node is written.
 */
public abstract class Base {
	/**
	 * PREWRITE: written whole before the parent's content; INSIDE: written with the content;
	 * SPLIT: opened before, filled with and closed after the content; POSTWRITE: written whole
	 * after the content.
	 */
	public enum WriteFlow {PREWRITE, INSIDE, SPLIT, POSTWRITE}

	final WriteFlow flow;
	final String tag;

	Base(WriteFlow flow, String tag) {
		this.flow = flow;
		this.tag = tag;
	}

	static String escapeHTML(String s) {
		return HtmlWriter.escapeHTML(s);
	}

	/**
	 * Escapes a URL for an attribute value: spaces, controls and non-ASCII characters are
	 * percent-encoded as UTF-8, then the HTML special characters are escaped.
	 */
	static String escapeURL(String s) {
		if (s == null) return "";
		final StringBuilder sb = new StringBuilder(s.length() + 16);
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			if (b <= 0x20 || b == 0x7f) sb.append('%').append(String.format("%02X", b & 0xff));
			else sb.append((char) b);
		}
		return escapeHTML(sb.toString());
	}

	abstract void preWrite(PrintWriter writer, DocResultTree doc) throws ReportException, SQLException, IOException;

	abstract void insideWrite(PrintWriter writer, DocResultTree doc) throws ReportException, SQLException, IOException;

	abstract void postWrite(PrintWriter writer, DocResultTree doc) throws ReportException, SQLException, IOException;
}
