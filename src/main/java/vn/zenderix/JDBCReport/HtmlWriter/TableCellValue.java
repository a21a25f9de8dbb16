/*
 * A td element whose content step writes nothing, so any output comes from the pre- and post-write
 * inherited from Element.
 */
package vn.zenderix.JDBCReport.HtmlWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import vn.zenderix.JDBCReport.ReportException;

public class TableCellValue extends Element
{
  TableCellValue(WriteFlow flow, String cssClass)
  {
  	super(flow, "td", cssClass);
  }

	@Override void insideWrite(PrintWriter writer, DocResultTree doc) 
			throws ReportException, SQLException, IOException { }

}
