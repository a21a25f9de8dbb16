package vn.zenderix.DBTools.Writers;

import java.io.File;
import java.util.Locale;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import vn.zenderix.DBTools.ESIException;

/**
 * Builds writer descriptors by type name: JSON, XML, XSLT or CSV (any case).
 */
public final class ESIWriterFactory {
	private ESIWriterFactory() {
	}

	public static ESIWriterDescriptor buildWriterDescriptor(String type) throws ESIException {
		switch (type == null ? "" : type.trim().toUpperCase(Locale.ROOT)) {
		case "JSON": return new ESIWriterJSONDescriptor();
		case "XML": return new ESIWriterXMLDescriptor();
		case "XSLT": return new ESIWriterXSLTDescriptor();
		case "CSV": return new ESIWriterCSVDescriptor();
		default: throw new ESIException("writer", "unknown writer type '" + type + "' (JSON, XML, XSLT, CSV)");
		}
	}

	/**
	 * A descriptor from &lt;writer type="..."&gt;; the other attributes are passed as config keys
	 * (keys the descriptor does not know are ignored). baseDir is not used: templates are resolved by
	 * the xsltPathResolver that the caller sets.
	 */
	public static ESIWriterDescriptor buildWriterDescriptor(File baseDir, Element elm) throws ESIException {
		ESIWriterDescriptor desc = buildWriterDescriptor(elm.getAttribute("type"));
		NamedNodeMap attrs = elm.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			if (!a.getName().equals("type")) desc.setConfigParam(a.getName(), a.getValue());
		}
		return desc;
	}
}
