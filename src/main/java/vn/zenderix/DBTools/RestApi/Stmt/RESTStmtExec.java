package vn.zenderix.DBTools.RestApi.Stmt;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtCallableExecutor;
import vn.zenderix.DBTools.ESIStmtExecutorFactory;
import vn.zenderix.DBTools.ESIStmtQueryExecutor;
import vn.zenderix.DBTools.ESIStmtUpdateExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.RestApi.Default.DefaultExec;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.RESTInstance;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;
import vn.zenderix.DBTools.Writers.ESIWriterJSONDescriptor;

/**
 * Runs the statement of a RESTStmtAction with the state data and writes the answer: a query's first
 * row as an object (404 when none) or all its rows as an array; an update's row count
 * ({"updated": n}) or a call's OUT values; with resultName the answer is {"resultName": ...};
 * ?trace=true adds the writer's "debug" part. A LOB action streams one column instead.
 */
public class RESTStmtExec extends DefaultExec {
	private final RESTStmtAction action;
	private final Set<String> varyHeader;
	private final ESIWriterDescriptor desc;

	/** desc may be null: a request that needs a writer then answers 406. */
	public RESTStmtExec(RESTInstance instance, RESTEntity entity, RESTStmtAction action, Set<String> varyHeader, ESIWriterDescriptor desc) throws ESIException {
		super(instance, entity);
		this.action = action;
		this.varyHeader = varyHeader != null ? varyHeader : Collections.emptySet();
		this.desc = desc;
	}

	/**
	 * Request parameters become string values (several values: a string array), the id a string
	 * "id". With inputWrap only the parameters inputWrap[name] are read, as name.
	 */
	@Override
	public void readInput(HttpServletRequest request, String id) throws ESIException {
		String prefix = action.getInputWrap() != null ? action.getInputWrap() + "[" : null;
		for (Map.Entry<String, String[]> p : request.getParameterMap().entrySet()) {
			String name = p.getKey();
			if (prefix != null) {
				if (!name.startsWith(prefix) || !name.endsWith("]")) continue;
				name = name.substring(prefix.length(), name.length() - 1);
			}
			if (p.getValue().length == 1) {
				getStateData().putValue(name, p.getValue()[0]);
			} else {
				ESIValueArray values = new ESIValueArray("string");
				for (String v : p.getValue()) values.addArrayValue(v);
				getStateData().putValue(name, values);
			}
		}
		if (id != null) getStateData().putValue("id", id);
	}

	@Override
	public void execute(Connection jdbcConn, HttpServletRequest request, HttpServletResponse response, boolean trace)
			throws ESIException, SQLException, IOException {
		ESIStmt stmt = action.getStmt();
		if (action.getLobContentField() != null) {
			writeLOB(jdbcConn, response);
			return;
		}
		if (desc == null) {
			response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
			return;
		}
		ESIVSet dbg = trace ? new ESIVSet() : null;
		if (stmt.isQuery() && action.isMultiRow()) {
			try (ESIStmtQueryExecutor exec = ESIStmtExecutorFactory.createQueryExecutor(stmt, jdbcConn)) {
				exec.prepare(getStateData(), dbg);
				exec.execute();
				try (ResultSet rs = exec.getResultSet()) {
					writeRows(response, rs, dbg);
				}
			}
			return;
		}
		ESIVSet answer;
		if (stmt.isQuery()) {
			try (ESIStmtQueryExecutor exec = ESIStmtExecutorFactory.createQueryExecutor(stmt, jdbcConn)) {
				answer = exec.doQueryFetchOne(getStateData(), dbg);
			}
			if (answer == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		} else if (stmt.isCall()) {
			try (ESIStmtCallableExecutor exec = ESIStmtExecutorFactory.createCallableExecutor(stmt, jdbcConn)) {
				answer = exec.callProc(getStateData(), dbg);
			}
		} else {
			answer = new ESIVSet(1);
			try (ESIStmtUpdateExecutor exec = ESIStmtExecutorFactory.createUpdateExecutor(stmt, jdbcConn)) {
				answer.putValue("updated", ESIValue.buildValue("int", exec.doUpdate(getStateData(), dbg)));
			}
		}
		// An update is committed before it is answered, so that a failed commit is not answered as done.
		if (!jdbcConn.getAutoCommit()) jdbcConn.commit();
		if (!stmt.isQuery() && action.getRedirectOp() != null) {
			response.setStatus(HttpServletResponse.SC_SEE_OTHER);
			response.setHeader("Location", request.getContextPath() + request.getServletPath() + "/" + action.getRedirectOp());
			return;
		}
		try (ESIWriter w = begin(response, desc, dbg)) {
			if (action.getResultName() != null) w.beginValueSet(action.getResultName());
			w.writeValueSet(answer);
			w.endDocument();
		}
	}

	/** All rows: a bare array, or under the result name ("data" when only the trace needs a name). */
	private void writeRows(HttpServletResponse response, ResultSet rs, ESIVSet dbg) throws ESIException, IOException {
		String name = action.getResultName() != null ? action.getResultName() : dbg != null ? "data" : null;
		ESIWriterDescriptor d = desc;
		if (name == null && "JSON".equals(desc.getDescriptorType())) {
			// The shared descriptor has an object root; a bare array needs its own descriptor.
			ESIWriterJSONDescriptor array = new ESIWriterJSONDescriptor();
			array.setConfigParam("rootAsArray", Boolean.TRUE);
			d = array;
		}
		try (ESIWriter w = begin(response, d, dbg)) {
			if (name != null) w.beginValueArray(name);
			w.writeResultSet(name, rs);
			w.endDocument();
		}
	}

	private ESIWriter begin(HttpServletResponse response, ESIWriterDescriptor d, ESIVSet dbg) throws ESIException, IOException {
		response.setContentType(d.getContentType());
		response.setCharacterEncoding(d.getEncoding().name());
		if (!varyHeader.isEmpty()) response.setHeader("Vary", String.join(", ", varyHeader));
		ESIWriter w = d.newWriter(response.getOutputStream());
		if (dbg != null) w.attachDebugList(Collections.singletonList(dbg));
		w.beginDocument(getEntity().getName());
		return w;
	}

	/** Streams the LOB column of the first row with the action's content type; 404 when no row or NULL. */
	private void writeLOB(Connection jdbcConn, HttpServletResponse response) throws ESIException, SQLException, IOException {
		try (ESIStmtQueryExecutor exec = ESIStmtExecutorFactory.createQueryExecutor(action.getStmt(), jdbcConn)) {
			exec.prepare(getStateData(), null, 1, 0);
			exec.execute();
			try (ResultSet rs = exec.getResultSet()) {
				if (rs == null || !rs.next()) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				int col = rs.findColumn(action.getLobContentField());
				switch (rs.getMetaData().getColumnType(col)) {
				case Types.CLOB: case Types.NCLOB: case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR:
				case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR:
					try (Reader in = rs.getCharacterStream(col)) {
						if (in == null) {
							response.sendError(HttpServletResponse.SC_NOT_FOUND);
							return;
						}
						response.setContentType(action.getLobContentType());
						if (!action.getLobContentType().contains("charset")) response.setCharacterEncoding(StandardCharsets.UTF_8.name());
						in.transferTo(response.getWriter());
					}
					break;
				default:
					try (InputStream in = rs.getBinaryStream(col)) {
						if (in == null) {
							response.sendError(HttpServletResponse.SC_NOT_FOUND);
							return;
						}
						response.setContentType(action.getLobContentType());
						in.transferTo(response.getOutputStream());
					}
				}
			}
		}
	}
}
