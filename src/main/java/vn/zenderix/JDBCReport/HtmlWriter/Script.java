/*
 * Writes an inline script element: preWrite opens the tag, insideWrite prints the script text
 * unescaped, and postWrite closes it.
 */
package vn.zenderix.JDBCReport.HtmlWriter;

import java.io.IOException;
import java.io.PrintWriter;

public final class Script  extends Base 
{	
	final String script;

	Script(WriteFlow flow, String script)
	{
		super(flow, "script");
		this.script = script;	  
	}	
	
  /**
   * Do pre write. Writes the opening script tag. 
   */
	@Override void preWrite(final PrintWriter writer, final DocResultTree doc) throws IOException
  {
		// The //<!-- and //--> markers sit behind JavaScript line comments, so the script engine
		// ignores them.
		writer.println(new StringBuilder(60).append('<').append(tag).append(">//<!--"));
  }
	
	@Override void insideWrite(PrintWriter writer, DocResultTree doc) throws IOException
	{
		writer.println(script);
	}
	
	@Override void postWrite(PrintWriter writer, DocResultTree doc) throws IOException
	{
		writer.println(new StringBuilder("//--></").append(tag).append('>').toString());
	}
}
