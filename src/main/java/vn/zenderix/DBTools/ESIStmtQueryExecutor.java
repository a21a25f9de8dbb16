package vn.zenderix.DBTools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Executor of a query statement. A paging statement takes limit/offset as an appended
 * " LIMIT ? OFFSET ?"; another one only caps its rows at limit + offset (the caller skips the offset).
 */
public class ESIStmtQueryExecutor extends ESIStmtExecutor {

	ESIStmtQueryExecutor(ESIStmt stmt, Connection conn) throws ESIException {
		super(stmt, conn);
	}

	/** Prepares for the rows offset .. offset+limit-1 (a limit &lt;= 0 means all rows). */
	public void prepare(ESIVSet params, ESIVSet dbgInfo, int limit, int offset) throws ESIException, SQLException {
		if (limit <= 0) {
			prepare(params, dbgInfo);
			return;
		}
		offset = Math.max(offset, 0);
		if (stmt.isPaging()) {
			open(stmt.getSQL() + "\n LIMIT ? OFFSET ?", params, dbgInfo); // own line: the text may end with a -- comment
			int n = stmt.getBindParamNames().length;
			ps.setInt(n + 1, limit);
			ps.setInt(n + 2, offset);
		} else {
			open(stmt.getSQL(), params, dbgInfo);
			ps.setMaxRows((int) Math.min((long) limit + offset, Integer.MAX_VALUE));
		}
		if (dbgInfo != null) {
			dbgInfo.putValue("limit", String.valueOf(limit));
			dbgInfo.putValue("offset", String.valueOf(offset));
		}
	}

	/** prepare, execute and getResultSet in one call; the caller closes the result set. */
	public ResultSet doQuery(ESIVSet params, ESIVSet dbgInfo) throws ESIException, SQLException {
		prepare(params, dbgInfo);
		execute();
		return getResultSet();
	}

	/** The first row as a set (column label to value), null when there is no row. */
	public ESIVSet doQueryFetchOne(ESIVSet params, ESIVSet dbgInfo) throws ESIException {
		try {
			prepare(params, dbgInfo, 1, 0);
			execute();
			try (ResultSet rs = getResultSet()) {
				if (rs == null || !rs.next()) return null;
				ResultSetMetaData meta = rs.getMetaData();
				ESIVSet row = new ESIVSet(meta.getColumnCount());
				for (int i = 1; i <= meta.getColumnCount(); i++)
					row.putValue(meta.getColumnLabel(i), ESIValue.buildValue(rs, meta.getColumnType(i), i));
				return row;
			}
		} catch (SQLException e) {
			throw new ESIException(stmt.getStmtID(), "query failed", e);
		}
	}
}
