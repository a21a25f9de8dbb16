/*
 * Finds XSLT stylesheets for reports, both as top-level templates and as targets of xsl:include or
 * xsl:import. Each lookup tries the configured directories in order, then stylesheets packaged
 * under META-INF/WebContent/xslt, but the packaged copy is used only for a fixed set of internal
 * names. findTemplate registers this resolver on the transformer factory, so includes inside the
 * stylesheets it compiles go through resolve. A missing template never yields null: findTemplate
 * compiles an error stylesheet that names it instead.
 */
package vn.zenderix.JDBCReport.Servlets.xslt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESITemplate;
import vn.zenderix.DBTools.Writers.ESITemplateResolver;
import vn.zenderix.DBTools.Writers.ESIWriterXSLTDescriptor;
import vn.zenderix.DBTools.Writers.XSLTTemplate;
import vn.zenderix.DBTools.Writers.XSLTTemplateResolver;

public class InternalReportXSLTResolver implements ESITemplateResolver, URIResolver {
	Logger logger= Logger.getLogger(InternalReportXSLTResolver.class.getName());

	private final String[] INTERNAL_XSLT_FILES= new String[] {
		"def-commons.xslt",
		"def-charts.xslt",
		"def-embed.xslt",
		"def-format.xslt",
		"def-forms.xslt",
		"def-results.xslt",
		"index.xslt",
		"report.xslt",
		"result.xslt",
		"result-commons.xslt",
		"result-tabulars.xslt"
	};

	/**
	 * Only names in this set may fall back to the classpath copy. Any other name is looked up on
	 * disk only.
	 */
	@SuppressWarnings("serial")
	private final Set<String> INTERNAL_XSLT_SET= Collections.unmodifiableSet(new HashSet<String>() {
		{
			addAll(Arrays.asList(INTERNAL_XSLT_FILES));
		}
	});

	private static final String PACKAGED_RESOURCES_PATH= "/META-INF/WebContent/xslt/";

	/**
	 * Holds the search directories in priority order. The caller's array is stored as-is, not
	 * copied.
	 */
	private final File[] tmplDir;

	// return a list of all configured paths
	@Override
	public String toString() {
		StringBuilder sb= new StringBuilder("XSLT Paths: ");
		for(int i=0; i< tmplDir.length; i++) {
			if(i>0)
				sb.append(", ");
			try {
				sb.append(tmplDir[i].getCanonicalPath());
			} catch (IOException e) {
				// If any one path cannot be made canonical, the whole listing is replaced by the
				// exception message.
				return e.getMessage();
			}
		}
		return sb.toString();
	}

	/**
	 * Implements an ESITemplateResolver for XSLT default templates
	 * @param dirs - directories where templates are searched for.
	 * 		if empty, the current working directory is used.
	 */
	public InternalReportXSLTResolver(File... dirs) {
		if(dirs.length== 0) {
			tmplDir= new File[1];
			tmplDir[0]= new File(System.getProperty("user.dir"));
		} else {
			tmplDir= dirs;
		}
	}

	@Override
	public Source resolve(String href, String base) throws TransformerException {
		File f= null;
		// Existence is the only test here, while findTemplate also requires a readable regular
		// file.
		for(File b: tmplDir) {
			File xsl= new File(b, href);
			if(xsl.exists()) {
				f= xsl;
				break;
			}
		}
		// When base is given, an existing sibling of base becomes the candidate; otherwise packaged
		// resources and the bare href are tried next.
		if(f== null && base != null) {
			File bf= new File(base);
			f= new File(bf.getParentFile(), href);
			if(!f.exists())
				f= null;
		}
		if(f== null) { // final try on internal xslt folder resource
			if(INTERNAL_XSLT_SET.contains(href)) {
				InputStream input= InternalReportXSLTResolver.class.getResourceAsStream(PACKAGED_RESOURCES_PATH + href);
				if(input!= null)
					return new StreamSource(input);
				logger.warning("Internal XSLT resource error: "+ href);
			}
			// This is also reached when a packaged resource is missing, so href is then tried
			// relative to the working directory. If that fails too, null is returned, which lets
			// the XSLT processor try its own resolution.
			f= new File(href);
		}
		if(f!= null && f.exists())
			return new StreamSource(f);
		return null;
	}

	@Override
	public ESITemplate findTemplate(String tmplName)
				throws ESIException {
		Templates t;
		TransformerFactory factory= ESIWriterXSLTDescriptor.getTransformerFactory();
		factory.setURIResolver(this); // allow loading of templates by different "include" or "import" XSLT tag
		for(File b: tmplDir) {
			File xsl= new File(b, tmplName);
			// The first readable regular file wins. Later directories are never consulted, even if
			// compiling this file fails.
			if(xsl.exists() && xsl.isFile() && xsl.canRead()) {
				Source source= new StreamSource(xsl);
				try {
					t= factory.newTemplates(source);
				} catch (TransformerConfigurationException e) {
					throw new ESIException("load template \""+ xsl.toString()+ "\" error", e);
				}
				return new XSLTTemplate(t);
			}
		}
		try {
			if(INTERNAL_XSLT_SET.contains(tmplName)) {
				InputStream input= InternalReportXSLTResolver.class.getResourceAsStream(PACKAGED_RESOURCES_PATH + tmplName);
				if(input!= null)
					try (input) {
						return new XSLTTemplate(factory.newTemplates(new StreamSource(input)));
					} catch (IOException e) {
						throw new ESIException("internal template \""+ tmplName+ "\" error", e);
					}
				logger.warning("Internal XSLT resource error: "+ tmplName);
			}
			// fall back to an error template mentioning the missing name
			StringBuilder sb = new StringBuilder(XSLTTemplateResolver.XSLT_RESOLVER_ERROR[0]);
			sb.append(tmplName);
			sb.append(XSLTTemplateResolver.XSLT_RESOLVER_ERROR[1]);
			// For example, a request for "x.xslt" compiles XSLT_RESOLVER_ERROR[0] + "x.xslt" +
			// XSLT_RESOLVER_ERROR[1], so the caller still gets a template that reports the missing
			// name.
			return new XSLTTemplate(factory.newTemplates(new StreamSource(new StringReader(sb.toString()))));
		} catch (TransformerConfigurationException e) {
			throw new ESIException("internal template \""+ tmplName+ "\" error", e);
		}
	}
}
