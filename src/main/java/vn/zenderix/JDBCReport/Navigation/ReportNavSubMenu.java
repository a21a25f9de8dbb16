/*
 * Builds a navigation submenu node from an XML element. The constructor turns each direct child
 * element named item into a child node through ReportNav.newItem, passing this node as the parent,
 * and keeps those nodes in a fixed array. init and write then walk that array in document order,
 * so initialisation and XML output recurse through the whole subtree below the submenu.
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

public class ReportNavSubMenu extends BaseNavItem {
	/**
	 * Child nodes in the order their item elements appear; never null, and empty when the element
	 * has no item children.
	 */
	private final BaseNavItem[] items;
	
	public ReportNavSubMenu(Element elm, BaseNavItem parent) throws ReportException {
		super(elm, parent);
		List<BaseNavItem> itemlist = new ArrayList<>();
		for (Node child = elm.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Text, comments and other non-element nodes between children are skipped, as are
			// elements with any other name.
			if (child.getNodeType() != Node.ELEMENT_NODE) continue;
			if (!child.getNodeName().equals("item")) continue;
			itemlist.add(ReportNav.newItem((Element)child, this));
		}
		this.items = new BaseNavItem[itemlist.size()];
		itemlist.toArray(this.items);
		// Fallback title when the base constructor left none, e.g. name reports with 3 item
		// children gives "reports (3 items)".
		if (this.title == null) {
			this.title = this.name +" ("+ this.items.length +" items)";
		}
	}
	
	@Override
	public void init(List<ReportBuilder> rptList, List<ReportGroup> groupList) {
		for (BaseNavItem i : this.items) {
			i.init(rptList, groupList);
		}
	}
	
	public BaseNavItem[] getItems() { return this.items; }
	@Override
	public BaseNavItem[] getChildren() { return this.items; }

	@Override
	public void write(ESIWriterXML writer, String activeName, List<String> activeList) throws ESIException {
		writer.writeValueSetStartTag("item");
		this.writeBase(writer, activeName);
		// Marks the item as having nested items; the sub-items wrapper then holds each child's own
		// item element, written with the same active name and list.
		writer.writeValueSetAsAttribute("sub-scan", "yes");
		
		writer.writeValueSetStartTag("sub-items");
		for (BaseNavItem i : this.items) { i.write(writer, activeName, activeList); }
		writer.writeValueSetEndTag();
		
		writer.writeValueSetEndTag();
	}	
}
