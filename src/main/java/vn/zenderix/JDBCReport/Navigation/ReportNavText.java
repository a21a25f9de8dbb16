/*
 * Navigation leaf that carries text: the constructor keeps the element's text content and an
 * optional key attribute, and write emits an item element with the base attributes, the key and
 * the text as CDATA. It has nothing to resolve against reports or groups.
 */
package vn.zenderix.JDBCReport.Navigation;

import java.util.List;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESIWriterXML;
import vn.zenderix.JDBCReport.ReportBuilder;
import vn.zenderix.JDBCReport.ReportException;
import vn.zenderix.JDBCReport.ReportGroup;

public class ReportNavText extends BaseNavItem {
	private final String text;
	private final String key;
	
	public ReportNavText(Element elm, BaseNavItem parent) throws ReportException {
		super(elm, parent);
		// getTextContent joins the text of all descendants, so any nested markup inside the
		// element is flattened into plain text.
		this.text = elm.getTextContent();
		
        if (elm.hasAttribute("key")) {
            this.key = elm.getAttribute("key");
        } else {
            this.key = null;
        }
	}
	
	@Override
	public void init(List<ReportBuilder> rptList, List<ReportGroup> groupList) {}
	
	@Override
	public void write(ESIWriterXML writer, String activeName, List<String> activeList) throws ESIException {
		writer.writeValueSetStartTag("item");
		this.writeBase(writer, activeName);
		
        // An empty key attribute is treated like a missing one, so no key attribute is written.
        if (this.key != null && !this.key.isEmpty()) {
            writer.writeValueSetAsAttribute("key", this.key);
        }
		
        // Whitespace-only text is not empty and is still written as CDATA.
        if (this.text != null && !this.text.isEmpty()) {
            writer.writeCData(this.text);
        }
        
        writer.writeValueSetEndTag();
	}
}
