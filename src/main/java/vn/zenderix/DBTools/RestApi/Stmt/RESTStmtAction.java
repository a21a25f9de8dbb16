package vn.zenderix.DBTools.RestApi.Stmt;

import java.util.HashSet;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.RESTExec;
import vn.zenderix.DBTools.RestApi.RESTInstance;
import vn.zenderix.DBTools.RestApi.RESTWriterHelper;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

/**
 * An action that runs one dictionary statement, with the settings of its <action> element.
 */
public class RESTStmtAction extends RESTAction {
	private final ESIStmt stmt;
	private final boolean update;
	private final boolean multiRow;
	private final String inputWrap;
	private final String resultName;
	private final String redirectOp;
	private final String[] roles;
	private final String lobContentType;
	private final String lobContentField;

	/**
	 * @param inputWrap only the parameters named inputWrap[name] are read (as name); null: all
	 * @param resultName name the answer is written under; null: the bare row(s)
	 * @param redirectOp entity path a successful update answers 303 to; null: no redirect
	 * @param roles roles of which the user needs one; null or empty: any user
	 * @param lobContentType content type of the streamed column (with lobContentField)
	 * @param lobContentField column streamed as the whole answer; null: a writer answers
	 */
	public RESTStmtAction(ESIStmt stmt, boolean update, boolean multiRow, String inputWrap, String resultName,
			String redirectOp, String[] roles, String lobContentType, String lobContentField) {
		this.stmt = stmt;
		this.update = update;
		this.multiRow = multiRow;
		this.inputWrap = inputWrap;
		this.resultName = resultName;
		this.redirectOp = redirectOp;
		this.roles = roles;
		this.lobContentType = lobContentType;
		this.lobContentField = lobContentField;
	}

	public ESIStmt getStmt() {
		return stmt;
	}

	@Override
	public boolean isUpdate() {
		return update;
	}

	public boolean isMultiRow() {
		return multiRow;
	}

	public String getInputWrap() {
		return inputWrap;
	}

	public String getResultName() {
		return resultName;
	}

	public String getRedirectOp() {
		return redirectOp;
	}

	@Override
	public String[] getRoles() {
		return roles;
	}

	public String getLobContentType() {
		return lobContentType;
	}

	public String getLobContentField() {
		return lobContentField;
	}

	/** Looks the writer up by entity DN, statement ID, entity name, then "rest-data-writer". */
	@Override
	public RESTExec newRESTExec(RESTInstance instance, RESTEntity entity, RESTWriterHelper helper) throws ESIException {
		Set<String> varyHeader = new HashSet<>(2);
		ESIWriterDescriptor desc = helper.findWriterDescriptor(varyHeader, entity.getEntityDN(), stmt.getStmtID(), entity.getName(), RESTInstance.DEFAULT_WRITER);
		return new RESTStmtExec(instance, entity, this, varyHeader, desc);
	}

	@Override
	public String toString() {
		return stmt.getStmtID() + (update ? " (update)" : "");
	}
}
