/*
 * Describes an HTML tabular output format: the content type and encoding are fixed constants, and
 * the constructor builds the page skeleton once as a head tree and a body tree of elements.
 * newWriter passes the descriptor itself with the output stream to HtmlWriter, while
 * newFragmentWriter asks an existing non-fragment writer to open a nested fragment and marks it as
 * one. The config methods store and return only the reportName setting.
 */
package vn.zenderix.JDBCReport.HtmlWriter;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;
import vn.zenderix.JDBCReport.ReportException;

/**
 * HTML Writer Descriptor for Web Report
 */
public class HtmlWriterDescriptor implements ESIWriterDescriptor
{
	private static final long			serialVersionUID			= 1L;
	
	public static final String	TABULAR_CONTENT_TYPE		= "text/html";
	public static final Charset	TABULAR_ENCODING			= Charset.forName("utf-8");	
	/** Report Name config key */	
	public static final String	CONFIG_REPORT_NAME		= "reportName";
	/** Result description - Description of the ESIResult */
	public static final String	CONFIG_RESULT_DESC		= "resultDescription";
	/** Sort Parameter name */
	public static final String	CONFIG_SORT_PARAM			= "sortParam";
	
	/**
	 * Keys advertised by getAvailableConfigKey; of these, only CONFIG_REPORT_NAME is acted on by
	 * setConfigParam and getConfigParam.
	 */
	static final String[]		CONFIG_KEYS						= new String[] { "resultName", 
																																CONFIG_REPORT_NAME, 
																																CONFIG_RESULT_DESC,
																																CONFIG_SORT_PARAM };
	
	/** Report Name (use id for multiple result in one page) */
	String										reportName										= null;
	
	/** Result Name (use id for multiple result in one page) */
	final String							resultName;
	
	/** Result description - Description of the ESIResult (use desc for display of result) */
	final String							resultDescription;
	
	/** Sort Parameter name */
	final String							sortParam;
	
	/**
	 * Head tree: the title holds resultName, escaped by Text, and the base element comes before
	 * the relative static links and scripts, so browsers resolve those paths against its href.
	 * That href is the value found under the key /report/report-base-url put in place of
	 * {{SOURCE}}, or the literal NULL when the lookup yields nothing.
	 */
	final Container						htmlHead;
	final Container						htmlBody;
	
	public HtmlWriterDescriptor(String resultName, String resultDescription, String sortParam) throws ReportException, ESIException
	{
		this.resultName = resultName;
		this.resultDescription = resultDescription;
		this.sortParam = sortParam;
		
		TableCellHeader[] rtabHeadCol = null; 
		TableCellValue[] rtabBodyCol = null;
		
		// HTML Skeleton		
		htmlHead = new Container(Base.WriteFlow.PREWRITE, "head", null,
			new Text(Base.WriteFlow.PREWRITE, "title", null, resultName),
			new ResourceLink(Base.WriteFlow.PREWRITE, "base", "{{SOURCE}}", "/report/report-base-url"),
			new ResourceLink(Base.WriteFlow.PREWRITE, "link", "static/ext-js/bootstrap/css/bootstrap.min.css"),
			new ResourceLink(Base.WriteFlow.PREWRITE, "link", "static/esi-report.css"),			
			new ResourceLink(Base.WriteFlow.PREWRITE, "script", "static/ext-js/jquery/jquery-2.1.3.min.js"),
			new ResourceLink(Base.WriteFlow.PREWRITE, "script", "static/ext-js/bootstrap/js/bootstrap.min.js"),
			new ResourceLink(Base.WriteFlow.PREWRITE, "script", "static/esi-result.js"));
		
		// Body tree: an h4 with the escaped resultDescription, a responsive div holding the table
		// of header and body rows, and a nav pager with previous and next links targeting #prev
		// and #next.
		htmlBody = new Container(Base.WriteFlow.SPLIT, "body", null,
			new Text(Base.WriteFlow.PREWRITE, "h4", null, resultDescription),

			// table with body
			new Container(Base.WriteFlow.SPLIT, "div", "table-responsive", 
				new Table(Base.WriteFlow.SPLIT, "table table-condensed table-bordered",
					new TableHeader(Base.WriteFlow.PREWRITE, null, rtabHeadCol),
					new TableBody(Base.WriteFlow.INSIDE, null, rtabBodyCol))),
			
			// paging
			new Container(Base.WriteFlow.POSTWRITE, "nav", null,
			new Container(Base.WriteFlow.POSTWRITE, "ul", "pager", 
				new Container(Base.WriteFlow.POSTWRITE, "li", null, 
					new Clickable(Base.WriteFlow.POSTWRITE, "a", null, "#prev", null, null, "previous")),				
				new Container(Base.WriteFlow.POSTWRITE, "li", null, 
					new Clickable(Base.WriteFlow.POSTWRITE, "a", null, "#next", null, null, "next")))));
	}

	@Override	
	public ESIWriter newWriter(OutputStream output) throws ESIException 
	{
		// Each call creates a new HtmlWriter over the given stream, sharing this descriptor and
		// its skeleton.
		return new HtmlWriter(this, output);
	}

	public ESIWriter newFragmentWriter(ESIWriter parent, String name) throws ESIException
	{
		// The assert runs only with assertions enabled; otherwise a null parent fails on the
		// isFragment call with a NullPointerException.
		assert(parent != null) : "Must call with parent.";
		
		// Fragments nest one level deep: a parent that is itself a fragment is rejected.
		if (parent.isFragment()) {
			throw new ESIException("Can not nested a fragment inside another fragment.");
		}
		
		ESIWriter writer = parent.beginFragmentWriter(name, this);
		writer.setWorkAsFragment();
		return writer;
	}
	
	@Override public Charset getEncoding() { return TABULAR_ENCODING; }
	public void setEncoding(Charset c) {}
	
	@Override public String getContentType() { return TABULAR_CONTENT_TYPE; }
	@Override public String getDescriptorType() { return "HTML-Tabular"; }
	
	public boolean isWriteMetaInfo() { return true; }
	public void setWriteMetaInfo(boolean newVal) {	}

	public boolean isRootIsArray() { return false; }
	public boolean isNameToLower() { return false; }
	
	public String[] getAvailableConfigKey() { return CONFIG_KEYS; }
	
	@Override 
	public void setConfigParam(String name, Object value) throws ESIException 
	{	
		switch (name) {
			// The value is cast, so a non-String value throws ClassCastException; any other key is
			// ignored, and a null name throws NullPointerException from the string switch.
			case CONFIG_REPORT_NAME: reportName = (String)value; break;
		}
	}
	
	/**
	 * Returns null for every key but reportName, and also while reportName is unset.
	 */
	public Object getConfigParam(String key)
	{
		switch (key) {
			case CONFIG_REPORT_NAME: return reportName;
		}
		return null;
	}
	
	public void setBaseDirectory(File dir) { 	}

}
