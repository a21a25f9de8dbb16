/*
 * Holds one report's fixed settings and a map of named Results, and writes a report run as XML. A
 * run goes through prepareReport, which stores the report name and fills variables, then
 * writeReportHeading, which writes the report info and visible variables and stores startTime in
 * the session. runResult or runResultView follow, and writeReportFooter comes last, reading that
 * startTime back to compute the run time. The form hooks here (isFormExists, getQueryString,
 * runUpdate, parseInputData, reload) do nothing and return false or null, so a plain ReportBase
 * treats every request as an open rather than a form submit.
 */
package vn.zenderix.JDBCReport;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueOutput;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.DBTools.Writers.ESIWriterXML;
import vn.zenderix.DBTools.Writers.ESIWriterXMLDescriptor;
import vn.zenderix.DBTools.Writers.ESIWriterXSLT;

public class ReportBase {
		private final String name;
		private final String title;
		private final String description;
		private final String group;
		/**
		 * Results keyed by result name; the map's iteration order decides the order of result
		 * output and the row-start numbering in runResult.
		 */
		protected final Map<String, Result> reportResults;
		protected final String cssClass;
		protected final int columns;
		/**
		 * Set from the constructor's paging argument and reported as "share-paging".
		 */
		protected final boolean sharePaging;
		/**
		 * Written to the heading only when positive, and passed to each result as its page size.
		 */
		protected final int pageLimit;
		protected final String updatedThenForm;
		protected final ContentText[] contents;
		protected final String xslFile;
		protected final ESIWriterXMLDescriptor xslWriterDescriptor;
		protected final Variable reportVar;
		protected final String[] roles;

		ReportBase(String name, String title, String description, String group,
				Map<String, Result> reportResults, String cssClass, int columns,
				boolean paging, int pageLimit,
				String updatedThenForm, ContentText[] contents, String xslFile, 
				ESIWriterXMLDescriptor xslWriterDescriptor,
				Variable reportVar,
				String[] roles) {
			this.name = name;
			this.title = title;
			this.description = description;
			this.group = group;
			this.reportResults = reportResults;
			this.cssClass = cssClass;
			this.columns = columns;
			this.sharePaging = paging;
			this.pageLimit = pageLimit;
			this.updatedThenForm = updatedThenForm;
			this.contents = contents;
			this.xslFile = xslFile;
			this.xslWriterDescriptor = xslWriterDescriptor;
			this.reportVar = reportVar;
			this.roles = roles;
		}

		public final String getDescription() {
			return description;
		}

		public final String getTitle() {
			return title;
		}

		public final String getName() {
			return name;
		}
		
		public final boolean isPaging() {
			return sharePaging;
		}

		public final String getXslFileName() {
			return xslFile;
		}
		
		public String[] getRoles() {
			return roles;
		}
		
		public void reload( ESIStmtDict dict ) {}
		
		public void initWithJDBC(Connection jdbcConn) throws ReportException, ESIException {
			if( reportVar != null )
				reportVar.initWithJDBC(jdbcConn);
		}

		public boolean checkResult(String name) {
			return reportResults.containsKey(name);
		}

		public Result getResult(String name) {
			return reportResults.get(name);
		}
		
		/**
		 * True when param is the sort parameter of the ".html" view of any result.
		 */
		public boolean isReserveParam(String param) {
			for(Result r : reportResults.values()) {
				if( r.checkFileExt( ".html" ) ) {
					String sortParam = r.getResultView( ".html" ).getSortParam();
					if( (sortParam != null) && sortParam.equals( param ) )
						return true;
				}
			}
			return false;
		}
		
		/**
		 * Copies the first request value of each sort parameter into the session, but only when
		 * the session does not already hold it. A stored sort therefore survives later requests,
		 * and an empty value array is ignored.
		 */
		public void parseReserveParam( ESIVSet msession, Map<String,String[]> params )
			throws ReportException {
			for(Result r : reportResults.values()) {
				if( r.checkFileExt( ".html" ) ) {
					String sortParam = r.getResultView( ".html" ).getSortParam();
					if( (sortParam != null) && !msession.contains(sortParam) && params.containsKey(sortParam)) {
						String[] va = params.get(sortParam);
						if( va.length > 0 )
							msession.putValue(sortParam, va[0]);
					}
				}
			}
		}
		
		public boolean checkResult(String name, String fileExt) {
			if (reportResults.containsKey(name))
				return reportResults.get(name).checkFileExt(fileExt);
			else
				return false;
		}

		public ESIWriterXMLDescriptor getCustomDescriptor() throws ReportException {
			return xslWriterDescriptor;
		}

