/*
 * Keeps a report's scalar values and cached result sets under slash-separated paths, such as
 * "/report/var/name", organised as a tree of named blocks. enterBlock and leaveBlock move the
 * current path down and up a stack. putValue and addResult file entries under the current path and
 * record each name in the parent's KeyList, and getValue and getResultSet look entries up by full
 * path. A separate main result set with a row limit is held apart from the tree.
 */
package vn.zenderix.JDBCReport.HtmlWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetProvider;

import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCReport.ReportException;

public final class DocResultTree {
	public class KeyList extends LinkedList<String> {
		private static final long serialVersionUID = 1L;
	};
	
	/**
	 * Used only as initial map capacities; no size limit is checked against them.
	 */
	private final int MAX_TREE_CONTAINER = 50;
	private final int MAX_TREE_ELEMENTS = 1000;
	private final int MAX_TABLES = 10;

	final String docName;
	/**
	 * Paths of the open blocks, with the root path always at the bottom.
	 */
	final Stack<String> stack;

	/**
	 * Maps each block path to its child names in the order they were added; only blocks get an
	 * entry.
	 */
	final Map<String, KeyList> keyList;
	final Map<String, ESIValue> scalarData;
	/**
	 * LinkedHashMap keeps the tables in insertion order.
	 */
	final Map<String, CachedRowSet> tableData;

	private RowSetFactory rowSetFactory;

	// Main output tail result set

	ResultSet mainRs = null;
	private String mainName;
	
	/**
	 * Always equals the top of the stack.
	 */
	String curpath = null;

	int mainLimit = 0;
	int mainRowCount = 0;

	DocResultTree(String docName) {
		this.docName = docName;
		keyList = new HashMap<String, KeyList>(MAX_TREE_CONTAINER);
		scalarData = new HashMap<String, ESIValue>(MAX_TREE_ELEMENTS);
		tableData = new LinkedHashMap<String, CachedRowSet>(MAX_TABLES);
		stack = new Stack<String>();
		// For the name "report" the root path is "/report".
		this.curpath = '/' + docName;
		stack.add(this.curpath);
		keyList.put(this.curpath, new KeyList());
	}

	private static String buildKey(String curpath, String child) {
		// Slashes in a child name become dashes, so a name cannot add tree levels: curpath
		// "/report/var" and child "a/b" give "/report/var/a-b", which collides with a child named
		// "a-b".
		return curpath + '/' + child.replace('/', '-');
	}

	String enterBlock(String name) throws ReportException {
		final String k = buildKey(this.curpath, name);
		// Only other blocks are checked here, while putValue and addResult check all three maps.
		if (keyList.containsKey(k)) {
			throw new ReportException("Duplicate block key \"" + k
					+ "\" in the tree.");
		}
		// The parent always has a KeyList, because every path pushed on the stack got one when it
		// was entered.
		KeyList keys = keyList.get(this.curpath);
		keys.add(name);
		keyList.put(k, new KeyList());
		stack.add(k);
		this.curpath = k;
		return k;
	}

	String leaveBlock() {
		assert !stack.empty() : "container stack cannot be empty";
		// The root path stays at the bottom of the stack
		if (stack.size() > 1) {
			// The root is never popped, so extra leaveBlock calls leave curpath at the root.
			stack.pop();
			curpath = stack.peek();
		}
		return curpath;
	}

	void putValue(String name, ESIValue val) throws ReportException {
		final String k = buildKey(this.curpath, name);
		// A value key may not reuse any existing block, value or table key; the first duplicate
		// throws, and nothing is stored for it.
		if (keyList.containsKey(k) || scalarData.containsKey(k) || tableData.containsKey(k)) {
			throw new ReportException("Duplicate value key \"" + k
					+ "\" in the tree.");
		}
		KeyList keys = keyList.get(this.curpath);
		keys.add(name);
		scalarData.put(k, val);
	}
	
	void putValue(ESIVSet vset) throws ReportException {
		// Stops at the first duplicate name, leaving the earlier names of the set already stored.
		for (String n : vset.getNames()) {
			putValue(n, vset.get(n));
		}
	}

	void addResult(String name, ResultSet rs) throws ReportException, SQLException {
		final String k = buildKey(this.curpath, name);
		if (keyList.containsKey(k) || scalarData.containsKey(k) || tableData.containsKey(k)) {
			throw new ReportException("Duplicate result set key \"" + k
					+ "\" in the tree.");
		}
		KeyList keys = keyList.get(this.curpath);
		keys.add(name);
		// The rows are copied into memory now, so the tree never depends on the database cursor
		// later.
		tableData.put(k, populate(rs));
	}

	private CachedRowSet populate(ResultSet rs) throws SQLException {
		// The factory is created on first use and reused for every later table.
		if (rowSetFactory == null) {
			rowSetFactory = RowSetProvider.newFactory();
		}
		CachedRowSet crs = rowSetFactory.createCachedRowSet();
		crs.setReadOnly(true);
		crs.populate(rs);
		// The source result set is closed after copying, so the caller cannot read it again.
		rs.close();
		return crs;
	}

	void setMainResult(String name, ResultSet rs, int limit) {
		this.mainName = name;
		this.mainRs = rs;
		this.mainLimit = limit;
	}
	
	ESIValue getValue(String key) throws ReportException {
		if (this.tableData.containsKey(key)) {
			throw new ReportException(key + " is not value, it is the result set");
		}
		// Returns null for an unknown path.
		return scalarData.get(key);
	}
	
	ResultSet getResultSet(String key) throws ReportException, SQLException {
		if (this.scalarData.containsKey(key)) {
			throw new ReportException(key + " is not result set, it is the value");
		}
		if (!tableData.containsKey(key)) {
			return null;
		}
		// createShared gives each caller its own cursor over the same cached rows, so several
		// readers can each traverse the table from the start.
		return tableData.get(key).createShared();
	}

	String getCurrentPath() {
		return curpath;
	}
	
	KeyList getChildNodes(String path) {
		// Returns the live list, or null when the path is not a block.
		return keyList.get(path);
	}
}
