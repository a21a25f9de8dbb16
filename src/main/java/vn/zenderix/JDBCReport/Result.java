/*
 * Represents one configured report result: a main statement, an optional update statement, default
 * parameters, views keyed by file extension, run conditions and custom properties. runResultView
 * wraps the output of writeResultData in a document with request, view and timing info.
 * writeResultData fills in default parameters, then either calls a procedure or runs a query,
 * writing rows with optional paging and an extra JSON fragment. runUpdate merges defaults, query
 * and session values into one parameter set and dispatches by the update statement's kind.
 * checkCondition gates execution by evaluating conditions in order.
 */
package vn.zenderix.JDBCReport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetProvider;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtCallableExecutor;
import vn.zenderix.DBTools.ESIStmtExecutorFactory;
import vn.zenderix.DBTools.ESIStmtParam;
import vn.zenderix.DBTools.ESIStmtQueryExecutor;
import vn.zenderix.DBTools.ESIStmtUpdateExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueOutput;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.DBTools.Writers.ESIWriterJSONDescriptor;

public class Result{

	public static final String EXT_FOR_HTML = ".html";
	public static final String EXT_FOR_CHARTPNG = ".png";
	public static final String EXT_FOR_CHARTJS = ".chart";
	
	/**
	 * Shared by every instance; configured once in the static block and passed to
	 * beginFragmentWriter for the "json-data" fragment in writeResultData.
	 */
	protected final static ESIWriterJSONDescriptor fragmentJSONDesc = new ESIWriterJSONDescriptor();
	private final String  resultName;
	private final ESIVSet defaultParams;
	private final Map<String, ResultView> extWriterMap;
	private final String  resultDesc;
	private final boolean rowStart;
	private final String  runOn;
	private final boolean runOnOpen;
	private final boolean runOnSubmit;
	private final ESIStmt stmt;
	private final ESIStmt stmtOnUpdate;
	private final String updateReturnName;
	private final boolean selectToForm;
	
