package vn.zenderix.DBTools.Writers;

/**
 * XSLT resolver constants: XSLT_RESOLVER_ERROR[0] + name + XSLT_RESOLVER_ERROR[1] is a stylesheet
 * rendering the HTML page "XSLT template not found: name" (the name is taken as text).
 */
public final class XSLTTemplateResolver {
	public static final String[] XSLT_RESOLVER_ERROR = {
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:output method=\"html\" encoding=\"UTF-8\"/><xsl:variable name=\"name\"><![CDATA[",
		"]]></xsl:variable><xsl:template match=\"/\"><html><head><title>XSLT template not found</title></head>"
			+ "<body><h1>XSLT template not found: <xsl:value-of select=\"$name\"/></h1></body></html>"
			+ "</xsl:template></xsl:stylesheet>"
	};

	private XSLTTemplateResolver() {
	}
}
