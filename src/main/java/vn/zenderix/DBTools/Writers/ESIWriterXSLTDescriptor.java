package vn.zenderix.DBTools.Writers;

import java.io.OutputStream;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;

import vn.zenderix.DBTools.ESIException;

/**
 * Descriptor of ESIWriterXSLT (text/html): the XML of ESIWriterXMLDescriptor transformed on the server
 * by the template that xsltPathResolver finds for xsltURI (looked up at the first newWriter, then
 * cached). rowPartS, when set, is passed as the stylesheet parameter of the same name.
 */
public class ESIWriterXSLTDescriptor extends ESIWriterXMLDescriptor {
	private ESITemplateResolver resolver;
	String rowPartS;
	private volatile Templates templates;

	public ESIWriterXSLTDescriptor() {
	}

	/** A new factory on each call (callers set their own URIResolver on it). */
	public static TransformerFactory getTransformerFactory() {
		return TransformerFactory.newInstance();
	}

	@Override
	public ESIWriter newWriter(OutputStream output) throws ESIException {
		return new ESIWriterXSLT(this, output, templates());
	}

	@Override
	public String getContentType() {
		return "text/html";
	}

	@Override
	public String getDescriptorType() {
		return "XSLT";
	}

	@Override
	public synchronized void setConfigParam(String name, Object value) throws ESIException {
		if ("xsltPathResolver".equals(name)) {
			if (value != null && !(value instanceof ESITemplateResolver))
				throw new ESIException(name, "an ESITemplateResolver is required, not " + value.getClass().getName());
			resolver = (ESITemplateResolver) value;
			templates = null;
		} else if ("rowPartS".equals(name)) {
			rowPartS = text(value, null);
		} else {
			super.setConfigParam(name, value);
			if ("xsltURI".equals(name)) templates = null;
		}
	}

	/** The client-side instruction is never written: the transform runs here. */
	@Override
	String stylesheetHref() {
		return null;
	}

	private Templates templates() throws ESIException {
		Templates t = templates;
		if (t != null) return t;
		synchronized (this) {
			if (templates == null) {
				if (xsltURI == null) throw new ESIException("xsltURI", "no XSLT template is set");
				if (resolver == null) throw new ESIException(xsltURI, "no XSLT template resolver is set");
				ESITemplate found = resolver.findTemplate(xsltURI);
				if (!(found instanceof XSLTTemplate)) throw new ESIException(xsltURI, "not an XSLT template");
				templates = ((XSLTTemplate) found).getTemplates();
			}
			return templates;
		}
	}
}
