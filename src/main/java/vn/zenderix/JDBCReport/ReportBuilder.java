/*
 * Collects a report definition from a DOM element into mutable fields and then turns them into a
 * report object. A caller creates the builder and calls load with the report element. It may then
 * call setResolver, which prepares a custom XSLT descriptor and hands the resolver to every result
 * builder, and finally calls build. load reads child elements in document order, so the name must
 * come before any result element that captures it. build picks the report kind by whether any form
 * was loaded.
 */
package vn.zenderix.JDBCReport;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.Writers.ESITemplateResolver;
import vn.zenderix.DBTools.Writers.ESIWriterXMLDescriptor;

public class ReportBuilder {
	final Logger	logger;
	final ESIStmtDict	dict;
	String name = null;
	String title = null;
	String description = null;
	String group = null;
    /**
     * Stays DEFAULT unless an xslTransform element carries on="server" or on="client".
     */
    TemplateEngineEnum transform = TemplateEngineEnum.DEFAULT;
    /**
     * load leaves this at 1, and that value is passed to both report constructors in build.
     */
    int columns = 1;
    String cssClass = null;
    String xsl = null;
    List<String> roleList = new ArrayList<>();
    /**
     * Cache filled lazily by newRoleSet from roleList.
     */
    Set<String>	roleSet = null;
 	boolean sharePaging = false;
    int     pageLimit = 0;
    /**
     * Raw text of the update-then-form element, passed unchanged to the built report.
     */
    String  updatedThenForm = null;
	List<ContentText> contentList=new LinkedList<>();
	Variable reportVar = null;
    /**
     * Insertion-ordered, so results are built in the order their elements appear.
     */
    Map<String, ResultBuilder> resultBuilderMap = new LinkedHashMap<String, ResultBuilder>();
    Map<String, DataList> reportDataList = new HashMap<>();
    Form defaultForm = null;
	/**
	 * Keyed by form name and kept in the order the form elements appear.
	 */
	Map<String, Form>    reportForms = new LinkedHashMap<>();
	/**
	 * Built by setResolver only when xsl names an .xsl or .xslt file; otherwise build passes null
	 * on.
	 */
	ESIWriterXMLDescriptor xslDesc = null;
	private boolean	shareFormData = false;
    List<ValidationBuilder>	validationBuilders = new ArrayList<>(1);

    ReportBuilder(Logger logger, ESIStmtDict dict) {
        this.logger = logger;
        this.dict = dict;
    }

