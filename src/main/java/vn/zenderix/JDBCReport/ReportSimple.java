/*
 * Adds forms, data lists and validations to ReportBase and handles the form side of a report:
 * writing forms and data lists into the heading, parsing request values with a form's parsers,
 * encoding values as a query string, and running result updates. A known form name selects that
 * form and null selects the default. runUpdate first runs validations for a submitted form, then
 * runs every applicable result update inside one transaction.
 */
package vn.zenderix.JDBCReport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueOutput;
import vn.zenderix.DBTools.ESIValueParse;
import vn.zenderix.DBTools.Writers.ESIWriterXML;
import vn.zenderix.DBTools.Writers.ESIWriterXMLDescriptor;

public class ReportSimple extends ReportBase {
	
	protected final Map<String, DataList> reportDataList;
	
	protected final int minInputYear;
	protected final int futureYear;
	protected final Form defaultForm;
	protected final Map<String, Form> reportForms;
	protected final boolean shareFormState;
	protected final Validation[] validations;

	ReportSimple(String name, String title, String description, String group,
			Map<String,Result> reportResults, String cssClass, int columns, boolean paging, int pageLimit, String updatedWithForm, boolean shareFormState,
			ContentText[] contents, String xslFile, ESIWriterXMLDescriptor xslWriterDescriptor, Variable reportVar, String[] roles,
			Map<String, DataList> reportDataList, Map<String, Form> reportForms, Form defaultForm, Validation[] validations) {
		super(name, title, description, group, reportResults, cssClass, columns, paging, pageLimit, updatedWithForm, contents, xslFile, xslWriterDescriptor, reportVar, roles);
		this.reportDataList = reportDataList;
		this.reportForms = reportForms;
		this.defaultForm = defaultForm;
		// minInputYear and futureYear are always 0 for reports built through this constructor.
		this.minInputYear = 0;
		this.futureYear = 0;
		this.shareFormState = shareFormState;
		this.validations = validations;
	}

	@Override
	public void writeReportHeading(Connection jdbcConn, ESIWriterXML writer, ESIVSet msession, ESIVSet params, List<ESIVSet> dbgList) throws ESIException, ReportException {
		super.writeReportHeading(jdbcConn, writer, msession, params, dbgList);
		// Forms are written before data lists. A null map writes no set at all, while an empty map
		// writes an empty one.
		if (reportForms != null) {
			writer.beginValueSet("form");
			for(Form f : reportForms.values()) {
				f.writeForm(writer);
			}
			writer.endValueSet();
		}
		if (reportDataList != null) {
			writer.beginValueSet("datalist");
			for(DataList d : reportDataList.values()) {
				d.writeToXML(jdbcConn, writer, msession, dbgList);
			}
			writer.endValueSet();
		}
	}

	public Set<String> getRefStmtSet() {
		Set<String> s = new HashSet<>();
		if (reportVar != null && reportVar.getRefStmtSet() != null)
			s.addAll(reportVar.getRefStmtSet());
		if (reportDataList != null) {
			for(DataList l : reportDataList.values()) {
				s.add(l.getStmtID());
			}
		}
		for(Result r : reportResults.values()) {
			s.add(r.getStmtID());
		}
		return s;
	}

	@Override
	public boolean isFormExists(String formName) {
		return reportForms != null && reportForms.containsKey(formName);
	}
	
	@Override
	public boolean isParamExists(String formName, String name) {
		if (formName == null)
			return defaultForm != null && defaultForm.isParamExists(name);
		if (this.isFormExists(formName))
			return reportForms.get(formName).isParamExists(name);
		return super.isParamExists(formName, name);
	}
		
	@Override
	public List<ESIException> parseInputData(ESIVSet outVSet, String formName, Map<String, String[]> params) throws ReportException {
		// A known name selects that form and null selects the default. Any other name, or null
		// without a default form, is handled entirely by the base class.
		Form f = defaultForm;
		if (formName != null && isFormExists(formName))
			f = reportForms.get(formName);
		else if (formName != null || f == null) {
			return super.parseInputData(outVSet, formName, params);
		}
		List<ESIException> errorList = new LinkedList<>();
		Map<String, ESIValueParse> parseMap = f.getFormParamsParser();
		
		// Only parameters that the form parses and the request carries are read. A parse failure
		// is recorded under the parameter name and the loop goes on, so values that did parse are
		// still stored in outVSet.
		if (parseMap != null)
			for(String pn : parseMap.keySet()) {
				if (params.containsKey(pn)) {
					try {
						ESIValueParse p = parseMap.get(pn);
						ESIValue v = p.parseValue(params.get(pn));
						outVSet.putValue(pn, v);
					} catch (ESIException pe) {
						errorList.add(new ESIException(pn, pe));
					}
				}
			}

		// A run with no errors returns null rather than an empty list.
		if (errorList.size() > 0)
			return errorList;
		return null;
	}

