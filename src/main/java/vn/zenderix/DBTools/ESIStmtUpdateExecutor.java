/*
 * Runs an update statement through the base executor and returns either the changed-row count or
 * the first generated key. newStatement reads returnKeys, so each public entry point sets that
 * flag before prepare.
 */
package vn.zenderix.DBTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Executor of an update statement (INSERT, UPDATE, DELETE, DDL): row count, or the generated key.
 */
public class ESIStmtUpdateExecutor extends ESIStmtExecutor {
	private boolean returnKeys;

	ESIStmtUpdateExecutor(ESIStmt stmt, Connection conn) throws ESIException {
		super(stmt, conn);
	}

	public int doUpdate(ESIVSet params) throws ESIException {
		return doUpdate(params, null);
	}

	/** The number of rows changed. */
	public int doUpdate(ESIVSet params, ESIVSet dbgInfo) throws ESIException {
		returnKeys = false;
		try {
			prepare(params, dbgInfo);
			int rows = ps.executeUpdate();
			if (dbgInfo != null) dbgInfo.putValue("rows", String.valueOf(rows));
			return rows;
		} catch (SQLException e) {
			throw new ESIException(stmt.getStmtID(), "update failed", e);
		}
	}

	/** The first generated key (Statement.RETURN_GENERATED_KEYS), null when none. */
	public ESIValue doUpdateReturnID(ESIVSet params, ESIVSet dbgInfo) throws ESIException {
		returnKeys = true;
		try {
			prepare(params, dbgInfo);
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				ESIValue id = null;
				if (keys != null && keys.next()) {
					id = ESIValue.buildValue(keys, keys.getMetaData().getColumnType(1), 1);
					// A key column holding SQL NULL is returned as null, so the caller sees the
					// same result for "no key row" and "NULL key".
					if (id.isNull()) id = null;
				}
				// When id is null, ESIVSet.putValue stores a NULL string under generatedKey rather
				// than skipping the entry.
				if (dbgInfo != null) dbgInfo.putValue("generatedKey", id);
				return id;
			}
		} catch (SQLException e) {
			throw new ESIException(stmt.getStmtID(), "update failed", e);
		}
	}

	@Override
	PreparedStatement newStatement(String sql) throws SQLException {
		// Generated keys are requested only when doUpdateReturnID set returnKeys; doUpdate gets a
		// plain prepared statement.
		return returnKeys ? conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : conn.prepareStatement(sql);
	}
}
