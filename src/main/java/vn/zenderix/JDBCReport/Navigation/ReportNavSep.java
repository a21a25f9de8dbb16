/*
 * A separator navigation item: it binds to nothing and writes an item flagged as a separator.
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
 * Separator, for menu item
 */
public class ReportNavSep extends BaseNavItem
{
	public ReportNavSep(Element elm, BaseNavItem parent) throws ReportException
	{
		super(elm, parent);
	}

	@Override public void init(List<ReportBuilder> rptList, List<ReportGroup> groupList) { }

	@Override
	public void write(ESIWriterXML writer, String activeName, List<String> activeList) throws ESIException
	{
		// separator will not written base
		writer.writeValueSetStartTag("item");
		// The separator flag is the only attribute, so no name, title or active marker appears,
		// whatever activeName is.
		writer.writeValueSetAsAttribute("separator", "yes");
		writer.writeValueSetEndTag(); // "item"   
	}
	
}
