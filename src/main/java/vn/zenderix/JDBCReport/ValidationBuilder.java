/*
 * Reads one validation definition from an XML element and turns it into a Validation. load records
 * the statement id, an optional run condition and, for each child "output" element, a column, a
 * rule and an optional failure message. build then looks the statement up in the dictionary and
 * creates the Validation. The column, rule and message lists always grow together, one entry per
 * output, so index i lines up across all three. Call load before build.
 */
package vn.zenderix.JDBCReport;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIRuleNothing;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtDict;

/** A builder provide interface to load/build from XML DOM and used in Report Builder */
public class ValidationBuilder {

	private String stmtID;
	private ExecuteCondition runCondition = null;
	private List<String> messages = new ArrayList<>(2);
	private List<ESIResultSetColumn> columnList = new ArrayList<>(2);
	private List<ESIRule> ruleList = new ArrayList<>(2);

	/**
	 * Load validation configuration from XML DOM Element
	 * @param elm
	 * @throws ReportException
	 */
	public void load(final Element elm) throws ReportException {
		// getAttribute returns an empty string for a missing attribute, so "stmtId" is read only
		// when "stmtID" is absent or empty.
		this.stmtID = elm.getAttribute("stmtID").isEmpty() ? elm.getAttribute("stmtId") : elm.getAttribute("stmtID");
		// A run condition exists only when one of the three rule attributes is present, and it
		// then needs "param"; otherwise ReportException is thrown.
		if (elm.hasAttribute("is") || elm.hasAttribute("isNot") || elm.hasAttribute("is-not")) {
			try {
				final ESIRule cond = ESIRule.buildRuleFromXML(elm);
				if (elm.hasAttribute("param")) {
					this.runCondition = new ExecuteCondition(elm.getAttribute("param"), cond);
				} else {
					throw new ReportException("Validation execution condition must define 'param' attribute!");
				}
			} catch (final ESIException e) {
				throw new ReportException(e);
			}
		} else {
			this.runCondition = null;
		}
		
		if (elm.hasChildNodes()) {
			// Default 1-based JDBC column index for outputs that name no column.
			int index = 1;
			try {
				for (Node sub = elm.getFirstChild(); sub != null; sub = sub.getNextSibling()) {
					if (sub.getNodeType() == Node.ELEMENT_NODE && sub.getNodeName().equals("output")) {
						ESIResultSetColumn column;
						if (((Element) sub).hasAttribute("column") || ((Element) sub).hasAttribute("columnName")) {
							column = new ESIResultSetColumn((Element) sub);
							// JDBC column index start from 1 not 0
							if (column.accessByIndex()) {
								// An output with an explicit index moves the counter, so later
								// unnamed outputs follow it. If outputs are unnamed, index 4, then
								// unnamed, they read columns 1, 4 and 5.
								index = column.getColumn();
							}
						} else {
							column = new ESIResultSetColumn(index, (Element) sub);
						}
						
						final ESIRule rule;
						if (((Element) sub).hasAttribute("is") || ((Element) sub).hasAttribute("isNot") || ((Element) sub).hasAttribute("is-not")) {
							rule = ESIRule.buildRuleFromXML((Element) sub);
						} else {
							// no check, must return true
							rule = new ESIRuleNothing();
						}
						this.columnList.add(column);
						this.ruleList.add(rule);
						
						if (((Element) sub).hasAttribute("failed-message")) {
							this.messages.add(((Element) sub).getAttribute("failed-message"));
						} else {
							// A null placeholder keeps messages aligned with the rules, so a
							// failure falls back to the generic result text.
							this.messages.add(null);
						}
						index++;
					}
				}
			} catch (final ESIException e) {
				// index is the column counter at the moment of failure, which can differ from the
				// output's position after an explicit index.
				throw new ReportException("load validation output number " + index + " failed.", e);
			}
		}
	}
	
	/**
	 * Return a Validation from the current load configuration.
	 * @param dict
	 * @return
	 * @throws ReportException
	 * @see #load(Element)
	 */
	public Validation build(final ESIStmtDict dict) throws ReportException {
		final ESIStmt stmt = dict.getSQLStmt(this.stmtID);
		if (stmt != null) {
			// Empty lists are passed as null, which Validation treats as having no outputs to
			// check.
			return new Validation(stmt, 
					this.runCondition, 
					this.columnList.size() > 0 ? this.columnList.toArray(new ESIResultSetColumn[this.columnList.size()]) : null, 
					this.ruleList.size() > 0 ? this.ruleList.toArray(new ESIRule[this.ruleList.size()]) : null,
					this.messages.size() > 0 ? this.messages.toArray(new String[this.messages.size()]) : null);
		} else {
			throw new ReportException("Validation stmtID '" + this.stmtID + "' not found in dictionary!");
		}
	}
}
