/*
 * Extends a result column with HTML table settings read from its "output" element: comma-separated
 * sort keys, background, width, a "style" text and per-column "case" class switches. The
 * constructors take these once and keep them final. writeColumnInfo() appends them after the base
 * column info, optionally wrapped in a value set named after the column.
 */
package vn.zenderix.JDBCReport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.Writers.ESIWriter;

public class ResultTableColumn extends ResultColumn {
	private final String[] sortKey;
	private final String bgcolor;
	private final String width;
	private final ResultClassSwitch[] classSwitch;
	private final String style;
	public ResultTableColumn (int col, Element e) throws ESIException {
		super(col, e);
		if (e.hasAttribute("sortKey")) {
			// The split trims spaces around commas, so "a , b,c" gives ["a", "b", "c"].
			this.sortKey = e.getAttribute("sortKey").split("\\s*,\\s*");
		} else sortKey = null;
		if (e.hasAttribute("background")) {
			this.bgcolor = e.getAttribute("background");
		} else bgcolor = null;
		if (e.hasAttribute("width")) {
			this.width = e.getAttribute("width");
		} else width = null;
		// "case" children become class switches, and the text of a "style" child becomes the
		// style; with several style elements the last one wins.
		if (e.hasChildNodes()) {
			String style = null;
			ArrayList<ResultClassSwitch> swList = new ArrayList<ResultClassSwitch>();
			for (Node sub = e.getFirstChild(); sub != null; sub = sub.getNextSibling()) {
				if (sub.getNodeType() == Node.ELEMENT_NODE) {
					if (sub.getNodeName().equals("case")) {
						swList.add(new ResultClassSwitch((Element)sub));
					} else if (sub.getNodeName().equals("style")) {
						style = sub.getTextContent();
					}
				}
			}
			if (swList.size() > 0) {
				this.classSwitch = new ResultClassSwitch[swList.size()];
				swList.toArray(classSwitch);
			} else classSwitch = null;
			this.style = style;
		} else {
			this.classSwitch = null;
			this.style = null;
		}
	}
	public ResultTableColumn (Element e) throws ESIException {
		// Takes the index from the column attribute, or 0 when only columnName is present.
		this(e.hasAttribute("column") ? Integer.parseInt(e.getAttribute("column")) : 0, e);
	}
	
	public String[] getSortKey() {
		return sortKey;
	}

	/**
	 * rownum is used only in the error message.
	 */
	public ESIValue getColumn(ResultSet rs, int rownum) throws ReportException {
		try {
			return super.getValue(rs);
		} catch (ESIException e) {
			throw new ReportException("Error on get column.", e);
		} catch (SQLException e) {
			throw new ReportException("SQL Error on get column "+ getColumn() + " row " + rownum, e);
		}
	}

	@Override
	public void writeColumnInfo(ESIWriter writer, boolean wrapper) throws ESIException {
		// The base info is written with wrapper false so that only this method opens and closes
		// the named value set.
		if (wrapper) writer.beginValueSet(getColName());
		super.writeColumnInfo(writer, false);
		if (width != null) writer.writeValueSet("width", width);
		if (bgcolor != null) writer.writeValueSet("background", bgcolor);
		if (style != null) writer.writeValueSet("style", style);
		if (sortKey != null) {
			// Sort keys are written as one string array value rather than as separate entries.
			ESIValueArray val = new ESIValueArray("string");
			for (String s: sortKey) val.addArrayValue(s);
			writer.writeValueSet("sortKey", val.toValue());
		}
		if (classSwitch != null) {
			for (ResultClassSwitch sw: classSwitch) sw.writeInfo(writer);
		}
		if (wrapper) writer.endValueSet();
	}
}
