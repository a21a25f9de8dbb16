/*
 * Renders a clickable HTML element (a link, a button-type input or a button) whose link target is
 * looked up by path in the report's DocResultTree. preWrite builds the opening tag and its
 * attributes. insideWrite writes either the stored text or a wrapped child through the child's
 * full pre, inside and post sequence. The closing tag comes from the inherited Element.postWrite,
 * which writes none for input.
 */
package vn.zenderix.JDBCReport.HtmlWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCReport.ReportException;

public final class Clickable extends Element {

	/**
	 * Full tree path passed to DocResultTree.getValue; when nothing is stored there, the link
	 * falls back to "#".
	 */
	final String target;
	final String type;
	final String optData;

	/**
	 * HTML-escaped once by the text constructor; null when the element wraps a child instead.
	 */
	final String text;

	/**
	 * Set only by the child constructor; insideWrite uses it whenever text is null.
	 */
	final Base child;

	Clickable(WriteFlow flow, String tag, String clazz, String target,
			String type, String optData, String text) {
		super(flow, tag, clazz);
		this.target = target;
		this.text = escapeHTML(text);
		this.child = null;
		this.type = type;
		this.optData = optData;
	}

	Clickable(WriteFlow flow, String tag, String clazz, String target,
			String type, String optData, Base child) {
		super(flow, tag, clazz);
		this.target = target;
		this.text = null;
		this.child = child;
		this.type = type;
		this.optData = optData;
	}

	@Override
	public void preWrite(PrintWriter writer, DocResultTree doc)
			throws IOException, ReportException {
		// getValue throws ReportException when the path names a cached result set rather than a
		// value.
		final ESIValue data = doc.getValue(target);
		final StringBuilder sb = new StringBuilder();
		final String href;
		if (data != null) {
			href = data.toString();
		} else {
			href = "#";
		}
		switch (tag) {
		case "a":
			sb.append("<a href=\"").append(escapeURL(href)).append("\"");
			if (cssClass != null)
				sb.append(" class=\"").append(cssClass).append('"');
			break;
		case "input":
			// The void input shows its text as the button's value.
			sb.append("<input type=\"button\"");
			if (text != null)
				sb.append(" value=\"").append(text).append('"');
			if (cssClass != null)
				sb.append(" class=\"").append(cssClass).append('"');
			break;
		case "button":
			sb.append("<button");
			if (cssClass != null)
				sb.append(" class=\"").append(cssClass).append('"');
			break;
		default:
			// Any other tag opens an HTML comment, so its output stays hidden on the page; the
			// closing " --" is added after the attributes.
			sb.append("<!-- unsupported HtmlClickable tag ").append(tag);
			break;
		}
		// role and data-opt are added for every tag, including the commented-out case.
		if (type != null)
			sb.append(" role=\"").append(type).append('"');
		if (optData != null)
			sb.append(" data-opt=\"").append(escapeHTML(optData))
					.append('"');
		// The comment of an unsupported tag ends here, after its attributes.
		if (!tag.equals("a") && !tag.equals("input") && !tag.equals("button"))
			sb.append(" --");
		sb.append('>');
		// println puts a newline after the opening tag, unlike Element.preWrite.
		writer.println(sb.toString());
	}

	@Override
	void insideWrite(PrintWriter writer, DocResultTree doc)
			throws IOException, ReportException, SQLException {
		if (text != null) {
			// An input is void, and its text was already written as the value attribute.
			if (!tag.equals("input"))
				writer.print(text);
		} else {
			child.preWrite(writer, doc);
			child.insideWrite(writer, doc);
			child.postWrite(writer, doc);
		}
	}

}
