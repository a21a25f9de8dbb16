/*
 * A navigation item whose click runs a JavaScript action taken from the action attribute; it needs
 * no binding, so init does nothing.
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
 * Click event handled by javascript action code.
 */
public class ReportNavAction extends BaseNavItem
{
	/** Action code that will be execute by javascript */
	private String action = null;
	
	public ReportNavAction(Element elm, BaseNavItem parent) throws ReportException
	{
		super(elm, parent);
		// A missing action attribute leaves action null.
		if (elm.hasAttribute("action")) action = elm.getAttribute("action");
		// Without a title the name is used: name refresh gives "refresh (click)", and a null name
		// gives "null (click)" by string concatenation.
		if (title == null) title = name + " (click)";
	}
	
	@Override
	public void write(ESIWriterXML writer, String activeName, List<String> activeList) throws ESIException
	{
		writer.writeValueSetStartTag("item");
		writeBase(writer, activeName);
		writer.writeValueSetAsAttribute("onclick", action);
		writer.writeValueSetEndTag(); // "item" 		
	}

	@Override
	public void init(List<ReportBuilder> rptList, List<ReportGroup> groupList)
	{
	}


}
