/*
 * A th element holding the escaped title as bare text, followed by an optional sort button, all
 * written with one flow.
 */
package vn.zenderix.JDBCReport.HtmlWriter;

public class TableCellHeader extends Container
{
  TableCellHeader(WriteFlow flow, String cssClass, String title, Clickable sortButton)
  {
  	super(flow, "th", cssClass, new Text(flow, title), sortButton);
  }
  
  TableCellHeader(WriteFlow flow, String cssClass, String title)
  {
  	super(flow, "th", cssClass, new Text(flow, title));
  }
  
}
