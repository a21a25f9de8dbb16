package vn.zenderix.DBTools;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs one ESIStmt on a connection: prepares its JDBC statement, binds the IN parameters by name from
 * an ESIVSet (see ESIStmtParam for the flags) and registers the OUT ones. When a debug set is given it
 * records the SQL text ("sql") and each bound value ("bind.NAME"). Close it (try-with-resources).
 */
public abstract class ESIStmtExecutor implements AutoCloseable {
	private static final Logger logger = Logger.getLogger(ESIStmtExecutor.class.getName());

	final ESIStmt stmt;
	final Connection conn;
	PreparedStatement ps;
	private ResultSet rs;

	ESIStmtExecutor(ESIStmt stmt, Connection conn) throws ESIException {
		if (conn == null) throw new ESIException(stmt.getStmtID(), "no database connection");
		this.stmt = stmt;
		this.conn = conn;
	}

	public void prepare(ESIVSet params) throws ESIException, SQLException {
		prepare(params, null);
	}

	public void prepare(ESIVSet params, ESIVSet dbgInfo) throws ESIException, SQLException {
		open(stmt.getSQL(), params, dbgInfo);
	}

	public void execute() throws ESIException, SQLException {
		if (ps == null) throw new ESIException(stmt.getStmtID(), "statement is not prepared");
		rs = ps.execute() ? ps.getResultSet() : null;
	}

	/** The result set of the last execute (null when none); the caller closes it. */
	public ResultSet getResultSet() throws ESIException, SQLException {
		return rs;
	}

	/** Closes the JDBC statement; an already closed one (or a failing close) is only logged. */
	@Override
	public void close() {
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				logger.log(Level.FINE, "close of statement " + stmt.getStmtID(), e);
			}
			ps = null;
			rs = null;
		}
	}

	/** The JDBC statement for the text (overridden for calls and generated keys). */
	PreparedStatement newStatement(String sql) throws SQLException {
		return conn.prepareStatement(sql);
	}

	/** Prepares the text (the statement's JDBC text, maybe with a paging suffix) and binds the parameters. */
	final void open(String sql, ESIVSet params, ESIVSet dbgInfo) throws ESIException, SQLException {
		close();
		if (dbgInfo != null) dbgInfo.putValue("sql", sql);
		String[] names = stmt.getBindParamNames();
		Map<String, ESIValue> values = new HashMap<>();
		for (String n : names) {
			ESIStmtParam p = stmt.getParam(n);
			if (p.isParamIn() && !values.containsKey(n)) {
				ESIValue v = p.bindValue(params);
				values.put(n, v);
				if (dbgInfo != null) dbgInfo.putValue("bind." + n, v);
			}
		}
		ps = newStatement(sql);
		try {
			for (int i = 0; i < names.length; i++) {
				ESIStmtParam p = stmt.getParam(names[i]);
				if (p.isParamIn()) values.get(names[i]).bind(ps, i + 1);
				if (p.isParamOut()) ((CallableStatement) ps).registerOutParameter(i + 1, ESIBaseType.sqlType(p.getType()));
			}
		} catch (SQLException | RuntimeException e) {
			close();
			throw e;
		}
	}
}
