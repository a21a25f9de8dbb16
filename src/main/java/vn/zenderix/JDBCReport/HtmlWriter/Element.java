/*
 * Writes one HTML tag with an optional class attribute. preWrite writes the opening tag,
 * insideWrite writes nothing, and postWrite writes the closing tag except for a few void tags.
 * Subclasses add content by overriding insideWrite or extending the phases.
 */
package vn.zenderix.JDBCReport.HtmlWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import vn.zenderix.JDBCReport.ReportException;

public class Element extends Base {

	final String cssClass;

	// empty tags: area, base, br, col, embed, hr, img, input, link, meta,
	// param, source, track, wbr

	public Element(WriteFlow flow, String tag, String cssClass, Base ... childs) {
		super(flow, tag);
		this.cssClass = cssClass;
	}
	
	@Override
	void preWrite(PrintWriter writer, DocResultTree doc) throws ReportException, SQLException, IOException {
		StringBuilder sb = new StringBuilder();
		// The tag and class are written as given, without escaping.
		sb.append('<').append(tag);
		if (cssClass != null) {
			sb.append(" class=\"").append(cssClass).append('"');
		}
		sb.append('>');
		// print rather than println, so inner content follows on the same line.
		writer.print(sb.toString());
	}
	
	@Override
	void postWrite(PrintWriter writer, DocResultTree doc) throws ReportException, SQLException, IOException {
		switch (tag) {
		case "br":
		case "hr":
		case "img":
		case "input":
		case "link":
			// These void tags get no closing tag; input is listed so that Clickable's button input
			// stays unclosed.
			break;
		default:
			writer.println(new StringBuilder("</").append(tag).append('>').toString());
			break;
		}
	}
	
	@Override
	void insideWrite(PrintWriter writer, DocResultTree doc) throws ReportException, SQLException, IOException {
	}
}
