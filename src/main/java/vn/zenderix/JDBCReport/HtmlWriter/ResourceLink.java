/*
 * Writes one HTML resource reference (base, script, iframe, link or image) whose URL comes from a
 * fixed pattern, a value looked up in the document tree by key, or both. All of the element's
 * opening is done in preWrite, which resolves the source and writes the start tag; postWrite
 * closes only script and iframe, and insideWrite writes nothing.
 */
package vn.zenderix.JDBCReport.HtmlWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCReport.ReportException;

public final class ResourceLink extends Base
{
	/**
	 * Document lookup key; when null, no value is fetched and the pattern or placeholder text is
	 * used alone.
	 */
	final String										key;
	/**
	 * Tag option: the rel of a link, the class of an image, or srcdoc to make an iframe embed
	 * markup.
	 */
	final String 										opt;
	final String										pattern;
	
	ResourceLink(WriteFlow flow, String tag, String pattern, String key, String opt)
	{
		super(flow, tag);
		this.key = key;
		this.pattern = pattern;
		this.opt = opt;
	}
	
	ResourceLink(WriteFlow flow, String tag, String pattern, String key) {
		this(flow, tag, pattern, key, null);
	}

	ResourceLink(WriteFlow flow, String tag, String pattern) {
		this(flow, tag, pattern, null, null);
	}

	
  /**
   * Do pre write. For ResourceLink, preWrite writes the whole opening element. 
   */
	@Override public void preWrite(final PrintWriter writer, final DocResultTree doc) 
		throws ReportException, IOException
  {		
		String src;
		ESIValue data = null;
		if (key != null) data = doc.getValue(key);
		StringBuilder sb = new StringBuilder();
		// An iframe's srcdoc takes the value as markup, HTML-escaped below, not as a URL.
		final boolean srcdoc = tag.equals("iframe") && "srcdoc".equals(opt);
		// Example: pattern static/esi-report.css with no key has no placeholder and stays
		// unchanged; pattern {{SOURCE}} with a value found under its key becomes the URL-escaped
		// value, and with no value becomes the literal NULL.
		if (pattern != null) {
			if (data != null)
				src = pattern.replace("{{SOURCE}}", srcdoc ? data.toString() : escapeURL(data.toString()));
			else src = pattern.replace("{{SOURCE}}", "NULL");				
		} else if (data != null) {
			// With no pattern the value alone is the source; with neither, src is the fixed text
			// no-link-data.
			src = srcdoc ? data.toString() : escapeURL(data.toString());
		} else src = "no-link-data";

		switch (tag) {
			case "base":
				sb.append("<base href=\"").append(src).append("\">");
				break;
			case "script":
				sb.append("<script src=\"").append(src).append("\">");				
				break;
			case "iframe":				
				if (opt != null && opt.equals("srcdoc"))
					sb.append("<iframe class=\"html-resourcelink\" srcdoc=\"").append(escapeHTML(src)).append("\">");
				else
					sb.append("<iframe class=\"html-resourcelink\" src=\"").append(src).append("\">");
				break;
			case "link":
				// A given opt replaces the default stylesheet rel and its text/css type.
				if (opt != null) {
					sb.append("<link rel=\"").append(opt).append("\" href=\"").append(src).append("\">");					
				} else {
					sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(src).append("\">");
				}
				break;
			case "image": 
				if (opt != null)
					sb.append("<img class=\"")
						.append(opt).append("\" alt=\"\" src=\"").append(src).append("\">");			
				else
					sb.append("<img class=\"html-resourcelink\" alt=\"\" src=\"").append(src).append("\">");
				break;
			default:
				// An unknown tag writes an HTML comment instead of throwing; postWrite then writes
				// nothing for it.
				sb.append("<!-- unsupported ResourceLink type ").append(tag).append(" -->");
		}
		writer.println(sb.toString());
  }
	
	@Override void insideWrite(PrintWriter writer, DocResultTree doc) 
			throws ReportException, SQLException, IOException { }
	
	@Override void postWrite(PrintWriter writer, DocResultTree doc) 
			throws ReportException, IOException { 
		
		// Only script and iframe need an end tag; base, link and img are void elements in HTML and
		// are complete after preWrite.
		switch (tag) {
			case "script": writer.println("</script>"); break;
			case "iframe": writer.println("</iframe>"); break;
			default: break;
		}		
	}
	
}
