/*
 * Wraps a REST statement action so that its executions are authorized through the report
 * directory's security settings. The constructor copies the statement, flags, names, roles and LOB
 * settings of the wrapped action into the superclass, and newRESTExec resolves a writer descriptor
 * and returns a ReportRESTStmtExec, which carries the directory into its authorization step.
 */
package vn.zenderix.JDBCReport.RESTStmt;

import java.util.HashSet;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.RESTExec;
import vn.zenderix.DBTools.RestApi.RESTInstance;
import vn.zenderix.DBTools.RestApi.RESTWriterHelper;
import vn.zenderix.DBTools.RestApi.Stmt.RESTStmtAction;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;
import vn.zenderix.JDBCReport.ReportDirectory;

public class ReportRESTStmtAction extends RESTStmtAction {
	private final RESTStmtAction original;
	private final ReportDirectory reportDirectory;
	
	public ReportRESTStmtAction(RESTStmtAction original, ReportDirectory reportDirectory) {
		super(original.getStmt(), original.isUpdate(), original.isMultiRow(), 
				original.getInputWrap(), original.getResultName(), 
				original.getRedirectOp(), original.getRoles(), 
				original.getLobContentType(), original.getLobContentField());
		this.original = original;
		this.reportDirectory = reportDirectory;
	}
	
	@Override
	public RESTExec newRESTExec(RESTInstance instance, RESTEntity entity, RESTWriterHelper helper) throws ESIException {
		// Passed to findWriterDescriptor and then to the exec, so both share the same set.
		Set<String> varyHeader = new HashSet<>(2);
		//Look up the writer descriptor in the helper by entity DN, statement ID and entity name
		ESIWriterDescriptor desc = helper.findWriterDescriptor(varyHeader, new String[] { entity.getEntityDN(), this.getStmt().getStmtID(), entity.getName(), "rest-data-writer" });
		
		// Only checked when assertions are enabled; otherwise a null descriptor reaches the exec
		// unchanged.
		assert desc != null: "ESIWriterDescriptor must have";
		return new ReportRESTStmtExec(this.reportDirectory, instance, entity, this, varyHeader, desc);
	}
}
