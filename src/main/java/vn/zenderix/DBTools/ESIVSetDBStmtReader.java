package vn.zenderix.DBTools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Variables read from the first row of a query:
 * <code>&lt;var name="total" stmtID="orderTotal" column="1"|columnName="TOTAL" type format cache="yes"/&gt;</code>.
 * Each statement runs once per read; cache="yes" vars are read by initWithJDBC and reused.
 */
public class ESIVSetDBStmtReader extends ESIVSetReader {
	private static final class Var {
		final String name;
		final String stmtID;
		final boolean cache;
		final ESIValueParseResultSet column;
		ESIStmt stmt;

		Var(Element e) throws ESIException {
			name = varName(e);
			String id = e.getAttribute("stmtID").trim();
			stmtID = id.isEmpty() ? e.getAttribute("stmtId").trim() : id;
			if (stmtID.isEmpty()) throw new ESIException(name, "attribute stmtID is empty");
			String c = e.getAttribute("cache").trim();
			cache = c.equalsIgnoreCase("yes") || c.equalsIgnoreCase("true");
			try {
				column = new ESIValueParseResultSet(e);
			} catch (ESIException ex) {
				throw new ESIException(name, ex);
			}
		}
	}

	private final Map<String, Var> vars = new LinkedHashMap<>();
	private volatile ESIVSet cached;

	ESIVSetDBStmtReader(List<Element> elms) throws ESIException {
		for (Element e : elms) {
			Var v = new Var(e);
			vars.put(v.name, v);
		}
	}

	/** Resolves each var's statement; an unknown statement or one that is not a query is an error. */
	public void setStmtDict(ESIStmtDict dict) throws ESIException {
		for (Var v : vars.values()) {
			ESIStmt s = dict != null ? dict.getSQLStmt(v.stmtID) : null;
			if (s == null) throw new ESIException(v.name, "stmtID '" + v.stmtID + "' is not in the dictionary");
			if (!s.isQuery()) throw new ESIException(v.name, "stmtID '" + v.stmtID + "' is not a query");
			v.stmt = s;
		}
	}

	/** Reads (again) the cache="yes" vars. */
	public void initWithJDBC(Connection jdbc) throws ESIException {
		cached = read(jdbc, null, true);
	}

	@Override
	public String[] getNames() {
		return vars.keySet().toArray(new String[0]);
	}

	/** Cached vars from the last initWithJDBC (read now if never), the others read now. */
	@Override
	public ESIVSet getValueSet(Connection jdbc, ESIVSet params) throws ESIException {
		ESIVSet c = cached;
		if (c == null) c = cached = read(jdbc, params, true);
		ESIVSet fresh = read(jdbc, params, false);
		ESIVSet r = new ESIVSet(vars.size());
		for (Var v : vars.values())
			r.putValue(v.name, (v.cache ? c : fresh).get(v.name));
		return r;
	}

	/** Runs each statement of the cached (or not cached) vars once and reads their columns. */
	private ESIVSet read(Connection jdbc, ESIVSet params, boolean cache) throws ESIException {
		Map<ESIStmt, List<Var>> byStmt = new LinkedHashMap<>();
		for (Var v : vars.values()) {
			if (v.cache != cache) continue;
			if (v.stmt == null) throw new ESIException(v.name, "statement dictionary is not set");
			byStmt.computeIfAbsent(v.stmt, k -> new ArrayList<>()).add(v);
		}
		ESIVSet r = new ESIVSet();
		for (Map.Entry<ESIStmt, List<Var>> e : byStmt.entrySet()) {
			try (ESIStmtQueryExecutor exec = ESIStmtExecutorFactory.createQueryExecutor(e.getKey(), jdbc)) {
				exec.prepare(params, null, 1, 0);
				exec.execute();
				try (ResultSet rs = exec.getResultSet()) {
					boolean row = rs != null && rs.next();
					for (Var v : e.getValue())
						r.putValue(v.name, row ? v.column.getValue(rs) : ESIValue.buildNULLValue(v.column.getType()));
				}
			} catch (SQLException ex) {
				throw new ESIException(e.getKey().getStmtID(), "reading vars failed", ex);
			}
		}
		return r;
	}
}
