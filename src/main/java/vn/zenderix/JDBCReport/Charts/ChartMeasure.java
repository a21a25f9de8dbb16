/*
 * Chart measure column: accepts only numeric column types, keeps optional styling attributes, and
 * writes them after the base column info, inside a "measure" value set when wrapped.
 */
package vn.zenderix.JDBCReport.Charts;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.JDBCReport.ResultColumn;

public class ChartMeasure  extends ResultColumn {
	
	private final String subChart; 
	private final String stroke; 
	private final String point; 
	private final String fill; 
	private final String highlight;
	

	public ChartMeasure(Element e) throws ESIException {
		super(e);
		// The type check runs right after the parent constructor reads the element, so a
		// non-numeric column fails before any styling attribute is read.
		if (!isNumber())
			throw new ESIException("Measure column's type must be number (int, float, decimal...)");
		// Each styling attribute is stored only when present, and null ones are skipped when
		// writing. An attribute that is present but empty is kept and still written.
		if (e.hasAttribute("subChart"))
			subChart = e.getAttribute("subChart"); 
		else
			subChart=null;
		if (e.hasAttribute("stroke"))
			stroke = e.getAttribute("stroke"); 
		else
			stroke = null;
		if (e.hasAttribute("point"))
			point = e.getAttribute("point"); 
		else
			point = null;
		if (e.hasAttribute("fill"))
			fill = e.getAttribute("fill"); 
		else
			fill = null;
		if (e.hasAttribute("highlight"))
			highlight = e.getAttribute("highlight"); 
		else
			highlight = null;
	}

	@Override
	public void writeColumnInfo(ESIWriter writer, boolean wrapper)
			throws ESIException {
		if (wrapper) writer.beginValueSet("measure");
		super.writeColumnInfo(writer, false);
		if (subChart != null) writer.writeValueSet("subChart",subChart);
		if (stroke != null) writer.writeValueSet("stroke",stroke);
		if (point != null) writer.writeValueSet("point",point);
		if (fill != null) writer.writeValueSet("fill",fill);
		if (highlight != null) writer.writeValueSet("highlight",highlight);
		if (wrapper) writer.endValueSet();
	}

}
