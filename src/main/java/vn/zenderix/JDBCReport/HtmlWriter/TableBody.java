/*
 * A tbody element whose children are the given value cells.
 */
package vn.zenderix.JDBCReport.HtmlWriter;

public class TableBody extends Container
{
	public TableBody(WriteFlow flow, String cssClass, TableCellValue[] child)
	{
		super(flow, "tbody", cssClass, child);
	}
}
