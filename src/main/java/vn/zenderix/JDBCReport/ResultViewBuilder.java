/*
 * Base for view builders: it keeps the name and extension given at construction, and load() reads
 * view-width, view-height and view-class. Subclasses call super.load() first, then read their own
 * settings before build().
 */
package vn.zenderix.JDBCReport;

import java.io.File;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.Writers.ESITemplateResolver;

public abstract class ResultViewBuilder {
	
	protected final String dn;
	protected final String fileExt;
	protected String viewWidth = null, viewHeight = null, viewClass = null;
	protected ResultViewBuilder(String dn, String fileExt) throws ReportException {
		this.dn = dn;
		this.fileExt = fileExt;
	}
	
	public void load(File baseDir, Element elm) throws ReportException {
		if (elm.hasAttribute("view-width"))
			viewWidth = elm.getAttribute("view-width");
		if (elm.hasAttribute("view-height"))
			viewHeight = elm.getAttribute("view-height");
		if (elm.hasAttribute("view-class"))
			viewClass = elm.getAttribute("view-class");
	}
	public abstract ResultView build();
	
	/**
	 * No-op by default; builders with a template-based descriptor override it.
	 */
	public void setResolver(ESITemplateResolver xslResolver) throws ReportException {};

}
