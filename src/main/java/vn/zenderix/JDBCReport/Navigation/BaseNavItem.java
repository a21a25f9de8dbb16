/*
 * Common base for navigation items built from XML item elements: the constructor reads the
 * optional name and title attributes, init binds the item to the loaded reports and groups, and
 * write emits it as an XML item. init is meant to run before write, since a report item written
 * before init shows as not-found.
 */
package vn.zenderix.JDBCReport.Navigation;

import java.util.List;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESIWriterXML;
import vn.zenderix.JDBCReport.ReportBuilder;
import vn.zenderix.JDBCReport.ReportException;
import vn.zenderix.JDBCReport.ReportGroup;

/**
 * The report navigation can includes several item type, all are extends BaseNavItem.
 */
public abstract class BaseNavItem
{	
	/** This name for navigation item, optional */
	protected final String name;
	/** Parent of current menu item */
	protected final BaseNavItem	parent;	
	/** Title of this menu item */
	protected String title;
	
	public BaseNavItem(Element elm, BaseNavItem parent) throws ReportException
	{
		// An empty name attribute counts as absent, so name becomes null; an empty title attribute
		// is kept as an empty string.
		if (elm.hasAttribute("name") && !elm.getAttribute("name").isEmpty()) {
			name = elm.getAttribute("name");
		} else name = null;
		if (elm.hasAttribute("title")) title = elm.getAttribute("title"); else title = null;		
		this.parent = parent;
	}
	
	public BaseNavItem(String name, BaseNavItem parent) {		
		this.name = name;
		this.parent = parent;
		this.title = null;
	}
	
	public final String getTitle() { return title; }
	public final void setTitle(String title) { this.title = title; }
	public final String getName() { return name; }
	public final BaseNavItem getParent() { return parent; }	
	public BaseNavItem[] getChildren() { return null; }
	
	public void writeBase(ESIWriterXML writer, String activeName) throws ESIException
	{
		writer.writeValueSetAsAttribute("name", name);
		// An item is marked active only when its name equals activeName; a null activeName never
		// matches.
		if (activeName != null && activeName.equals(name)) {
			writer.writeValueSetAsAttribute("active", "yes");
		}
		if (title != null) {			
			writer.writeValueSetAsAttribute("title", title);
		}
	}
	
	public abstract void write(ESIWriterXML writer, String activeName, List<String> activeList) throws ESIException;
	public abstract void init(List<ReportBuilder> rptList, List<ReportGroup> groupList);
  @Override
  public String toString() {
  	return new StringBuilder().append(getClass().getSimpleName()).append(" [name=").append(name)
  			.append("]: ").append(title).toString();
  }
}
