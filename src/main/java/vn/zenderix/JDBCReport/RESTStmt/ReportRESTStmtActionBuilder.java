/*
 * Action builder that lets the base builder parse the XML element and build the usual statement
 * action, then wraps that result in a ReportRESTStmtAction bound to the report directory given at
 * construction.
 */
package vn.zenderix.JDBCReport.RESTStmt;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.Stmt.RESTStmtAction;
import vn.zenderix.DBTools.RestApi.Stmt.RESTStmtActionBuilder;
import vn.zenderix.JDBCReport.ReportDirectory;

public class ReportRESTStmtActionBuilder extends RESTStmtActionBuilder {
	private final ReportDirectory reportDirectory;
	
	public ReportRESTStmtActionBuilder(ReportDirectory reportDirectory, Element elm) throws ESIException {
		super(elm);
		this.reportDirectory = reportDirectory;
	}
	
	@Override
	public RESTAction build(RESTEntity ownerEntity) {
		// The cast requires the base builder to return a RESTStmtAction; any other type throws
		// ClassCastException here.
		RESTStmtAction original = (RESTStmtAction)super.build(ownerEntity);
		return new ReportRESTStmtAction(original, this.reportDirectory);
	}
}
