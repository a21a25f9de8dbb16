/*
 * Resolves stylesheet includes and imports for an XSLT processor. It looks for the referenced file
 * under each configured directory in constructor order, then beside the including stylesheet.
 */
package vn.zenderix.JDBCReport;

import java.io.File;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class ReportXSLTURIResolver implements URIResolver {
	private final File[] basePath;
	
	public ReportXSLTURIResolver(String ... base) {
		basePath = new File[base.length]; 
		for (int i= 0; i < basePath.length; i++) {
			basePath[i] = new File(base[i]);
		}
	}

	@Override
	public Source resolve(String href, String base) throws TransformerException {
		File f = null;
		for (File b : basePath) {
			File xsl = new File(b, href);
			if (xsl.exists()) {
				f = xsl;
				break;
			}
		}

		// Without a base (a stylesheet loaded with no system id) there is nothing to look beside.
		if (f == null && base != null)  {
			File bf = new File(base);
			f = new File(bf.getParentFile(), href);
		}
		// Returning null lets the transformer fall back to its own resolution of href.
		if (f != null && f.exists())
			return new StreamSource(f);
		return null;
	}

}
