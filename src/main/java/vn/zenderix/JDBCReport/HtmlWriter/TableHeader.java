/*
 * A thead element whose children are the given header cells.
 */
package vn.zenderix.JDBCReport.HtmlWriter;

public class TableHeader extends Container
{	
	public TableHeader(WriteFlow flow, String cssClass, TableCellHeader[] child)
	{
		super(flow, "thead", cssClass, child);
	}
}