		/**
		 * No arguments give null, and a single argument is returned as is, even if it is null.
		 * Otherwise a new set, sized to the total entry count plus two, receives every non-null
		 * set in argument order.
		 */
		public static ESIVSet mergeParams(ESIVSet... vars) throws ESIException {
			if (vars.length == 0)
				return null;
			if (vars.length == 1)
				return vars[0];
			int size = 0;
			for (ESIVSet v : vars)
				if (v != null)
					size += v.size();
			ESIVSet mv = new ESIVSet(size + 2);
			for (ESIVSet v : vars)
				if (v != null)
					mv.putAll(v);
			return mv;
		}

		public String getUpdatedThenForm() {
			return updatedThenForm;
		}

		public ContentText[] getContents() {
			return contents;
		}

		public String getGroup() {
			return group;
		}
				
		/**
		 * For XML or XSLT writers, name, type and format become attributes, and the value becomes
		 * element text or an "item" array. Other writers get them as child values, with the array
		 * flag as boolean 1 and the items under "value". A value whose isNull() is true writes
		 * only the metadata.
		 */
		public static void varDataWrite(ESIWriter rsWriter, String name,
				ESIValue val, ESIValueOutput output) throws ESIException {
			rsWriter.beginValueSet("data");
			if ((rsWriter instanceof ESIWriterXML ) || (rsWriter instanceof ESIWriterXSLT )) {
				((ESIWriterXML)rsWriter).writeValueSetAsAttribute("name", name);
				((ESIWriterXML)rsWriter).writeValueSetAsAttribute("type", val.getType());
				((ESIWriterXML)rsWriter).writeValueSetAsAttribute("format", output.getOutputFormat());
				if ((val != null) && !val.isNull()) {
					if (val.isArray()) {
						((ESIWriterXML)rsWriter).writeValueSetAsAttribute("array", "yes");
						rsWriter.beginValueArray("item");
						rsWriter.writeValueArray( output.castValueArray(val).toArray() );
						rsWriter.endValueArray();
					} else
						((ESIWriterXML)rsWriter).writeText(output.valueOutput(val));
				}
			} else {
				rsWriter.writeValueSet("name", name);
				rsWriter.writeValueSet("type", val.getType());
				rsWriter.writeValueSet("format", output.getOutputFormat());
				if ((val != null) && !val.isNull()) {
					if (val.isArray()) {
						rsWriter.writeValueSet("array",
								ESIValue.buildValue("boolean", 1L));
						rsWriter.beginValueArray("value");
						rsWriter.writeValueArray( output.castValueArray(val).toArray() );
						rsWriter.endValueArray();
					} else
						rsWriter.writeValueSet("value",
								output.valueOutput(val));
				}
			}
			rsWriter.endValueSet();
		}
		

		public void prepareReport( Connection jdbcConn, ESIVSet msession,
				List<ESIVSet> dbgList ) throws ESIException, ReportException {
			// Stored before the variables are populated, so the report name is available in the
			// session throughout the run.
			msession.putValue( "report-name", name );
			if( reportVar != null ){
				initWithJDBC(jdbcConn);
				reportVar.populate(jdbcConn, msession, dbgList);
			}
		}
		
		public void writeReportHeading( Connection jdbcConn, ESIWriterXML writer, 
				ESIVSet msession, ESIVSet params, List<ESIVSet> dbgList )
			throws ESIException, ReportException {
				writer.beginValueSet( "report-info" );
				writer.writeValueSet( "name", name );

				writer.writeValueSet( "engine", this.getClass().getSimpleName() );
				// The title falls back to the report name.
				writer.writeValueSet( "title", (title != null) ? title : name );
				if( (description != null) && !description.isEmpty() )
					writer.writeValueSet( "description", description );
				if( sharePaging )
					writer.writeValueSet( "share-paging", "yes" );
				if( pageLimit > 0 )
					writer.writeValueSet("page-limit", String.valueOf(pageLimit));
				if( group != null )
					writer.writeValueSet( "group", group );
				if( columns > 0 )
					writer.writeValueSet( "result-columns", String.valueOf(columns) );
				if (cssClass != null)
					writer.writeValueSet( "result-cssClass", cssClass );
				if( contents != null ) {
					writer.beginValueSet("content");
					for(ContentText c : contents )
						c.writeToXML(writer);
					writer.endValueSet();
				}
				writer.endValueSet();
				
				// Only variables that are present in the session and not marked hidden are
				// written.
				if( (reportVar != null) && (reportVar.getNames() != null) ) {
					writer.beginValueSet( "var" );
					for(String n : reportVar.getNames() )
						if (msession.contains(n) && !reportVar.isHidden(n))
							varDataWrite( writer, n, msession.get(n),
									reportVar.getOutput(n) );
					writer.endValueSet();
				}
				
				// writeReportFooter reads this value to compute the run time.
				long startTime = System.currentTimeMillis();
				msession.putValue( "startTime", ESIValue.buildValue("long", startTime) );
			}

		public ESIVSet runUpdate( Connection jdbcConn, ESIVSet msession,
				String formName, ESIVSet params,List<String> messages,
				List<ESIVSet> dbgList ) throws ESIException, SQLException {
			return null;
		}
		
