/*
 * Holds an input form's definition: its name, method, description, default flag, extra attributes
 * and fields keyed by name in document order. The element constructor reads all of these from XML.
 * The name-only constructor leaves the field map null until addField creates it. Callers then use
 * the fields to gather needed list names, find missing required values, get each parameter's
 * parser and output, and write the form back as a fieldset element.
 */
package vn.zenderix.JDBCReport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmtParam;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValueOutput;
import vn.zenderix.DBTools.ESIValueParse;
import vn.zenderix.DBTools.Writers.ESIWriterXML;

final class Form {
    public final String     formName ;
    public final String     formMethod;
    public String           formDescription = null ;
    private boolean         defaultForm = false ;
    public Map<String, String> formOptionAttrs = null ;
    public Map<String, FormField>    formFields   = null ;
    
    public Form( String name ) {
        this.formName = name ;
        this.formMethod = null ; 
    }
    public Form( Element elm ) throws ReportException , ESIException {       
        this.formName = elm.getAttribute("name") ;
        // getAttribute returns an empty string for a missing attribute, so an element without a
        // method still yields a non-null formMethod, which writeForm writes as an empty attribute.
        this.formMethod = elm.getAttribute("method") ;
        this.formOptionAttrs = new LinkedHashMap<>() ;
        this.formFields = new LinkedHashMap<>() ;
        if ( elm.hasAttributes() ) {
            if ( elm.hasAttribute("description") &&
                    ! elm.getAttribute("description").isEmpty() ) {
                this.formDescription = elm.getAttribute("description") ;
            }
            if ( elm.hasAttribute("default") ) {
                // The "default" attribute is also copied into formOptionAttrs by the loop below,
                // since that loop does not exclude it.
                this.defaultForm = ReportBase.parseOnOff( elm.getAttribute("default"));
            }
            for ( int i = 0 ; i < elm.getAttributes().getLength() ; i ++ ) {
                Attr a = (Attr)elm.getAttributes().item(i) ;
                // Any non-empty attribute except name, method, selected and description is kept,
                // in document order, to be written back as an attribute of the fieldset.
                if ( ! a.getName().matches("^(name|method|selected|description)$")
                        && ! a.getValue().isEmpty()) 
                    formOptionAttrs.put( a.getName(), a.getValue() );
            }
        }

        if ( elm.hasChildNodes() ) {
            for ( Node child = elm.getFirstChild() ; child != null ; child = child.getNextSibling() ) {
                if ( child.getNodeType() != Node.ELEMENT_NODE ) continue ;
                if ( child.getNodeName().equals("field") ) {
                    FormField f = ReportFactory.newFormField((Element)child);
                    // A field that has no name, or that the factory returns as null, makes the
                    // whole form invalid.
                    if ( f == null || f.getName() == null ) {
                        throw new ReportException("Report XML error: no name attribute of field element!");
                    }
                    // A repeated field name is an error here, whereas addField simply replaces a
                    // field with the same name.
                    if ( formFields.containsKey(f.getName() ) ) {
                        throw new ReportException("Report XML error: Duplication field name " + f.getName() + " definition!");
                    }
                    formFields.put( f.getName() , f ) ;
                }
            }
        }      
    }
    /**
     * Creates the field map on first use, so it works on a form made by the name-only constructor.
     */
    public void addField( ESIStmtParam p ) throws ReportException , ESIException {
        if (formFields == null)
            formFields = new LinkedHashMap<>() ;
        FormField f = ReportFactory.newFormField(p) ;
        formFields.put(f.getName(), f ) ;
    }

    /**
     * Returns each list name used by the fields once; the order follows the HashSet, not the field
     * order.
     */
    public String[] getRequireListName() {
        HashSet<String> names = new HashSet<>() ;
        for ( FormField f : formFields.values() ) {
            if ( f.getListName() != null )
                names.add( f.getListName() ) ;
        }
        return names.toArray(new String[names.size()]) ;
    }
    
    /**
     * Returns null for null params. Otherwise it returns the names of fields marked required that
     * are absent or empty; an empty array means none are missing.
     */
    public String[] checkRequiredField(ESIVSet params) {
        if (params == null) return null ;
        ArrayList<String> fields = new ArrayList<>() ;
        for (FormField f : formFields.values() ) {
            if (f.isOptionRequire()) {
                if ( ! params.contains(f.getName()) || params.get(f.getName()).isEmpty() ) {
                    fields.add( f.getName() ) ;
                }
            }
        }
        return fields.toArray(new String[fields.size()]) ;
    }
    /**
     * Returns null when the form has no field map; otherwise the result keeps the field order.
     */
    public Map<String, ESIValueParse> getFormParamsParser() {
        if ( formFields != null) {
            Map<String, ESIValueParse> parserMap = new LinkedHashMap<>(formFields.size()) ;
            for ( String k : formFields.keySet() ) {
                parserMap.put(k, formFields.get(k).getParser() ) ;
            }
            return parserMap ;
        }
        return null ;
    }
    public ESIValueParse getFormParamParser( String name) {
        if ( formFields != null &&  formFields.containsKey(name) ) {
            return formFields.get(name).getParser();
        }
        return null ;
    }
    public ESIValueOutput getFormParamOutput( String name ) {
        if ( formFields != null && formFields.containsKey(name) ) {
            return formFields.get(name).getOutput();
        }
        return null ;
    }
    /**
     * Writes the name, method and extra attributes first, then the description element and then
     * each field, so attributes come before any child content.
     */
    public void writeForm(ESIWriterXML xmlWriter ) throws ReportException , ESIException {
        xmlWriter.beginValueSet( "fieldset" );
        xmlWriter.writeValueSetAsAttribute("name",formName);
        if ( formMethod != null )
            xmlWriter.writeValueSetAsAttribute("method",formMethod);
        if ( formOptionAttrs != null ) {
            for ( String k : formOptionAttrs.keySet() ) {
                xmlWriter.writeValueSetAsAttribute( k, formOptionAttrs.get(k));
            }
        }
        if ( formDescription != null )
            xmlWriter.writeValueSet("description", formDescription);
        if ( formFields != null ) {
            for ( FormField f : formFields.values() ) {
                f.writeToXML(xmlWriter);
            }
        }
        xmlWriter.endValueSet();
    }
    public boolean isDefault() { return defaultForm ; }
    public boolean isParamExists( String name ) {
        return formFields != null && formFields.containsKey(name);
    }
}
