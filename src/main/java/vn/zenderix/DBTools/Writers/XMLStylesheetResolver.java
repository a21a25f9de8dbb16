package vn.zenderix.DBTools.Writers;

/**
 * Resolves the href of an &lt;?xml-stylesheet?&gt; instruction (client-side XSLT): base + template name.
 */
public class XMLStylesheetResolver {
	public static final XMLStylesheetResolver DEFAULT_XMLSTYLESHEET_RESOLVER = new XMLStylesheetResolver("");

	private final String base;

	public XMLStylesheetResolver(String base) {
		this.base = base != null ? base : "";
	}

	String getHref(String name) {
		return base + name;
	}
}
