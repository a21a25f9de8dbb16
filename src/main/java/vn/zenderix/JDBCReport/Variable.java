/*
 * Holds a report's "var" definitions. Static values and statement-backed values are kept as two
 * readers, and a hidden flag and an output format are stored per name. A combined name array lists
 * the static names first and then the statement names. initWithJDBC reloads the statement values
 * at most once per refresh period, and populate copies every non-null value from both sources into
 * a session set.
 */
package vn.zenderix.JDBCReport;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIVSetDBStmtReader;
import vn.zenderix.DBTools.ESIVSetElementReader;
import vn.zenderix.DBTools.ESIVSetReader;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueOutput;

final class Variable {
	/**
	 * By default, the <code>var</code> from SQL database will be refresh per 1 hour when used
	 */
	public static final long DEFAULT_REFRESH_TIME = 3600000L; // 1hour

	private final ESIVSetElementReader staticVars;
	private final ESIVSetDBStmtReader stmtVars;
	private final String[] names;
	private final Set<String> hiddenVars = new HashSet<>();
	private final Map<String, ESIValueOutput> varOutput = new HashMap<>();
	
	private final AtomicLong lastVarInit = new AtomicLong(0L);
	
	public Variable(final Element reportElm, final ESIStmtDict dict) throws ReportException, ESIException {
		// getElementsByTagName matches "var" elements at any depth below the report element.
		final NodeList vars = reportElm.getElementsByTagName("var");
		final Map<String, ESIVSetReader> varSourceMap = ESIVSetReader.buildMixedSources(vars);
		if (varSourceMap.containsKey("static")) {
			this.staticVars = (ESIVSetElementReader) varSourceMap.get("static");
		} else {
			this.staticVars = null;
		}
		if (varSourceMap.containsKey("stmt")) {
			this.stmtVars = (ESIVSetDBStmtReader) varSourceMap.get("stmt");
			this.stmtVars.setStmtDict(dict);
		} else {
			this.stmtVars = null;
		}
		
		if (vars.getLength() > 0) {
			for (int i = 0; i < vars.getLength(); ++i) {
				if (vars.item(i).getNodeType() == Node.ELEMENT_NODE) {
					final Element elm = (Element) vars.item(i);
					final String name = elm.getAttribute("name");
					if (elm.hasAttribute("refresh")) {
						// The obsolete "refresh" attribute aborts construction instead of being
						// ignored.
						throw new ESIException(name, "Var attribute 'refresh' is obsoleted, please change to 'cache'");
					}
					if (elm.hasAttribute("hidden")) {
						// Only "yes" or "true" in any case hides a var; any other value leaves it
						// visible.
						if (elm.getAttribute("hidden").equalsIgnoreCase("yes") ||
								elm.getAttribute("hidden").equalsIgnoreCase("true")) {
							this.hiddenVars.add(name);
						}
					}
					// A later var with the same name replaces the earlier output entry.
					this.varOutput.put(name, new ESIValueOutput(elm));
				}
			}
		}

		String[] staticNames = staticVars != null ? staticVars.getNames() : null;
		String[] stmtNames = stmtVars != null ? stmtVars.getNames() : null;
		int staticCount = staticNames != null ? staticNames.length : 0;
		int stmtCount = stmtNames != null ? stmtNames.length : 0;
		if (staticCount + stmtCount == 0) {
			this.names = null;
		} else {
			this.names = new String[staticCount + stmtCount];
			// Both loops fill the array from the end and use up the counts. With 2 static and 3
			// stmt names, slots 2 to 4 get the stmt names and slots 0 to 1 the static names.
			for (; stmtCount > 0; --stmtCount) {
				this.names[staticCount + (stmtCount - 1)] = stmtNames[stmtCount - 1];
			}
			for (; staticCount > 0; --staticCount) {
				this.names[staticCount - 1] = staticNames[staticCount - 1];
			}
		}
	}
	
	public void initWithJDBC(final Connection jdbcConn) throws ReportException, ESIException {
		if (this.stmtVars == null) {
			return;
		}
		final long ts = System.currentTimeMillis();
		final long last = this.lastVarInit.get();
		// lastVarInit holds the time before which no reload runs. Only the thread whose
		// compareAndSet succeeds reloads: at ts=1000 with 0 stored it sets 3601000, so calls until
		// then skip. The time is moved forward before the reload, so a reload that throws is not
		// repeated before that time.
		if (last < ts && this.lastVarInit.compareAndSet(last, ts + DEFAULT_REFRESH_TIME)) {
			this.stmtVars.initWithJDBC(jdbcConn);
		}
	}
	
	public String[] getNames() {
		return this.names;
	}
	
	public boolean isHidden(final String name) {
		return this.hiddenVars.contains(name);
	}
	
	public ESIValueOutput getOutput(final String name) {
		return this.varOutput.get(name);
	}
	
	public void populate(final Connection jdbcConn, final ESIVSet msession, final List<ESIVSet> dbgList) throws ReportException {
		if (this.staticVars != null) {
			// Static values need no connection or parameters.
			ESIVSet vars = this.staticVars.getValueSet(null, null);
			for (final String name : vars.getNames()) {
				final ESIValue v = vars.get(name);
				// Null values are skipped, so session entries already present under that name are
				// kept.
				if (v != null && !v.isNull()) {
					msession.putValue(name, v);
				}
			}
		}
		if (this.stmtVars != null) {
			ESIVSet vars = null;
			try {
				vars = this.stmtVars.getValueSet(jdbcConn, null);
				for (final String name : vars.getNames()) {
					final ESIValue v = vars.get(name);
					if (v != null && !v.isNull()) {
						msession.putValue(name, v);
					}
				}
			} catch (final ESIException e) {
				// Only the message of the ESIException is carried into the ReportException.
				throw new ReportException("ReportVar from DB error: " + e.getMessage());
			}
		}
	}
	
	public Set<String> getRefStmtSet() {
		// Returns a new set of the statement-backed var names on each call, or null when there are
		// none.
		if (this.stmtVars != null) {
			final Set<String> refNames = new HashSet<>();
			refNames.addAll(Arrays.asList(this.stmtVars.getNames()));
			return refNames;
		} else {
			return null;
		}
	}
}