	private final Map<String, String> customProperties;
	private final ExecuteCondition[] runCondition;
	
	
	static {
		try {
			// A setup failure only prints the stack trace, so class loading still completes.
			ResultView.setupResultWrite(fragmentJSONDesc, true);
		} catch (ESIException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * customProperties must be non-null because isEmpty is called on it; a non-empty map is kept
	 * as an unmodifiable view over the caller's map.
	 */
	Result(ESIStmt stmt, ESIStmt stmtOnUpdate, String resultName, String resultDesc, Map<String, ResultView> extWriterMap, ESIVSet defaultParams, boolean rowStart, boolean runOnOpen, boolean runOnSubmit, String runOn, String updateReturnName, boolean selectToForm, ExecuteCondition[] runCondition, Map<String, String> customProperties){
		this.resultName = resultName;
		this.defaultParams = defaultParams;
		this.extWriterMap = extWriterMap;
		this.resultDesc = resultDesc;
		this.rowStart = rowStart;
		this.runOn = runOn;
		this.runOnOpen = runOnOpen;
		this.runOnSubmit = runOnSubmit;
		this.stmt = stmt;
		this.stmtOnUpdate = stmtOnUpdate;
		this.updateReturnName = updateReturnName;
		this.selectToForm = selectToForm;
		this.runCondition = runCondition;
		if (customProperties.isEmpty()) this.customProperties = Collections.emptyMap();
		else this.customProperties = Collections.unmodifiableMap(customProperties);
	}

	/**
	 * Returns true when runCondition is null or empty; otherwise checks conditions in array order
	 * and stops at the first false one. With debugging on, one entry is added per condition
	 * actually checked, so conditions after a failing one leave no entry.
	 */
	public boolean checkCondition(Connection jdbcConn, ESIVSet queryParam, List<ESIVSet> dbgList) throws ESIException{
		boolean checkok = true;
		if (runCondition != null) {
			for (ExecuteCondition condition : runCondition){
				ESIVSet dbgInfo = null;
				if (dbgList != null) {
					dbgInfo = new ESIVSet();
					// The key carries the result name so entries from several results can be told
					// apart in one debug list.
					dbgInfo.putValue("check-" + resultName, condition.param);
				}
				checkok = condition.check(jdbcConn, queryParam, dbgInfo);
				if (dbgInfo != null) {
					dbgInfo.putValue("check-result", String.valueOf(checkok));
					dbgList.add(dbgInfo);
				}
				if (!checkok) break;
			}
		}
		return checkok;
	}
	
	
	public String getResultName() {
		return resultName;
	}

	public String getResultDesc() {
		return resultDesc;
	}

	public boolean isRowStart() {
		return rowStart;
	}
	
	public boolean isRunOnOpen() {
		return runOnOpen;
	}
	
	public boolean isRunOnSubmit() {
		return runOnSubmit;
	}
	
	public String getRunOn() {
		return runOn;
	}
	
	/**
	 * The extension is lowercased before lookup, so map keys must be lowercase; a null fileExt
	 * throws NullPointerException.
	 */
	public ResultView getResultView(String fileExt){
		if (extWriterMap == null) return null;
		return extWriterMap.get(fileExt.toLowerCase());		
	}
	
	public boolean checkFileExt(String fileExt){
		return (extWriterMap != null) && extWriterMap.containsKey(fileExt.toLowerCase());
	}

	public String getStmtID(){ return stmt.getStmtID(); }

	public String getUpdateStmtID(){ 
		if (stmtOnUpdate == null) return null;
		return stmtOnUpdate.getStmtID();
	}
		
	public boolean isRunImmediate() {
		//NOTE: if Writer=null -> run directly with output written with for example json,csv,... to writer!
		return (extWriterMap == null) || (!extWriterMap.containsKey(EXT_FOR_HTML) && !extWriterMap.containsKey(EXT_FOR_CHARTJS));
	}
	
	/**
	 * Unknown names and parameters that are not IN both give false.
	 */
	public boolean isParamExists(String name){
		ESIStmtParam param = stmt.getParam(name);
		return (param != null && param.isParamIn());
	}
	
	public String toString(){
		return "Result ["+resultName+"]: "+resultDesc;
	}
	
	/**
	 * The view's page limit replaces pageLimit whenever it is zero or more; for example pageLimit
	 * 50 with a view limit of 0 gives limit 0, which turns paging off in writeResultData because
	 * paging needs limit above zero.
	 */
	public void runResultView(ESIWriter writer, String baseURL, String apppath, ResultView view, Connection jdbcConn, ESIVSet msession, ESIVSet params, String query, Boolean printout, int offset, int pageLimit, List<ESIVSet> dbgList){		
		writer.attachDebugList(dbgList);
		int limit = pageLimit;
		if (view.getPageLimit() >= 0) limit = view.getPageLimit();
		long startTime, stopTime;
		try {
			// endDocument runs in the finally block, so the document is closed even after a
			// failure and the error is written inside it.
			writer.beginDocument(view.getViewName());
			if (view.isInfoOut()) {
				writer.writeValueSet("baseURL", baseURL+'/');
				writer.writeValueSet("appURL", apppath);
				writer.beginValueSet("request");
				writer.writeValueSet(msession);
				writer.endValueSet();
				writeResultInfo(writer);
				writer.beginValueArray("view");
				view.writeArrayInfo(writer);
				writer.endValueArray();
				writer.beginValueSet("param");
				if (query != null) writer.writeValueSet("query",query);
				if (printout != null) writer.writeValueSet("printout", printout.toString());
				if (view.getSortParam() != null){
					writer.writeValueSet("sort",view.getSortParam());
					// params must be non-null here; "sortto" is only written when a value for the
					// sort parameter is present.
					if (params.get(view.getSortParam()) != null) writer.writeValueSet("sortto",params.get(view.getSortParam()));
				}
				writer.writeValueSet("offset",String.valueOf(offset));
				writer.endValueSet();
			}
			// Run time covers only the data write, in milliseconds.
			startTime = System.currentTimeMillis();
			int rows = writeResultData(jdbcConn, writer, params, view.getColumns(), view.getFormats(), offset, limit, dbgList);
			stopTime = System.currentTimeMillis();
			if (view.isInfoOut()) {
				writer.beginValueSet("execution");
				writer.writeValueSet("rows", ESIValue.buildValue("int", rows));
				writer.writeValueSet("runTime", String.valueOf(stopTime-startTime));
				writer.endValueSet();
			}
		}
		catch (ESIException|ReportException e) {
			// writeResultData wraps ESIException as the cause of a ReportException, so unwrapping
			// lets the writer print the underlying database error.
			if (e.getCause() instanceof ESIException) writer.printException((ESIException)e.getCause());
			else writer.printException(e);
		} finally {
			writer.endDocument();
		}
	}
	
	/**
	 * The "properties" set is always written, empty when no custom properties exist.
	 */
	public void writeResultInfo(ESIWriter writer) throws ReportException{
		try {
			writer.beginValueSet("info");
			writer.writeValueSet("result",resultName);
			if (resultDesc != null) writer.writeValueSet("description", resultDesc);
			if (runOn != null) writer.writeValueSet("runOn", runOn);
			writer.endValueSet();
			writer.beginValueSet("properties");
			for (Map.Entry<String, String> entry: customProperties.entrySet()) {
				writer.writeValueSet(entry.getKey(), entry.getValue());
			}
			writer.endValueSet();
		} catch (ESIException e) {
			throw new ReportException("Result start: "+e.getMessage());
		}
	}
	
	/**
	 * Views are split by download flag: non-download views go under "view", download views under
	 * "export"; nothing is written when there is no view map.
	 */
	public void writeArrayViewInfo(ESIWriter writer) throws ReportException{
		 
		try {			 
			if (extWriterMap != null) {
				writer.beginValueSet("view");
				for (ResultView view: extWriterMap.values()){
					if (!view.isDownload()) view.writeArrayInfo(writer);
				}
				writer.endValueSet();
				writer.beginValueSet("export");
				for (ResultView view: extWriterMap.values()){
					if (view.isDownload()) view.writeArrayInfo(writer);
				}
				writer.endValueSet();
			}
		} catch (ESIException e) {
			throw new ReportException("Result start: "+e.getMessage());
		}
	}
	
	/**
	 * Precondition: stmtOnUpdate is non-null (checked only when assertions are enabled), and
	 * msession and queryParam are non-null since their sizes are read.
	 */
	public ESIVSet runUpdate(Connection jdbcConn, ESIVSet msession, ESIVSet queryParam, List<ESIVSet> dbgList) throws ESIException{
		assert (stmtOnUpdate != null):"Should have stmt on update";
		ESIVSet dbgInfo = null;
		if (dbgList != null) {
			dbgInfo = new ESIVSet();
			dbgInfo.putValue("resultName", resultName);
			dbgInfo.putValue("onUpdate", "yes");
			dbgInfo.putValue("params", Arrays.toString(stmtOnUpdate.getBindParamNames()));
			dbgList.add(dbgInfo);
		}
		// Parameters are added in the order defaults, query, session, so the order matters for any
		// name found in more than one set.
		ESIVSet sql_params = new ESIVSet((defaultParams != null ? defaultParams.size() : 0) + msession.size() + queryParam.size());
		if (defaultParams != null) sql_params.putAll(defaultParams);
		sql_params.putAll(queryParam);
		sql_params.putAll(msession);
		final ESIVSet updateResult = new ESIVSet(2);
		// If the statement is none of call, update or query, an empty set is returned.
		if (stmtOnUpdate.isCall()){
			try (ESIStmtCallableExecutor exec = ESIStmtExecutorFactory.createCallableExecutor(stmtOnUpdate, jdbcConn)) {
				updateResult.putAll(exec.callProc(sql_params, dbgInfo));
			} 
		}
		else if (stmtOnUpdate.isUpdate()) 
		{
			try(ESIStmtUpdateExecutor exec = ESIStmtExecutorFactory.createUpdateExecutor(stmtOnUpdate, jdbcConn)){
				int rows = 0;
				// Without a return name the result echoes the query parameters plus the update
				// count; with one, rows becomes 1 only when an ID comes back.
				if (updateReturnName == null || updateReturnName.isEmpty()) {
					if (dbgInfo != null) rows = exec.doUpdate(sql_params, dbgInfo); 
					else rows = exec.doUpdate(sql_params);
					updateResult.putAll(queryParam);
				} else {
					ESIValue id = exec.doUpdateReturnID(sql_params, dbgInfo); 
					if (id != null) {
						rows = 1;
						updateResult.putValue(updateReturnName, id);
					}
				}
				updateResult.putValue("updated", ESIValue.buildValue("int", rows));
			}
		}
		else if (stmtOnUpdate.isQuery()) 
		{
			try(ESIStmtQueryExecutor exec = ESIStmtExecutorFactory.createQueryExecutor(stmtOnUpdate, jdbcConn)){
				// Only the first row is fetched; with no row the result stays empty.
				ESIVSet q =  exec.doQueryFetchOne(sql_params, dbgInfo);
				if (q != null) updateResult.putAll(q);
			}
		}
		return updateResult;
	}
	
	
	/**
	 * Returns the number of rows written; a procedure call always returns 1, even when it yields
	 * no values. Any other statement kind ends in ReportException.
	 */
	public int writeResultData(Connection jdbcConn, ESIWriter writer, ESIVSet queryParam, ResultColumn[] columns, ResultColumnFormat[] formats, int offset, int limit, List<ESIVSet> dbgList)throws ReportException{
		ESIVSet dbgInfo = null;		
		if (dbgList != null) {
			dbgInfo = new ESIVSet();
			dbgInfo.putValue("resultName", resultName);
			dbgInfo.putValue("params", Arrays.toString(stmt.getBindParamNames()));
			dbgList.add(dbgInfo);
		}
		// Defaults only fill names missing from queryParam, and they are written into the caller's
		// set; a null queryParam is replaced by defaultParams itself.
		if (defaultParams != null){
			if (queryParam == null) queryParam = defaultParams;
			else {
				for (String n: defaultParams.getNames()) 
					if (!queryParam.contains(n)) queryParam.putValue(n, defaultParams.get(n));
			}
		}

		if (stmt.isCall()){
			try {
				try(ESIStmtCallableExecutor exec = ESIStmtExecutorFactory.createCallableExecutor(stmt, jdbcConn)){
						// Procedure output is written as a single-row result set whose column
						// labels are the output names.
						ESIVSet v = exec.callProc(queryParam, dbgInfo);
						if (v != null){
							writer.beginResultSet(resultName, true);
							String[] labels = v.getNames();
							ESIValue[] vals = new ESIValue[v.size()];
							for (int i=0; i<labels.length; ++i) vals[i] = v.get(labels[i]);
							if (formats != null) {
								writer.writeResultSetMeta(resultName, labels, formats);
								writer.writeResultSetRow(resultName, labels, formats, vals);
							} else {
								writer.writeResultSetMeta(resultName, labels, vals);
								writer.writeResultSetRow(resultName, labels, null,  vals);
							}
							writer.endResultSet(resultName);
						}
						
					return 1;
				}
			} catch (ESIException e) {
				throw new ReportException("Call of result '"+resultName+"' to '"+stmt.getStmtID()+"' error", e);
			}
		}
		if (stmt.isQuery()){
			int rows = 0;
			
			// Paging applies only when offset is zero or more and limit is above zero.
			boolean doLimit = (offset >= 0 && limit > 0);
			
			try{
				try(ESIStmtQueryExecutor exec = ESIStmtExecutorFactory.createQueryExecutor(stmt, jdbcConn)){
					boolean serverPaging = stmt.isPaging();
					// Server paging asks for limit+1 rows; for example limit 20, offset 40 fetches
					// up to 21 rows starting at the 41st, and the extra row is what lets rows
					// exceed limit for the "next" flag.
					if (serverPaging && doLimit) exec.prepare(queryParam, dbgInfo,  limit+1, offset);
					else exec.prepare(queryParam, dbgInfo);
					exec.execute();
					CachedRowSet crs = null;
					// With selectToForm and paging, the whole result is cached so it can be read
					// twice: once for the main output and once for the JSON fragment.
					if (selectToForm && doLimit) {
						final RowSetFactory factory = RowSetProvider.newFactory();
						crs = factory.createCachedRowSet();
						crs.setReadOnly(true);
						try (final ResultSet rs = exec.getResultSet()){ crs.populate(rs); }
					}
					// The main output reads from a copy of the cached set, keeping the cached set
					// itself for the fragment.
					try (final ResultSet rs = (crs != null) ? crs.createCopy() : exec.getResultSet()){
						if (rs != null)
						{
							if (doLimit) {
								// Client-side paging skips offset rows by moving the cursor,
								// stopping early when fewer rows exist.
								if (!serverPaging) for (int i=0; i<offset; ++i) {if (!rs.next()) break;}
								if (formats != null && columns != null) rows = writer.writeResultSet(resultName, rs, columns, limit, formats);
								else if (columns != null) rows = writer.writeResultSet(resultName, rs, columns, limit, new ESIValueOutput[0]);
								else rows = writer.writeResultSet(resultName, rs, limit);
							} else {
								if (formats != null && columns != null) rows = writer.writeResultSet(resultName, rs, columns, formats);
								else if (columns != null) rows = writer.writeResultSet(resultName, rs, columns, new ESIValueOutput[0]);
								else rows = writer.writeResultSet(resultName, rs);
							}
						}
					} finally {
						// Runs from finally, so the fragment is written even if writing the main
						// output failed.
						if (crs != null){
							// Rewinds the cached set so the fragment starts from the first row.
							crs.beforeFirst();
							try ( //Also write the cached rows as a JSON fragment
							final ESIWriter jsonWriter = writer.beginFragmentWriter("json-data", fragmentJSONDesc)) {
								jsonWriter.beginDocument("json"); 
								// Applies the same client-side offset skip as the main output, so
								// both show the same page.
								if (!serverPaging) for (int i=0; i<offset; ++i) {if (!crs.next()) break;}
								jsonWriter.writeResultSet(resultName, crs, null, limit, new ESIValueOutput[0]);
								jsonWriter.endDocument();
							}
							// The cached rows are released after the fragment is written, then the
							// fragment is closed on the main writer.
							crs.release();
							writer.endFragmentWriter();
						}
					}
					if (doLimit) {
						writer.beginValueSet("paging-bar");
						writer.writeValueSet("result-name", resultName);
						writer.writeValueSet("limit", ESIValue.buildValue("int",limit));
						writer.writeValueSet("offset", ESIValue.buildValue("int",offset));						
						// Example with offset 40, limit 20 and 21 rows: prev true, prev-offset 20,
						// next true (21 > 20), next-offset 60; with offset 10, prev-offset is 0
						// because 10 is not above 20.
						writer.writeValueSet("prev", ESIValue.buildValue("boolean",( offset > 0 && rows > 0) ?1L:0L));
						writer.writeValueSet("prev-offset", ESIValue.buildValue("int",offset > limit ? offset - limit : 0L));
						writer.writeValueSet("next", ESIValue.buildValue("boolean",( rows > limit ) ?1L:0L));
						writer.writeValueSet("next-offset", ESIValue.buildValue("int",offset + limit));
						writer.endValueSet(); //Paging
					} 
					return rows;
				}
			} catch (ESIException e) {
				throw new ReportException("Query of result '"+resultName+"' error", e);
			} catch (SQLException e) {
				throw new ReportException("Query of result '"+resultName+"', stmtID='"+stmt.getStmtID()+"' error", e);
			}
		}		
		// Reached only when the statement is neither a call nor a query.
		throw new ReportException("stmtID='"+stmt.getStmtID()+"' is not valid for the report result!");
	}
	
	/**
	 * Returns the statement's own list of parameter names, without the IN check that isParamExists
	 * applies.
	 */
	public String[] getParamInNames(){
		return stmt.getParamNames();
	}
	
}
