/*
 * A navigation item that expands into one report item per report of a group. init looks up the
 * group by name and creates the report items; write applies the group's role check and then writes
 * those items in place, with no element for the group itself.
 */
package vn.zenderix.JDBCReport.Navigation;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESIWriterXML;
import vn.zenderix.JDBCReport.ReportBuilder;
import vn.zenderix.JDBCReport.ReportException;
import vn.zenderix.JDBCReport.ReportGroup;

/**
 * Group contains all report of the GROUP in the ReportBuild.
 */
public class ReportNavReportGroup extends BaseNavItem
{
	private ReportNavReport[] items = null;
	/** the group refer to, could be null */
	private ReportGroup group = null;
	
	public ReportNavReportGroup(Element elm, BaseNavItem parent) throws ReportException
	{
		super(elm, parent);
	}

	@Override
	public void init(List<ReportBuilder> rptList, List<ReportGroup> groupList)
	{
		if (name != null) {
			for (ReportGroup g : groupList) {
				if (name.equals(g.getName())) {
					group = g;
					break;
				}
			}
		}
		
		// A null name collects reports with no group; otherwise a report matches when its group
		// string equals this name, even if no ReportGroup of that name was found.
		List<ReportBuilder> matched = new LinkedList<>();
		for (ReportBuilder r : rptList) {
			if (((r.getGroup() == null && this.name == null) ||
			    (r.getGroup() != null && this.name != null && r.getGroup().equals(this.name)))) {
				matched.add(r);
			}
		}
		// With no match items stays null, so write outputs nothing and getReportNames returns
		// null.
		if (matched.size() > 0) {
			items = new ReportNavReport[matched.size()];
			int i = 0;
			for (ReportBuilder r : matched) {
				assert(r != null) : "ReportBuilder is null";
				// Each child gets this item's parent, not this item, and is bound directly to its
				// report, so its name equals the report name.
				items[i] = new ReportNavReport(r.getName(), parent);
				items[i].init(r);				
				i++;
			}
		}
	}

	@Override
	public void write(ESIWriterXML writer, String activeName, List<String> activeList) throws ESIException
	{
		if (group != null && group.getRoles() != null && group.getRoles().length > 0) {
			boolean hidden = true;
			for (String r : group.getRoles()) {
				// binarySearch needs activeList sorted in natural order; with an unsorted list a
				// held role can be missed.
				if (Collections.binarySearch(activeList, r) >= 0) hidden = false;
			}
			if (hidden) return;
		}
		
		if (items != null) {
			for (BaseNavItem i : items) {
				i.write(writer, activeName, activeList);
			}
		}
	}
	
	public ReportNavReport[] getItems() { return items; }

	public String[] getReportNames()
	{
		if (items == null) return null;
		String[] names = new String[items.length];
		for (int i = 0; i < names.length; i++) names[i] = items[i].getReportName();
		return names;
	}
}