	@Override
	public String getQueryString(String formName, String contentType, ESIVSet params, String... names) throws ESIException {
		if (names.length == 0) {
			return null;
		}
		Form f = defaultForm;
		if (formName != null && isFormExists(formName))
			f = reportForms.get(formName);
		StringBuilder sb = new StringBuilder();
		// Only a form of this report is named. For the default form (a null or unknown name) the
		// query string carries no form-name, and a request without it selects the default again.
		if (formName != null && isFormExists(formName)) {
			sb.append("form-name").append('=').append(formName);
		}
		// Repeated names are encoded once, so names ("a", "a") with a=1 under known form f give
		// "form-name=f&a=1". A name absent from params adds nothing, and with no form and no
		// values the result is an empty string, not null.
		HashSet<String> pset = new HashSet<>(names.length);
		for (String n : names) {
			if (!pset.contains(n)) {
				try {
					pset.add(n);
					if (params.contains(n)) {
						ESIValue v = null;
						ESIValueOutput o = f != null ? f.getFormParamOutput(n) : null;
						// With no form or no declared output format, the value's toString is encoded. An
						// array format writes one pair per item, so ids=[3,5] gives
						// "&ids=3&ids=5". A non-array value under an array format is written once
						// below.
						if (o == null) {
							sb.append('&').append(n).append('=').append(URLEncoder.encode(params.get(n).toString(), StandardCharsets.UTF_8.displayName()));
						} else if (o.isArray()) {
							ESIValue a = params.get(n);
							if (a != null && a.isArray())
								for(int i = 0; i < a.arraySize(); i++) {
									ESIValue item = a.getArrayItem(i);
									sb.append('&').append(n).append('=').append(URLEncoder.encode(o.valueOutput(item), StandardCharsets.UTF_8.displayName()));
								}
							else
								v = a;
						} else {
							v = params.get(n);
						}
						// A value whose isNull is true is skipped only here, on the
						// declared-format path.
						if (v != null && !v.isNull())
								sb.append('&').append(n).append('=').append(URLEncoder.encode(o.valueOutput(v), StandardCharsets.UTF_8.displayName()));
					}
				} catch (UnsupportedEncodingException e) {
					throw new ESIException(n, e);
				}
			}
		}
		// Without a form-name the string would start with the '&' of its first value.
		return sb.length() > 0 && sb.charAt(0) == '&' ? sb.substring(1) : sb.toString();
	}

	@Override
	public ESIVSet runUpdate(Connection jdbcConn, ESIVSet msession, String formName, ESIVSet params, List<String> messages, List<ESIVSet> dbgList) throws ESIException, SQLException {
		// Validations run only when a form of this report is submitted; a null or unknown form
		// name goes straight to the updates.
		boolean submit = formName != null && isFormExists(formName);
		if (submit && (validations != null)) {
			ESIVSet sql_params = mergeParams(msession, params);
			for (Validation v : validations) {
				if (v.checkCondition(jdbcConn, sql_params, dbgList)) {
					messages.addAll(v.runValidate(jdbcConn, sql_params, dbgList));
					// The whole list is checked, so messages already present before the call stop
					// the update at the first validation whose condition holds. Returning null
					// here means nothing was updated.
					if (!messages.isEmpty())
						return null;
				}
			}
		}
		List<Result> runResults = new LinkedList<>();
		ESIVSet check_params = mergeParams(params, msession);
		for (Result r : reportResults.values()) {
			// Only results that pass their condition and declare an update statement take part. If
			// none do, no transaction is opened and null is returned.
			if (r.checkCondition(jdbcConn, check_params, dbgList) && r.getUpdateStmtID() != null) {
				runResults.add(r);
			}
		}
		if (runResults.isEmpty())
			return null;
		// The caller's auto-commit setting is saved so the finally block can restore it whether
		// the updates commit or roll back.
		boolean autoCommit = jdbcConn.getAutoCommit();
		jdbcConn.setAutoCommit(false);
		boolean doRollback = true;
		ESIVSet result = new ESIVSet(runResults.size() * 2);
		try {
			int rows = 0;
			for(Result res : runResults) {
				// Each update sees the outputs of the updates before it, since params are merged
				// with the growing result set.
				ESIVSet sql_params = mergeParams(params, result);
				ESIVSet r = res.runUpdate(jdbcConn, msession, sql_params, dbgList);
				// Integer counts are summed and also kept per result. A updating 2 rows and B
				// updating 3 give updatedA=2, updatedB=3 and, after the loop, updated=5, which
				// replaces any "updated" copied in by putAll.
				if (r.contains("updated") && r.get("updated").isInteger()) {
					rows += r.get("updated").getInt();
					result.put("updated" + res.getResultName(), r.get("updated"));
				}
				result.putAll(r);
			}
			result.putValue("updated", ESIValue.buildValue("int", rows));
			jdbcConn.commit();
			doRollback = false;
		} finally {
			// Any exception from an update or from the commit leaves doRollback true, so every
			// update of this call is undone.
			if (doRollback)
				jdbcConn.rollback();
			jdbcConn.setAutoCommit(autoCommit);
		}
		
		return result;
	}
}
