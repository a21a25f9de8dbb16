/*
 * Makes sure a statement is of the kind an executor needs before building that executor. Each
 * create method passes a null-safe kind test to check, which throws an ESIException first for a
 * missing statement and then for a wrong kind.
 */
package vn.zenderix.DBTools;

import java.sql.Connection;

/**
 * Creates the executor of a statement's kind; a statement of another kind is an ESIException.
 */
public final class ESIStmtExecutorFactory {

	private ESIStmtExecutorFactory() {
	}

	public static ESIStmtQueryExecutor createQueryExecutor(ESIStmt stmt, Connection c) throws ESIException {
		// The null test inside ok keeps isQuery from being called on null, and check reports the
		// null case before the kind.
		check(stmt, stmt != null && stmt.isQuery(), "query");
		return new ESIStmtQueryExecutor(stmt, c);
	}

	public static ESIStmtUpdateExecutor createUpdateExecutor(ESIStmt stmt, Connection c) throws ESIException {
		check(stmt, stmt != null && stmt.isUpdate(), "update");
		return new ESIStmtUpdateExecutor(stmt, c);
	}

	public static ESIStmtCallableExecutor createCallableExecutor(ESIStmt stmt, Connection c) throws ESIException {
		check(stmt, stmt != null && stmt.isCall(), "call");
		return new ESIStmtCallableExecutor(stmt, c);
	}

	private static void check(ESIStmt stmt, boolean ok, String kind) throws ESIException {
		if (stmt == null) throw new ESIException("no statement given for a " + kind + " executor");
		if (!ok) throw new ESIException(stmt.getStmtID(), "statement " + stmt + " is not of kind " + kind);
	}
}
