package vn.zenderix.DBTools;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * Executor of a call statement (JDBC escape such as <code>{:ok = call F(:a)}</code>): binds the IN
 * parameters, registers the OUT ones by their SQL type and returns the OUT values by name.
 */
public class ESIStmtCallableExecutor extends ESIStmtExecutor {

	ESIStmtCallableExecutor(ESIStmt stmt, Connection conn) throws ESIException {
		super(stmt, conn);
	}

	public ESIVSet callProc(ESIVSet params) throws ESIException {
		return callProc(params, null);
	}

	/** Runs the call; the OUT (and inout) values keyed by name, in declaration order. */
	public ESIVSet callProc(ESIVSet params, ESIVSet dbgInfo) throws ESIException {
		try {
			prepare(params, dbgInfo);
			ps.execute();
			CallableStatement cs = (CallableStatement) ps;
			String[] outs = stmt.getParamOutNames();
			ESIVSet result = new ESIVSet(outs.length);
			for (String n : outs) {
				ESIValue v = readOut(cs, stmt.indexOf(n), stmt.getParam(n).getType());
				result.putValue(n, v);
				if (dbgInfo != null) dbgInfo.putValue("out." + n, v);
			}
			return result;
		} catch (SQLException e) {
			throw new ESIException(stmt.getStmtID(), "call failed", e);
		}
	}

	@Override
	PreparedStatement newStatement(String sql) throws SQLException {
		return conn.prepareCall(sql);
	}

	/** Reads OUT parameter i as a value of the type (SQL NULL gives a NULL value). */
	private static ESIValue readOut(CallableStatement cs, int i, String type) throws ESIException, SQLException {
		if (type.endsWith("[]")) return ESIValue.read(cs.getArray(i), type, null);
		Object o;
		switch (type) {
		case "int": case "long": o = cs.getLong(i); break;
		case "boolean": o = cs.getBoolean(i); break;
		case "float": case "double": o = cs.getDouble(i); break;
		case "decimal": o = cs.getBigDecimal(i); break;
		case "date": o = cs.getObject(i, LocalDate.class); break;
		case "time": o = cs.getObject(i, LocalTime.class); break;
		case "datetime": o = cs.getObject(i, LocalDateTime.class); break;
		default: o = cs.getString(i);
		}
		return ESIValue.scalar(type, o == null || cs.wasNull() ? null : ESIBaseType.convert(type, o));
	}
}
