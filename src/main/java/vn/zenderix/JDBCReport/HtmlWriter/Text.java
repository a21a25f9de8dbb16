/*
 * Emits text that is HTML-escaped once, at construction, optionally wrapped in an element. With a
 * null tag the inherited opening and closing writes are skipped, so only the bare text is printed;
 * otherwise they surround it.
 */
package vn.zenderix.JDBCReport.HtmlWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import vn.zenderix.JDBCReport.ReportException;

public final class Text extends Element
{
	/** Content of current element */
	final String	content;
	
	Text(WriteFlow flow, String tag, String cssClass, String content)
	{
		super(flow, tag, cssClass);
		this.content = escapeHTML(content);  
	}
	
	/** Pure HTML text, no need for any element wrapper */
	Text(WriteFlow flow, String content)
	{
		this(flow, null, null, content);
	}
	
	@Override void preWrite(PrintWriter writer, DocResultTree doc) 
    	throws ReportException, SQLException, IOException
	{
		if (tag != null) {
			super.preWrite(writer, doc);
		}
	}
	
	@Override
	public void insideWrite(PrintWriter writer, DocResultTree doc) throws IOException
	{
		// print rather than println, so the text runs straight into whatever the closing write
		// emits.
		writer.print(content);
	}
	
	@Override void postWrite(PrintWriter writer, DocResultTree doc) 
    	throws ReportException, SQLException, IOException
	{	
		if (tag != null) {
			super.postWrite(writer, doc);
		}
	}
}
