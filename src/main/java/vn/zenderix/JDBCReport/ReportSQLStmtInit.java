/*
 * Runs one dictionary SQL statement while a report is set up and copies its outputs into the
 * session value set. The nested builder reads the statement id and output names from an XML
 * element in load. build then looks the id up in an ESIStmtDict and returns an immutable instance,
 * so load has to run first. execute picks an executor by statement kind: a query fills session
 * values from its first row, a call's returned values are copied by name, and an update only runs.
 */
package vn.zenderix.JDBCReport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtCallableExecutor;
import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.ESIStmtQueryExecutor;
import vn.zenderix.DBTools.ESIStmtUpdateExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;

public class ReportSQLStmtInit {
	public static class ReportSQLStmtInitBuilder {
		List<String> namesList = new ArrayList<>();
		List<ESIResultSetColumn> columnList = new ArrayList<>();
		String stmtID = null;
		
		public void load(Element e) throws ReportException {
			// getAttribute gives an empty string for a missing attribute, so the upper-case
			// spelling wins and the other is read only when that one is absent or empty.
			stmtID = e.getAttribute("stmtID").isEmpty() ? e.getAttribute("stmtId") : e.getAttribute("stmtID");
			if (stmtID == null || stmtID.isEmpty() ) {
				throw new ReportException("SQLStmt id=\"" + stmtID + "\" init of " + e.getLocalName() + " is not valid");
			}

			Element c;
			ESIResultSetColumn col;
			if (e.hasAttribute("outputs")) {
				// The split trims spaces around each comma but not at the ends, so " a , b" gives
				// " a" and "b". No columns are built on this path, so these names are used only by
				// the call branch of execute.
				namesList.addAll(Arrays.asList(e.getAttribute("outputs").split("\\s*,\\s*")));
			} else if (e.hasChildNodes()){
				for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() != Node.ELEMENT_NODE || !"output".equals(child.getNodeName()))
						continue;
					c = (Element) child;
					try {
						col = new ESIResultSetColumn(c);
						columnList.add(col);
					} catch (ESIException ex) {
						throw new ReportException("Can not create column", ex);
					}
					// Names and columns are added in pairs, so outNames[i] labels outCols[i], and
					// a name attribute overrides the column's own name.
					if (c.hasAttribute("name"))
						namesList.add(c.getAttribute("name").trim());
					else
						namesList.add(col.getColName());
				}
			}
		}
		
		public ReportSQLStmtInit build(ESIStmtDict dict) throws ReportException {
			if (!dict.hasSQLStmt(stmtID)) {
				throw new ReportException("stmtID '" + stmtID + "' is not found in dictionary");
			}
			return new ReportSQLStmtInit(dict.getSQLStmt(stmtID), namesList.toArray(new String[namesList.size()]), columnList.toArray(new ESIResultSetColumn[columnList.size()]));
		}
	}
	
	private final ESIStmt stmt;
	private final String[] outNames;
	private final ESIResultSetColumn[] outCols;
	
	private ReportSQLStmtInit(ESIStmt stmt, String[] names, ESIResultSetColumn[] cols) {
		this.stmt = stmt;
		this.outNames = names;
		this.outCols = cols;
	}
	
	public void execute(Connection jdbc, ESIVSet msession, List<ESIVSet> dbgList) throws ESIException {
		ESIVSet dbgInfo = null;
		if (dbgList != null) {
			dbgInfo = new ESIVSet();
			dbgList.add(dbgInfo);
		}
		if (stmt.isQuery()) {
			try (ESIStmtQueryExecutor exec = (ESIStmtQueryExecutor) stmt.createExecutor(jdbc);){
				exec.prepare(msession, dbgInfo, 1, 0);
				exec.execute();
				try (ResultSet rs = exec.getResultSet();) {
					// Only the first row is read. An empty result leaves the session unchanged,
					// and null column values are not stored, so earlier session values under those
					// names remain.
					if (rs.next()) {
						ESIValue v;
						for (int i = 0; i < outCols.length; i++) {
							v = outCols[i].getValue(rs);
							if (v != null)
								msession.putValue(outNames[i], v);
						}
					}
				}
			} catch (SQLException e) {
				throw new ESIException("Init SQLStmt query failed!", e);
			}
		} else if (stmt.isCall()) {
			try (ESIStmtCallableExecutor callExec = (ESIStmtCallableExecutor) stmt.createExecutor(jdbc);) {
				ESIVSet vs = callExec.callProc(msession, dbgInfo);
				for (int i = 0; i < outNames.length; i++) {
					// Names the procedure did not return keep whatever value the session already
					// holds.
					if (vs.contains(outNames[i]))
						msession.putValue(outNames[i], vs.get(outNames[i]));
				}
			}
		} else if (stmt.isUpdate()) {
			try (ESIStmtUpdateExecutor updateExec = (ESIStmtUpdateExecutor) stmt.createExecutor(jdbc);) {
				updateExec.doUpdate(msession, dbgInfo);
			}
		}
	}

	@Override
	public String toString() {
		return "ReportSQLStmtInit [stmtID=" + stmt.getStmtID() + ", outNames=" + Arrays.toString(outNames)
				+ ", outCols=" + Arrays.toString(outCols) + "]";
	}
}
