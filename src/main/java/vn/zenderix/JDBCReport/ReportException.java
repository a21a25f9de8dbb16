/*
 * Checked exception for report loading and building that keeps its own message text and returns it
 * from getMessage, separately from the message held by Throwable.
 */
package vn.zenderix.JDBCReport;

public class ReportException extends Exception {
	private static final long	serialVersionUID	= -5088314342829650407L;
	private String	message = null;
	
	public ReportException() {
		super();	
	}

    public ReportException(String message) {
        super(message);
    	this.message = message;
    }
    
	public ReportException(Throwable t) {
		super(t);
		message = "Cascaded exception: "+t.getMessage();	
	}

	/**
	 * Joins both texts, so the message "Custom XSLT 'a.xsl' of report r was invalid" with cause
	 * message "bad" gives "...was invalid, bad".
	 */
	public ReportException(String message, Throwable t) {
		super(t);
		this.message = message + ", " + t.getMessage();
	}

	/**
	 * Appends the whole cause chain after the message, each cause quoted. The no-argument
	 * constructor leaves message null, which prints as "null".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();	
		sb.append(ReportException.class.getSimpleName()).append(": ");	
		sb.append(message);
		Throwable c = getCause();
		while( c!=null ) {
			sb.append( ", caused \"").append(c.toString()).append('\"');	
			c=c.getCause();
		}
		return sb.toString();
	}
	
	@Override
	public String getMessage() {
		return message;
	}
}
