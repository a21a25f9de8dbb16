package vn.zenderix.DBTools.RestApi;

/**
 * Checked error of a REST call (an authorization that could not be decided, a bad setting); the
 * servlet answers it with HTTP 500.
 */
public class RESTException extends Exception {
	private static final long serialVersionUID = 1L;

	public RESTException(String message) {
		super(message);
	}

	/** An error of the entity's statement, e.g. its authorization query failed. */
	public RESTException(RESTEntity entity, Throwable cause) {
		super((entity != null ? entity.getEntityDN() + ": " : "") + (cause != null ? cause.getMessage() : null), cause);
	}
}
