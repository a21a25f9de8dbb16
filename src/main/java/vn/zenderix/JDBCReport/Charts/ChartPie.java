/*
 * Builds a pie or doughnut chart definition from a chart element's key and measure children. It
 * accepts either one key with exactly one measure, or no key with any number of measures, each
 * then acting as its own key. The JSON info writes either the key or a "measureAsKey" flag,
 * followed by the measures, and getColumns lists the key first.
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

public class ChartPie extends ReportChart {
	
	private final ResultColumn key;
	private final ResultColumn[] measures;

	public ChartPie(String type, Element elm) throws ReportException {
		super(type, elm);
		ResultColumn key = null;
		List<ChartMeasure> mList = new LinkedList<ChartMeasure>();
		try {
			for (Node sub = elm.getFirstChild(); sub != null; sub = sub.getNextSibling()) {
				if (sub.getNodeType() == Node.ELEMENT_NODE) {
					switch (sub.getNodeName()) {
					case "key":
						key = new ChartKeyColumn((Element)sub);
						break;
					case "measure":
						mList.add(new ChartMeasure((Element)sub));
					}
				}
			}
		} catch (ESIException e) {
			throw new ReportException("Can not create definition of Pie chart",e);
		}
		// For example, a key with two measures fails the first test, no key and no measures fails
		// the second, and no key with three measures passes.
		if (key != null && mList.size() != 1  ||
				key == null && mList.size() == 0)
			throw new ReportException("Pie/Doughnut chart needs (1 'key' column  + 1 'measure' column) or (one to many measure column, each as key)");
		this.key = key;
		measures = new ResultColumn[mList.size()];
		mList.toArray(measures);
	}

	@Override
	public void writeJSONInfo(ESIWriter fragWriter) throws ESIException {
		super.writeJSONInfo(fragWriter);
		if (key == null)
			fragWriter.writeValueSet("measureAsKey","yes");
		else
			key.writeColumnInfo(fragWriter, true);
		fragWriter.beginValueArray("measures");
		for (ResultColumn m : measures)
			m.writeColumnInfo(fragWriter, true);
		fragWriter.endValueArray();
	}

	public ResultColumn[] getColumns() {
		if (key != null) {
			ResultColumn[] ret = new ResultColumn[measures.length + 1];
			ret[0] = key; 
			for (int i=1; i<=measures.length; i++) {
				ret[i] = measures[i-1];
			}
			return ret;
		}
		else
			return measures;
	}
}