		public void runResult( Connection jdbcConn, ESIWriterXML writer,
				ESIVSet msession, String formName, String contentType,
				ESIVSet params, int offset,
				List<ESIVSet> dbgList )throws ESIException, ReportException {
			// With the base isFormExists always false, submit is false here, so only results
			// marked run-on-open whose condition holds are selected.
			boolean submit = (formName!=null) && isFormExists(formName);
			List<Result> runResults = new LinkedList<>();
			Set<String> runEmbed = new HashSet<>();
			ESIVSet sql_params = mergeParams( msession, params );

			for (Result r : reportResults.values())
				if (((submit && r.isRunOnSubmit()) || (!submit && r
						.isRunOnOpen()))
						&& r.checkCondition( jdbcConn, sql_params, dbgList ) ) {
					runResults.add(r);
					if (r.isRunImmediate())
						runEmbed.add(r.getResultName());
				}

			// rc is the 1-based position among the selected results. The first result always gets
			// row-start="1", and later ones get it only if flagged, for example row-start="3" for
			// a flagged third result.
			int rc = 0;
			for (Result r : runResults) {
				rc++;
				writer.writeValueSetStartTag( "result" );
				writer.writeValueSetAsAttribute( "name", r.getResultName());
				if (r.isRowStart() || (rc == 1))
					writer.writeValueSetAsAttribute("row-start",String.valueOf(rc));
				if (runEmbed.contains(r.getResultName()))
					writer.writeValueSetAsAttribute("embed", "yes");

				// A query string is written as CDATA only for results that declare input parameter
				// names.
				String[] needed = r.getParamInNames();
				if (needed != null) {
					writer.writeValueSetStartTag("query-string");
					writer.writeCData(getQueryString(formName, contentType, params, needed));
					writer.writeValueSetEndTag();
				}
				r.writeResultInfo(writer);
				writer.beginValueArray( "view" );
				r.writeArrayViewInfo(writer);
				writer.endValueArray();

				// Only run-immediate results have their data written inline, using the given
				// offset and the report page limit; the others get metadata only.
				if (runEmbed.contains(r.getResultName()))
					r.writeResultData(jdbcConn, writer, sql_params, null, null, offset, pageLimit, dbgList);
				writer.writeValueSetEndTag();
			}
		}

		public void runResultView( ESIWriter writer, String baseURL, String apppath,
				Result result, ResultView view, Connection jdbcConn,
				String formName, String contentType,
				ESIVSet msession, ESIVSet params,
				Boolean printout, int offset,
				List<ESIVSet> dbgList ) throws ESIException {
			// The query string is built the same way as in runResult and stays null when the
			// result needs no input names.
			String query = null;
			String[] needNames = result.getParamInNames();
			if( needNames != null )
				query = getQueryString(
						formName, contentType, params, needNames);
			result.runResultView(writer, baseURL, apppath, view, 
					jdbcConn, msession, params, query,
					printout, offset, getPageLimit(),
					dbgList);
		}

		public void writeReportFooter( Connection jdbcConn, ESIWriterXML writer,
				ESIVSet msession, List<ESIVSet> dbgList )
				throws ESIException, ReportException {
			// Requires the startTime stored by writeReportHeading in the same session; runTime is
			// the elapsed milliseconds.
			long startTime = msession.get( "startTime" ).getLong();
			long stopTime = System.currentTimeMillis();
			
			writer.beginValueSet( "report-execution" );
			writer.writeValueSet( "runTime", ESIValue.buildValue("long", stopTime - startTime) );
			if( dbgList != null )
				writer.writeValueSet( "debug", "true" );
			writer.endValueSet();
		}
		
		/**
		 * Case-insensitive after trimming, so " Yes " gives true, while "2", null and "" give
		 * false.
		 */
		public static boolean parseOnOff (String v) {
			if( (v == null) || v.isEmpty() )
				return false;
			v = v.trim();
			if( v.equalsIgnoreCase("true") ||
				v.equalsIgnoreCase("on") ||
				v.equalsIgnoreCase("yes") ||
				v.equalsIgnoreCase("1") )
				return true;
			return false;
		}
		
		public int getColumns() {
			return columns;
		}
		public boolean isFormExists(String formName) {
			return false;
		}
		public boolean isParamExists(String formName, String name) {
			return false;
		}
		public List<ESIException> parseInputData(
				ESIVSet outVSet, String formName, Map<String,String[]> params)
			throws ReportException {
			return null;
		}
		public String getQueryString(String formName, String contentType,
				ESIVSet params, String... names ) throws ESIException {
			return null;
		}
		
		@Override
		public String toString() {
			// For example "ReportBase [sales]: null" when no description is set.
			return this.getClass().getSimpleName() + " ["+ name + "]: " + description ;
		}

		public int getPageLimit() {
			return pageLimit;
		}
}