	/**
	 * Walks only the direct element children of report and dispatches on tag name, skipping
	 * unknown tags. Single-value tags such as title overwrite earlier ones, so the last occurrence
	 * wins. The role, content, datalist, form, validation and result tags accumulate instead.
	 * Errors from datalist, form and the report variable are rethrown as ReportException, while a
	 * NumberFormatException from page-limit propagates unchecked.
	 */
	void load(File baseDir, Element report) throws ReportException {	
        if (report.hasChildNodes()) {
            // Counts every result element, named or not, and is incremented before any default
            // name is formed. Starting at 1, an unnamed first result becomes result2 and an
            // unnamed third result becomes result4.
            int rescount = 1;
 			for (Node p = report.getFirstChild(); p != null; p = p.getNextSibling()) {
				if (p.getNodeType() == Node.ELEMENT_NODE) {
					switch (p.getNodeName()) {
					case "name": // <name> should come before <result>, which uses it
						this.name = p.getTextContent();
						break;
					case "title":
						this.title = p.getTextContent();
						break;
					case "description":
						this.description = p.getTextContent();
						break;
					case "xslTransform":
						// An on attribute with any other value leaves the current engine
						// unchanged.
						if( ((Element) p).hasAttribute("on"))
	                    switch (((Element) p).getAttribute("on")) {
	                    	case "server": this.transform = TemplateEngineEnum.XSLT_SERVER; break;
	                    	case "client": this.transform = TemplateEngineEnum.XSLT_CLIENT; break;
	                    }
	                    // The path attribute is glued directly in front of the text with no
	                    // separator added, so path="xsl/" with text "list.xsl" gives
	                    // "xsl/list.xsl".
	                    if( ((Element) p).hasAttribute("path") )
	                    	xsl = ((Element) p).getAttribute("path")+p.getTextContent();
	                    else
	                    	xsl = ((Element) p).getTextContent();
						break;
					case "share-paging":
						// parseBoolean gives true only for "true" in any letter case, and false
						// for everything else.
						sharePaging = Boolean.parseBoolean(p.getTextContent());
						break;
					case "share-form-data":
						shareFormData = Boolean.parseBoolean(p.getTextContent());
						break;
					case "page-limit":
						pageLimit = Integer.parseInt(p.getTextContent());
						break;
					case "update-then-form":
						this.updatedThenForm = p.getTextContent();
						break;
					case "content":
					// A URI error in one content child is logged and ends this loop, so later
					// children are not added, but loading of the report continues.
					try {
	             		for (Node sub = p.getFirstChild(); sub != null; sub = sub.getNextSibling()) {
	           				if (sub.getNodeType() == Node.ELEMENT_NODE) {
	           					ContentText contentText = new ContentText((Element) sub);
	           					contentList.add(contentText);
	           				}
						}                  		
					}
	                catch( URISyntaxException e ) {
	               		logger.log(Level.SEVERE, "Reference content URI error.", e);
	               	}
					break;	           	
					case "datalist":
	                    if (this.reportDataList == null) {
	                    	this.reportDataList = new HashMap<String, DataList>();
	            		}
	                DataList dataList = null;
	                try {
	                    dataList = new DataList((Element) p, dict);
	                } catch (ESIException dataListError) {
	                    throw new ReportException("Report 'datalist' load " + p.toString() + " error: " + dataListError.getMessage());
	                }
	                // Datalist names must be unique within the report; a repeat aborts the whole
	                // load.
	                if (this.reportDataList.containsKey( dataList.getName()) ) {
	                    throw new ReportException("Duplicate datalist '" + dataList.getName() + "' definition at element " + 
	                    				p.toString() + " report "+dataList.getName());
	                }
	                reportDataList.put( dataList.getName(), dataList);
	                break;
					case "form":
						Form form = null;
						try {
							form = new Form( (Element) p);
						} catch (ESIException formError) {
							throw new ReportException("Report form load " + p.toString() + " error: " + formError.getMessage());
						}
						if (this.reportForms.containsKey( form.formName) ) {
							throw new ReportException("Duplicate form '" + form.formName + "' definition at element report " + 
											form.formName);
						}
						this.reportForms.put( form.formName, form);
						// The first form becomes the default, and any later form whose isDefault
						// is true replaces it, so the last such form wins.
						if( this.defaultForm==null || form.isDefault() )
							this.defaultForm = form;
						break;	
					case "validation":
	                	ValidationBuilder vb = new ValidationBuilder();
	                    vb.load((Element) p);
	                    this.validationBuilders.add(vb);
	                	break;
					case "result":
						// The builder receives the report name as known at this point, which is
						// why name must precede result elements.
						ResultBuilder rb = new ResultBuilder(this.name);
		                rescount++;
		                rb.load( baseDir, (Element) p);
		                // A name set by rb.load is kept; only unnamed results get the
		                // counter-based name.
		                if( rb.getResultName()==null )
		                	rb.setResultName("result"+rescount);
		                if( resultBuilderMap.containsKey(rb.getResultName()) )
		                	throw new ReportException("Duplicate result '"+rb.getResultName()+"' definition at element report "+this.name);
		                resultBuilderMap.put( rb.getResultName(), rb);
						break;	
					case "cssClass": 
						this.cssClass = p.getTextContent();
						break;
					case "role": 
						roleList.add( p.getTextContent() );
						break;
					case "group": 
						this.group = p.getTextContent();
						break;
					}
				}
			}
        }
        // The report variable is built from the whole report element after the loop, whether or
        // not it had children.
        try {
			this.reportVar = new Variable( report, dict );
		} catch (ESIException variableError) {
			throw new ReportException("ReportVar load error: "+variableError.getMessage());
		}
	}

	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return this.name;
	}
	
	public List<String> getRoleList(){
		return this.roleList;
	}

	/**
	 * The descriptor is created only for an xsl value ending in .xsl or .xslt; inline stylesheet
	 * text or null leaves xslDesc null. The loop sits outside the if, so the resolver reaches
	 * every result builder in either case. Call this before build so that build sees the
	 * descriptor and the result builders hold the resolver.
	 */
	public void setResolver(String baseXSLPath, ESITemplateResolver xsltResolver) throws ReportException{
		if( this.xsl!=null && !this.xsl.isEmpty() && 
					(this.xsl.endsWith(".xsl") || this.xsl.endsWith(".xslt")) )
			try {
				xslDesc = ReportFactory.newReportDescriptor( this.xsl, this.transform, baseXSLPath, xsltResolver);
			} catch (ESIException e) {
				throw new ReportException("Custom XSLT '"+xsl+"' of report "+this.name+" was invalid",e);
			}
            for( ResultBuilder rb : this.resultBuilderMap.values() ) {
            	rb.setResolver(xsltResolver);
            }
	}
	
	/**
	 * Each call builds fresh Result objects from the stored builders. Without forms, every result
	 * is marked run-on-open and a ReportBase is returned. With forms, validations are built and a
	 * ReportSimple is returned that also carries shareFormData, datalists, forms and the default
	 * form. Empty content, role and datalist collections are passed as null.
	 */
	public ReportBase build() throws ReportException {
        Map<String, Result> reportResults = new LinkedHashMap<String, Result>();
        for (ResultBuilder rb : this.resultBuilderMap.values()) {
            if(this.reportForms.size()==0)
            	rb.setRunOnOpen(true);
            Result r = rb.build( this.dict);
            // Results are keyed by the name the built Result reports, in builder order.
            reportResults.put(r.getResultName(), r);
        }
        if(this.reportForms.size()==0) {
	        return new ReportBase(name, title, description, group, reportResults, cssClass, columns, sharePaging, pageLimit, updatedThenForm,
	                        contentList.isEmpty() ? null : contentList.toArray( new ContentText[contentList.size()]), 
	        				xsl, xslDesc, reportVar, roleList.isEmpty() ? null : roleList.toArray( new String[roleList.size()]) );
        }
        else {
    		Validation[] validations = new Validation[this.validationBuilders.size()];
    		for( int i=0; i<this.validationBuilders.size(); i++ )
    			validations[i] = this.validationBuilders.get(i).build(dict);
	        return new ReportSimple(name, title, description, group, reportResults, cssClass, columns, sharePaging, pageLimit, updatedThenForm, shareFormData,
	                        contentList.isEmpty() ? null : contentList.toArray( new ContentText[contentList.size()]), 
	        				xsl, xslDesc, reportVar, roleList.isEmpty() ? null : roleList.toArray( new String[roleList.size()]),
	        				 reportDataList.isEmpty()?null:reportDataList, reportForms, defaultForm, validations);
        }
	}

	public String getGroup() {
		return this.group;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * Builds the set on the first call made while roleList is non-empty and returns that cached
	 * set afterwards, so roles added later are not reflected. Returns null while no role has been
	 * loaded.
	 */
	public Set<String> newRoleSet() {
		if( this.roleSet==null && this.roleList.size()>0) {
			roleSet = new HashSet<String>( this.roleList.size() );
			roleSet.addAll(roleList);
		}
		return roleSet;
	}

	public String getTitle() {
		return this.title;
	}
}
