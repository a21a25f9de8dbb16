package vn.zenderix.DBTools.Writers;

import javax.xml.transform.Templates;

/**
 * An XSLT template: compiled Templates, shared by threads (a Transformer is made per use).
 */
public class XSLTTemplate implements ESITemplate {
	private final Templates templates;

	public XSLTTemplate(Templates t) {
		templates = t;
	}

	Templates getTemplates() {
		return templates;
	}
}
