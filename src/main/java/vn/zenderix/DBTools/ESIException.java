package vn.zenderix.DBTools;

/**
 * Checked exception of the DBTools library. The optional leading name identifies the object in error
 * (a parameter, a variable, a statement id); getMessage() then reads "name: message".
 */
public class ESIException extends Exception {
	private static final long serialVersionUID = 1L;

	public ESIException(String message) {
		super(message);
	}

	public ESIException(Throwable cause) {
		super(text(cause), cause);
	}

	/** The string is either a message or the name of the object in error; both read well. */
	public ESIException(String nameOrMessage, Throwable cause) {
		super(join(nameOrMessage, text(cause)), cause);
	}

	public ESIException(String name, String message) {
		this(name, message, null);
	}

	public ESIException(String name, String message, Throwable cause) {
		super(join(join(name, message), text(cause)), cause);
	}

	private static String join(String a, String b) {
		return a == null ? b : b == null ? a : a + ": " + b;
	}

	private static String text(Throwable cause) {
		if (cause == null) return null;
		return cause.getMessage() != null ? cause.getMessage() : cause.toString();
	}

	@Override
	public String toString() {
		String m = getMessage();
		return m != null ? m : getClass().getSimpleName();
	}
}
