/*
 * Abstract base for report charts: reads the shared attributes and an optional options text from a
 * chart element, then writes them through writeInfo. writeInfo calls writeJSONInfo, which
 * subclasses extend with their own columns. For XML or XSLT writers, the display fields go out as
 * XML and the JSON part goes into an embedded fragment writer built from one shared descriptor.
 * Other writers receive the JSON fields directly. Subclasses also supply the result columns their
 * chart reads.
 */
package vn.zenderix.JDBCReport.Charts;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.DBTools.Writers.ESIWriterFactory;
import vn.zenderix.DBTools.Writers.ESIWriterJSONDescriptor;
import vn.zenderix.DBTools.Writers.ESIWriterXML;
import vn.zenderix.DBTools.Writers.ESIWriterXSLT;
import vn.zenderix.JDBCReport.ReportException;
import vn.zenderix.JDBCReport.ResultColumn;

public abstract class ReportChart {

	protected final String type;
	protected final String description;
	protected final String viewWidth;
	protected final String viewClass;
	protected final String viewHeight;
	protected final String unit;
	protected final String options;
	
	/**
	 * Built once in the static block for all charts; if building fails, the stack trace is printed
	 * and the field stays null.
	 */
	protected static final ESIWriterJSONDescriptor infoDesc ; 
	
	static {
		ESIWriterJSONDescriptor desc = null;
		try
		{
			desc = (ESIWriterJSONDescriptor)ESIWriterFactory.buildWriterDescriptor("JSON");
			desc.setConfigParam("rootAsArray", false);
		} catch (ESIException e) {
			e.printStackTrace();
		}
		infoDesc = desc;
	}
	
	
	public ReportChart(String type, Element elm) throws ReportException {
		this.type = type;
		if (elm.hasAttribute("description"))
			description = elm.getAttribute("description"); 
		else
			description = null;
		if (elm.hasAttribute("unit"))
			unit = elm.getAttribute("unit"); 
		else
			unit = null;
		if (elm.hasAttribute("view-width"))
			viewWidth = elm.getAttribute("view-width"); 
		else
			viewWidth = null;
		if (elm.hasAttribute("view-height"))
			viewHeight = elm.getAttribute("view-height"); 
		else
			viewHeight = null;
		if (elm.hasAttribute("view-class"))
			viewClass = elm.getAttribute("view-class"); 
		else
			viewClass = null;
		
		String options = null;
		// When several options elements exist, the last one's text is kept.
		for (Node sub = elm.getFirstChild(); sub != null; sub = sub.getNextSibling()) {
			if (sub.getNodeType() == Node.ELEMENT_NODE) {
				switch (sub.getNodeName()) {
				case "options":
					options = sub.getTextContent();
				}
			}
		}
		this.options = options;
	}
	
	public final String getType() {
		return this.type;
	}
	
	public final String getDescription() {
		return this.description;
	}
	
	public final String getWidth() {
		return this.viewWidth;
	}
	
	public final String getOptions() {
		return this.options;
	}

	public final void writeInfo(ESIWriter writer) throws ESIException {
		writer.beginValueSet("chart");
		ESIWriter fragwriter;
		if (writer instanceof ESIWriterXML || writer instanceof ESIWriterXSLT) {
			((ESIWriterXML)writer).writeValueSetAsAttribute("type", type);
			((ESIWriterXML)writer).writeValueSetAsAttribute("description", description);
			// View fields and options are written only in the XML branch and only when set. Unit
			// is written only by writeJSONInfo, so the XML branch shows it only inside the JSON
			// fragment.
			if (viewWidth != null) ((ESIWriterXML)writer).writeValueSet("viewWidth", viewWidth);
			if (viewHeight != null) ((ESIWriterXML)writer).writeValueSet("viewHeight", viewHeight);
			if (viewClass != null) ((ESIWriterXML)writer).writeValueSet("viewClass", viewClass);
			if (options != null) {
				((ESIWriterXML)writer).writeValueSetStartTag("options");
		        ((ESIWriterXML)writer).writeCData(options);
		        ((ESIWriterXML)writer).writeValueSetEndTag();
			}
			// The fragment is opened and its document begun before the JSON fields are written,
			// then closed in reverse order after them, so the JSON lands inside the chart value
			// set.
			fragwriter = writer.beginFragmentWriter("JSONData",infoDesc);
	        fragwriter.beginDocument("JSONData");
		}
		else fragwriter = writer;
		
		writeJSONInfo(fragwriter);

        // Comparing references tells which branch ran: only the XML branch made a separate
        // fragment writer that must be closed.
        if (fragwriter != writer) {
        	fragwriter.endDocument();
	        writer.endFragmentWriter();
        }
		writer.endValueSet();
	}
	
	protected void writeJSONInfo(ESIWriter fragWriter) throws ESIException {
		fragWriter.writeValueSet("type", type);
		if (description != null) fragWriter.writeValueSet("description", description);
		if (unit != null) fragWriter.writeValueSet("unit", unit);		
	}
	
	abstract public ResultColumn[] getColumns();
}
