/*
 * A navigation item pointing at one report: init binds it to a ReportBuilder by name, taking the
 * report name, a fallback title and the report's role set, and write emits it unless the role
 * check hides it.
 */
package vn.zenderix.JDBCReport.Navigation;

import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESIWriterXML;
import vn.zenderix.JDBCReport.ReportBuilder;
import vn.zenderix.JDBCReport.ReportException;
import vn.zenderix.JDBCReport.ReportGroup;

public class ReportNavReport extends BaseNavItem
{
	/** Report Name */
	private String reportName = null;
	private Set<String> roleSet = null;
	
	public ReportNavReport(String name, BaseNavItem parent) 
	{		
		super(name, parent);
	}	
	
	public ReportNavReport(Element elm, BaseNavItem parent) throws ReportException
	{
		super(elm, parent);
	}
	
	public void init(ReportBuilder r)
	{
		assert(r != null) : "Can not assign null report to nav report item";
		reportName = r.getName();
		if (this.title == null) {
			// Title precedence: an explicit title, then the report's title, then the report's
			// name.
			if (r.getTitle() != null) setTitle(r.getTitle()); else setTitle(r.getName());
		}
    roleSet = r.newRoleSet();
	}
	
	public String getReportName() { return reportName; }

	@Override
	public void init(List<ReportBuilder> rptList, List<ReportGroup> groupList)
	{
		for (ReportBuilder rpt : rptList) {
			// name must be non-null here. The first report with that name is used. With no match,
			// reportName stays null and the item is written as not-found.
			if (name.equals(rpt.getName())) {
				init(rpt);
				break;
			}
		}		
	}
	
	@Override
	public void write(ESIWriterXML writer, String activeName, List<String> activeList) throws ESIException
	{
		// A null role set always shows the item; otherwise at least one active role must be in the
		// set, so roles {admin} with active [user, admin] show it. activeList must be non-null in
		// that case.
		if (roleSet != null) {
			boolean hidden = true;
			for (String role : activeList) {
				if (roleSet.contains(role)) hidden = false;
			}
			if (hidden) return;
		}
		writer.writeValueSetStartTag("item");
		writeBase(writer, activeName);
		if (reportName == null) {
			writer.writeValueSetAsAttribute("not-found", "yes");
		} else {
			writer.writeValueSetAsAttribute("report", reportName);
		}
		writer.writeValueSetEndTag(); // "item" 				
	}

}
