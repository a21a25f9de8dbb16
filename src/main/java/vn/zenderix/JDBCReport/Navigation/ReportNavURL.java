/*
 * Navigation leaf that links to a URL. The constructor requires a url attribute and parses it into
 * a URI, so a malformed value fails at load time as a ReportException, and it keeps an optional
 * target. write emits an item element with the base attributes, the URI text and the target when
 * one was given; init has nothing to resolve.
 */
package vn.zenderix.JDBCReport.Navigation;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESIWriterXML;
import vn.zenderix.JDBCReport.ReportBuilder;
import vn.zenderix.JDBCReport.ReportException;
import vn.zenderix.JDBCReport.ReportGroup;

public class ReportNavURL extends BaseNavItem {
	private final URI url;
	private final String target;
	
	public ReportNavURL(Element elm, BaseNavItem parent) throws ReportException {
		super(elm, parent);
		// Checked before parsing, since getAttribute on a missing attribute returns an empty
		// string rather than failing.
		if (!elm.hasAttribute("url")) { throw new ReportException("Item url must define 'url' attribute"); }
		// A present but empty target is kept and written as an empty attribute; only a missing one
		// is omitted.
		if (elm.hasAttribute("target")) {
			this.target = elm.getAttribute("target");
		} else {
			this.target = null;
		}
		try {
			this.url = new URI( elm.getAttribute("url") );
		} catch (URISyntaxException e) {
			throw new ReportException("URL is not valid: "+ e.getMessage());
		}
	}
	
	@Override
	public void init(List<ReportBuilder> rptList, List<ReportGroup> groupList) {}
	
	@Override
	public void write(ESIWriterXML writer, String activeName, List<String> activeList) throws ESIException {
		writer.writeValueSetStartTag("item");
		this.writeBase(writer, activeName);
		
        writer.writeValueSetAsAttribute("url", this.url.toString());
        
        if (this.target != null) {
            writer.writeValueSetAsAttribute("target", this.target);
        }
        
        writer.writeValueSetEndTag();
	}
}
