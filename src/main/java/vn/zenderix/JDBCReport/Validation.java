package vn.zenderix.JDBCReport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtCallableExecutor;
import vn.zenderix.DBTools.ESIStmtExecutor;
import vn.zenderix.DBTools.ESIStmtQueryExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;

/**
 * <b>Validation</b> is a class to control execute flow and error checking of Report.
 * For validation "fail", it will return a validation message that end user or
 * developer can understand, easy to debug.
 */
public class Validation {

	private final ESIStmt stmt;
	private final ESIResultSetColumn[] columns;
	private final ESIRule[] rules;
	private final String[] messages;
	private final ExecuteCondition runCondition;

	public Validation(final ESIStmt stmt, final ExecuteCondition runCondition,
			final ESIResultSetColumn[] columns, final ESIRule[] rules, final String[] messages) {
		this.stmt = stmt;
		this.columns = columns;
		this.rules = rules;
		this.messages = messages;
		this.runCondition = runCondition;
	}
	
	/**
	 * Returns true when no run condition is set. A debug entry is added only when dbgList is
	 * given, and it records the condition's param and the outcome.
	 */
	public boolean checkCondition(final Connection jdbcConn, final ESIVSet queryParam, List<ESIVSet> dbgList) throws ESIException {
		boolean checkok = true;
		if (runCondition != null) {
			ESIVSet dbgInfo = null;
			if (dbgList != null) {
				dbgInfo = new ESIVSet();
				dbgInfo.putValue("check-with-param", runCondition.param);
			}
			checkok = runCondition.check(jdbcConn, queryParam, dbgInfo);
			if (dbgInfo != null) {
				dbgInfo.putValue("check-ok", String.valueOf(checkok));
				dbgList.add(dbgInfo);
			}
		}
		return checkok;
	}
	
	public String getStmtID() {
		return this.stmt.getStmtID();
	}
	
	@Override
	public String toString() {
		return "Validate for " + this.stmt;
	}

	/**
	 * Run execution for validation or stopping condition for loop criteria.
	 * If the result not expected then the validation message will be returned,
	 * if expected then return empty list.
	 * @param jdbcConn
	 * @param sql_params
	 * @param dbgList
	 * @return messages list of Strings containing error messages.
	 * @throws ESIException
	 * @throws SQLException
	 */
	public List<String> runValidate(final Connection jdbcConn, final ESIVSet sql_params, List<ESIVSet> dbgList) throws ESIException, SQLException {
		// Sized for at most one message per configured output. Rows beyond the first can still add
		// more.
		final List<String> retMessages = new ArrayList<>(this.messages != null ? this.messages.length : 0);

		ESIVSet dbgInfo = null;
		// The debug entry is added before the statement runs, so it stays in the list even if
		// execution throws.
		if (dbgList != null) {
			dbgInfo = new ESIVSet();
			dbgList.add(dbgInfo);
		}
		
		// The executor is always closed. Executors that are neither query nor callable run no
		// checks, and the result is an empty list.
		try (final ESIStmtExecutor exec = this.stmt.createExecutor(jdbcConn)) {
			if (exec instanceof ESIStmtQueryExecutor) {
				try (final ResultSet rs = ((ESIStmtQueryExecutor) exec).doQuery(sql_params, dbgInfo)) {
					// Every row is checked, so one failing output over N rows adds N messages.
					// columns[i], rules[i] and messages[i] refer to the same output.
					while (rs.next()) {
						// A validation without outputs has no columns (null) and passes.
						for (int i = 0; this.columns != null && i < this.columns.length; ++i) {
							final ESIValue result = this.columns[i].getValue(rs);
							if (!rules[i].checkValue(result, dbgInfo)) {
								// messages may be shorter than columns or hold nulls. Either way
								// the raw value is reported instead.
								if (this.messages != null && this.messages.length > i && this.messages[i] != null) {
									retMessages.add(this.messages[i]);
								} else {
									retMessages.add("Validation result: " + result);
								}
							}
						}
					} // all rows from result set
				}
			} else if (exec instanceof ESIStmtCallableExecutor) {
				final ESIVSet vs = ((ESIStmtCallableExecutor) exec).callProc(sql_params, dbgInfo);
				// Each returned value is checked by rules[i]. rules must have at least as many
				// entries as the procedure returns, or be null (no outputs: nothing is checked).
				for (int i = 0; this.rules != null && i < vs.size(); ++i) {
					final ESIValue result = vs.get(i + 1); // index start from 1
					if (!this.rules[i].checkValue(result, dbgInfo)) {
						if (this.messages != null && this.messages.length > i && this.messages[i] != null) {
							retMessages.add(this.messages[i]);
						} else {
							retMessages.add("Validation result: " + result);
						}
					}
				}
			}
		}
		
		// no message means ok
		if (retMessages.isEmpty()) {
			// An empty result means the validation passed. The empty list is immutable, so callers
			// must not add to it.
			return Collections.emptyList();
		} else {
			return retMessages;
		}
	}
}
