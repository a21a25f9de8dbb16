/*
 * Builds the navigation menu from an XML element, turning each direct item child into a typed item
 * through newItem, in document order. initNav then binds every top-level item to the loaded
 * reports and groups, writeNav emits a nav element with its align attribute followed by every
 * item, and getNavItemByName searches the whole item tree.
 */
package vn.zenderix.JDBCReport.Navigation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESIWriterXML;
import vn.zenderix.JDBCReport.ReportBuilder;
import vn.zenderix.JDBCReport.ReportException;
import vn.zenderix.JDBCReport.ReportGroup;

/**
 * Report navigation menu, all item will sorted IN ORDER displayed
 */
public class ReportNav
{
	private final BaseNavItem[] items;
	/**
	 * Defaults to left; any align attribute, even an empty one, replaces it.
	 */
	private String align = "left";
	public ReportNav(Element elm) throws ReportException 
	{
		if (elm.hasAttribute("align")) align = elm.getAttribute("align");				
		List<BaseNavItem> itemlist = new ArrayList<>();
		// Only element children named item are read; text, comments and other elements are
		// skipped, and order is kept.
		for (Node child = elm.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("item")) {
				itemlist.add(newItem((Element)child, null));
			}
		}
		items = new BaseNavItem[itemlist.size()];    
    itemlist.toArray(items);
	}
	
	public static final BaseNavItem newItem(Element elm, BaseNavItem parent) throws ReportException
	{
		// A missing or unsupported type throws, and the constructor passes that on, so one bad
		// item rejects the whole menu.
		if (!elm.hasAttribute("type")) throw new ReportException("Navigation item must define 'type' attribute!");
		switch (elm.getAttribute("type")) {
			case "text": return new ReportNavText(elm, parent);
			case "action": return new ReportNavAction(elm, parent);
			case "sub-menu": return new ReportNavSubMenu(elm, parent);
			case "separator": return new ReportNavSep(elm, parent);
			case "url": return new ReportNavURL(elm, parent);
			case "report": return new ReportNavReport(elm, parent);
			case "report-group": return new ReportNavReportGroup(elm, parent);
			default: 
				throw new ReportException("Navigation item type='" + elm.getAttribute("type") + "' not supported!");
		}
	}
	
	public BaseNavItem[] getItems() { return items; }	
	
	public final void initNav(List<ReportBuilder> rptList, List<ReportGroup> groupList)
	{
		for (BaseNavItem i : items) {
			i.init(rptList, groupList);
		}
	}
	
	public final void writeNav(ESIWriterXML writer, String activeName, List<String> activeList) throws ESIException
	{
		writer.writeValueSetStartTag("nav");
		writer.writeValueSetAsAttribute("align", align);
		for (BaseNavItem i : items) {
			i.write(writer, activeName, activeList);
		}
		writer.writeValueSetEndTag(); // "nav"
	}
	
	/**
	 * Depth-first search that checks each item before its children and returns the first match; it
	 * descends only into sub-menus and report groups. navName must be non-null since equals is
	 * called on it, and report-group children exist only after initNav, so before then they are
	 * not found.
	 */
	private static BaseNavItem _scanItem(BaseNavItem[] items, String navName)
	{
		if (items != null) {
			for (BaseNavItem i : items) {
				if (navName.equals(i.getName())) return i;
				if (i instanceof ReportNavSubMenu) {
					BaseNavItem f = _scanItem(((ReportNavSubMenu)i).getItems(), navName);
					if (f != null) return f;
				} else if (i instanceof ReportNavReportGroup) {
					BaseNavItem f = _scanItem(((ReportNavReportGroup)i).getItems(), navName);
					if (f != null) return f;
				}
			}
		}
		return null;
	}
	
	/**
	 * Find navigation item by name, searching sub-menus and report groups too.
	 */
	public BaseNavItem getNavItemByName(String navName)
	{
		return _scanItem(items, navName);
	}
	
	
}
