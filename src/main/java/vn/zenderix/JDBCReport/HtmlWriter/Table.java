package vn.zenderix.JDBCReport.HtmlWriter;

public class Table extends Container
{
	/**
	 * @param flow Write flow 
	 * @param cssClass    Nullable
	 * @param caption     Nullable
	 * @param header      Nullable
	 * @param body        Nullable
	 */
  public Table(WriteFlow flow, String cssClass, Text caption, TableHeader header, TableBody body)
	{
  	// Children are passed as caption, header, body, which keeps the caption as the first child of
  	// the table.
  	super(flow, "table", cssClass, caption, header, body);
	}
  
	/**
	 * All Table with no caption ...
	 * 
	 * @param flow Write flow 
	 * @param cssClass    Nullable
	 * @param header      Nullable
	 * @param body        Nullable
	 */
  public Table(WriteFlow flow, String cssClass, TableHeader header, TableBody body)
	{
  	// The same as the constructor above, but without a caption.
  	super(flow, "table", cssClass, header, body);
	}
  
  
}
