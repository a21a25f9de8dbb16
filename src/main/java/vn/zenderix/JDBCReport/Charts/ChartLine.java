/*
 * Builds a line or bar chart definition from a chart element's children: an optional key, a
 * required series and one or more measures. The JSON chart info writes these after the common
 * fields, and getColumns lists them in key, series, measures order for the query output.
 */
package vn.zenderix.JDBCReport.Charts;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.JDBCReport.ReportException;
import vn.zenderix.JDBCReport.ResultColumn;

public class ChartLine extends ReportChart {
	
	private final ChartKeyColumn key;
	private final ChartKeyColumn series;
	private final ChartMeasure[] measures;

	public ChartLine(String type, Element elm) throws ReportException {
		super(type, elm);
		ChartKeyColumn key = null;
		ChartKeyColumn series = null;
		List<ChartMeasure> measures = new LinkedList<ChartMeasure>();
		try {
			// Only element children count; a repeated key or series element replaces the earlier
			// one, while every measure is kept in document order.
			for (Node sub = elm.getFirstChild(); sub != null; sub = sub.getNextSibling()) {
				if (sub.getNodeType() == Node.ELEMENT_NODE) {
					switch (sub.getNodeName()) {
					case "key":
						key = new ChartKeyColumn((Element)sub);
						break;
					case "series":
						series = new ChartKeyColumn((Element)sub,"series");
						break;
					case "measure":
						measures.add(new ChartMeasure((Element)sub));
					}
				}
			}
		} catch (ESIException e) {
			throw new ReportException("Can not create definition of Line/Bar chart",e);
		}
		// The key is optional, so only a missing series or an empty measure list rejects the
		// definition.
		if (series == null || measures.size() == 0)
			throw new ReportException("Line/Bar chart needs one 'series' and at least one 'measure' element, optional a 'key'");
		this.key = key;
		this.series = series;
		this.measures = new ChartMeasure[measures.size()];
		measures.toArray(this.measures);
	}

	@Override
	public void writeJSONInfo(ESIWriter fragWriter) throws ESIException {
		super.writeJSONInfo(fragWriter);
		if (key != null)
			key.writeColumnInfo(fragWriter, true);
		series.writeColumnInfo(fragWriter, true);
		fragWriter.beginValueArray("measures");
		for (ChartMeasure m : measures)
			m.writeColumnInfo(fragWriter, true);
		fragWriter.endValueArray();
	}

	/**
	 * The length is the measure count plus one for the series, plus one more when a key exists; a
	 * key and two measures give key, series, m1, m2.
	 */
	public ResultColumn[] getColumns() {
		ResultColumn[] ret;
		int i = 0;
		if (key != null) {
			ret = new ResultColumn[measures.length + 2];
			ret[i++] = key;
		} else {
			ret = new ResultColumn[measures.length + 1];
		}
		ret[i++] = series;
		for (int j=0; j<measures.length;)
			ret[i++] =measures[j++];
		return ret;
	}
}
