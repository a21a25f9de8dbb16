package vn.zenderix.DBTools;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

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
		if (type.endsWith("[]")) {
			Array a = cs.getArray(i);
			if (a == null) return ESIValue.buildNULLValue(type);
			try {
				Object[] raw = (Object[]) a.getArray();
				String[] items = new String[raw.length];
				for (int k = 0; k < raw.length; k++) items[k] = raw[k] == null ? null : text(raw[k], type);
				return new ESIValueParse(type).parseValue(items);
			} finally {
				a.free();
			}
		}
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
		if (o == null || cs.wasNull()) return ESIValue.buildNULLValue(type);
		if (o instanceof Long) return ESIValue.buildValue(type, (Long) o);
		if (o instanceof Boolean) return ESIValue.buildValue(type, (Boolean) o ? 1L : 0L);
		return ESIValue.buildValue(type, text(o, type));
	}

	/** The text of a JDBC value that the type's default format parses back. */
	private static String text(Object o, String type) {
		String t = type.endsWith("[]") ? type.substring(0, type.length() - 2) : type;
		String f = new ESIBaseType(t).getDefaultFormat();
		if (f != null && o instanceof TemporalAccessor) return DateTimeFormatter.ofPattern(f).format((TemporalAccessor) o);
		if (o instanceof java.sql.Date) return text(((java.sql.Date) o).toLocalDate(), t);
		if (o instanceof java.sql.Time) return text(((java.sql.Time) o).toLocalTime(), t);
		if (o instanceof java.sql.Timestamp) return text(((java.sql.Timestamp) o).toLocalDateTime(), t);
		if (o instanceof BigDecimal) return ((BigDecimal) o).toPlainString();
		return o.toString();
	}
}
