/*
 * Creates chart definitions by type name, builds the JSON writer descriptor for chart data, and
 * merges the columns of several charts into one list for a single query output. A column is
 * skipped when its name, or its number for columns not read by name, was last added with the same
 * type.
 */
package vn.zenderix.JDBCReport.Charts;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;
import vn.zenderix.DBTools.Writers.ESIWriterJSONDescriptor;
import vn.zenderix.JDBCReport.ReportException;
import vn.zenderix.JDBCReport.ResultColumn;

public class ReportChartFactory {

	public static ESIWriterDescriptor newWriterDesc() throws ESIException {
		ESIWriterJSONDescriptor desc = new ESIWriterJSONDescriptor();
		desc.setWriteMetaInfo(false);
		desc.setConfigParam("infoName","dataInfo");
		desc.setConfigParam("rowAsArray", "false");
		desc.setConfigParam("pretty", "true");
		return desc ;
	}
	
	public static ReportChart newChart(Element elm) throws ReportException {
		if (!elm.hasAttribute("type")) {
			throw new ReportException("The 'chart' element must have 'type' attribute.");
		}
		// The match is case-sensitive, so "Pie" falls through to the unknown-type error.
		switch (elm.getAttribute("type")) {
		case "pie":
		case "doughnut":
			return new ChartPie(elm.getAttribute("type"),elm);
		case "line":
		case "bar":
			return new ChartLine(elm.getAttribute("type"),elm);
		}
		throw new ReportException("Unknown chart type '" + elm.getAttribute("type") + "'.");
	}
	
	public static ResultColumn[] mergeColumnOutput(List<ReportChart> charts) {
		List<ResultColumn> cols = new LinkedList<ResultColumn>(); 
		Map<Integer,ResultColumn> intToColumn = new HashMap<Integer,ResultColumn>();
		Map<String,ResultColumn> nameToColumn = new HashMap<String,ResultColumn>();
		for (ReportChart chart : charts) {
			ResultColumn[] columns = chart.getColumns();
			for (int i=0; i<columns.length; i++) {
				ResultColumn column = columns[i];
				// Name-keyed and number-keyed columns are tracked in separate maps, so a column
				// read by name and one read by number are never merged.
				if (column.accessByName()) {
					boolean add = true;
					if (nameToColumn.containsKey(column.getColName())) {
						ESIResultSetColumn existing = nameToColumn.get(column.getColName());
						// For example, two charts using "amount" with one type keep only the
						// first. If a later one has another type, it is added and replaces the map
						// entry, so a third of the first type is added again.
						add = !column.getType().equals(existing.getType());
					}
					if (add) {
						cols.add(column);
						nameToColumn.put(column.getColName(), column);
					}
				} else {
					boolean add = true;
					Integer colNum = new Integer(column.getColumn());
					if (intToColumn.containsKey(colNum)) {
						ESIResultSetColumn existing = intToColumn.get(colNum);
						add = !column.getType().equals(existing.getType());
					}
					if (add) {
						cols.add(column);
						intToColumn.put(colNum, column);
					}
				}
			}
		}
		ResultColumn[] result = new ResultColumn[cols.size()];
		cols.toArray(result);
		return result;
		
	}

	
}
