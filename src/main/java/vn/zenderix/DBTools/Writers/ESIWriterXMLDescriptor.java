package vn.zenderix.DBTools.Writers;

import java.io.OutputStream;

import vn.zenderix.DBTools.ESIException;

/**
 * Descriptor of ESIWriterXML (text/xml). Keys beside the layout ones: xsltURI and xsltPath; with both,
 * the document carries &lt;?xml-stylesheet href="{xsltPath}{xsltURI}"?&gt; (client-side XSLT).
 */
public class ESIWriterXMLDescriptor extends ESIWriterBaseDescriptor {
	String xsltURI, xsltPath;

	public ESIWriterXMLDescriptor() {
	}

	@Override
	public ESIWriter newWriter(OutputStream output) throws ESIException {
		return new ESIWriterXML(this, output);
	}

	@Override
	public String getContentType() {
		return "text/xml";
	}

	@Override
	public String getDescriptorType() {
		return "XML";
	}

	@Override
	public void setConfigParam(String name, Object value) throws ESIException {
		if ("xsltURI".equals(name)) xsltURI = text(value, null);
		else if ("xsltPath".equals(name)) xsltPath = text(value, null);
		else super.setConfigParam(name, value);
	}

	/** The href of the xml-stylesheet instruction, null for none. */
	String stylesheetHref() {
		return xsltURI != null && xsltPath != null ? new XMLStylesheetResolver(xsltPath).getHref(xsltURI) : null;
	}
}
