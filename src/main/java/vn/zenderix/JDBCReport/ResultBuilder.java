/*
 * Turns one result element of a report definition into a Result, in two phases. load must run
 * first: it reads the statement IDs, the run flags and the description, and keeps any other
 * attributes as custom properties. It also builds chart, html and custom writer builders from
 * child elements, plus check conditions and default parameters. setResolver then hands a template
 * resolver to the html and writer builders. build resolves the statement IDs against a dictionary,
 * prepares database-backed checks, and builds each view keyed by file extension.
 */
package vn.zenderix.JDBCReport;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValueParseXML;
import vn.zenderix.DBTools.Writers.ESITemplateResolver;

public class ResultBuilder {
    private final String reportName;
    private String          resultName;
    private String          stmtID;
    private String          updateStmtID;
    private String          updateReturnName;
    private ESIVSet         defaultParams = null;
    private String          resultDesc    = null;
    private boolean         rowStart      = false;
    /**
     * Keeps the raw runOn text only when it is not open, submit or both. Those three values set
     * the flags instead and leave this null.
     */
    private String          runOn         = null;
    private boolean         runOnOpen     = false;
    private boolean         runOnSubmit   = false;
    private boolean         selectToForm  = false;
    /**
     * One entry per check child, in document order. An empty list reaches Result as null, not as
     * an empty array.
     */
    private List<ExecuteCondition> runCondition  = new ArrayList<ExecuteCondition>(2);
    
    ResultChartView.ResultChartViewBuilder      cbuilder      = null;
    ResultHtmlView.ResultHtmlWriterBuilder      hbuilder      = null;
    /**
     * Keyed by the lower-cased fileExt. Insertion order decides the order in which build adds
     * these views.
     */
    Map<String,ResultCustomView.ResultCustomViewBuilder> wbuilderMap   = new LinkedHashMap<String,ResultCustomView.ResultCustomViewBuilder>();
    
    /**
     * Filled by load from every attribute the exclusion pattern does not match. build passes this
     * same map to Result.
     */
    Map<String,String>  customProps = new HashMap<String,String>(2);
    
    ResultBuilder(String reportName) {
        this.reportName = reportName;
    }
    
    public void load(File baseDir, Element elm) throws ReportException {
        // Any missing required attribute throws before a field is set, so a failed load leaves the
        // builder unchanged.
        if (!(elm.hasAttributes() && elm.hasAttribute("name") && (elm.hasAttribute("stmtID") || elm.hasAttribute("stmtId"))))
            throw new ReportException("Result element require name and stmtID attribute!");
        resultName = elm.getAttribute("name");
        // getAttribute gives "" for an absent attribute, so stmtID wins when present and stmtId is
        // the fallback. With only stmtId="q1", this yields "q1".
        stmtID = elm.getAttribute("stmtID").isEmpty() ? elm.getAttribute("stmtId") : elm.getAttribute("stmtID");
        if (elm.hasAttribute("update-stmtID") || elm.hasAttribute("update-stmtId")) {
            updateStmtID = elm.getAttribute("update-stmtID").isEmpty() ? elm.getAttribute("update-stmtId") : elm.getAttribute("update-stmtID");
        }
        if (elm.hasAttribute("update-key-name")) {
            updateReturnName = elm.getAttribute("update-key-name");
        }
        if (elm.hasAttribute("description"))
            resultDesc = elm.getAttribute("description");
        else resultDesc = null;
        if (elm.hasAttribute("row-start")) {
            rowStart = ReportBase.parseOnOff(elm.getAttribute("row-start"));
        }
        // For example, runOn="submit" sets only runOnSubmit. runOn="weekly" leaves both flags
        // unchanged and stores "weekly" in runOn.
        if (elm.hasAttribute("runOn") && !elm.getAttribute("runOn").isEmpty()) {
            switch (elm.getAttribute("runOn")) {
            case "open":
                runOnOpen = true; runOnSubmit = false; break;
            case "submit":
                runOnOpen = false; runOnSubmit = true; break;
            case "both":
                runOnOpen = true; runOnSubmit = true; break;
            default:
                runOn = elm.getAttribute("runOn"); break;
            }
        }
        // Only the presence of these attributes counts, so even an empty value turns this on.
        selectToForm = elm.hasAttribute("select-to-form") 
                   ||  elm.hasAttribute("edit-to-form")
                   ||  elm.hasAttribute("remove-to-form")
                   ||  elm.hasAttribute("toggle-to-form")
                   ;
        // Parse custom properties
        NamedNodeMap attrs = elm.getAttributes();
        for (int i=0; i<attrs.getLength(); i++) {
            Node attr = attrs.item(i);
            // matches needs the whole name to fit, so "name2" is kept. stmtId, update-stmtId and
            // the four *-to-form attributes are not listed, so they also land in customProps.
            if  (!attr.getNodeName().matches("name|stmtID|update-stmtID|update-key-name|description|runOn|row-start")) {
                customProps.put(attr.getNodeName(), attr.getNodeValue());
            }
        }
        // Parse child nodes
        if (elm.hasChildNodes()) {
            for (Node child = elm.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() != Node.ELEMENT_NODE) continue;
                switch (child.getNodeName()) {
                case "chart":
                    // All chart children feed one builder, so they end up as the charts of a
                    // single chart view.
                    if (cbuilder == null)
                        cbuilder = new ResultChartView.ResultChartViewBuilder(reportName +'/'+ resultName, ".chart");
                    cbuilder.load(baseDir, (Element) child);
                    break;
                case "html":
                    // A new builder per html child, so the last html child replaces earlier ones.
                    hbuilder = new ResultHtmlView.ResultHtmlWriterBuilder(reportName +'/'+ resultName, ".html");
                    hbuilder.load(baseDir, (Element) child);
                    break;
                case "writer":
                    // A writer missing fileExt or type is skipped without an error.
                    if (((Element) child).hasAttribute("fileExt") && ((Element) child).hasAttribute("type")) {
                        String fileExt = ((Element) child).getAttribute("fileExt").toLowerCase();
                        // The first writer for an extension wins. Later writers whose extension
                        // differs only in case are ignored too.
                        if (wbuilderMap.containsKey(fileExt)) break;
                        ResultCustomView.ResultCustomViewBuilder wbuilder = new ResultCustomView.ResultCustomViewBuilder(reportName +'/'+ resultName, fileExt);
                        wbuilder.load(baseDir, (Element) child);
                        wbuilderMap.put(fileExt, wbuilder);
                    }
                    break;
                case "check":
                    ESIRule cond;
                    try {
                        cond = ESIRule.buildRuleFromXML((Element) child);
                    } catch (ESIException e) { 
                        throw new ReportException(resultName +"'s check condition create failed", e); 
                    }
                    // The rule is built before param is checked, so a bad rule reports a build
                    // failure even when param is also missing.
                    if (((Element) child).hasAttribute("param")) {
                        runCondition.add(new ExecuteCondition(((Element) child).getAttribute("param"), cond));
                    } else throw new ReportException(resultName +"'s check step must define 'param' attribute!");
                    break;
                case "default":
                    try {
                        // The last default child wins. Since parseDefault returns null for no
                        // named params, a later empty default clears earlier ones.
                        defaultParams = parseDefault((Element) child);
                    } catch (ESIException e) { throw new ReportException(resultName +"'s default param failed", e); }
                    break;
                default:;
                }
            }
        }
    }

    /**
     * Reaches only builders that exist, so it must follow load. The chart builder never receives
     * the resolver.
     */
    public void setResolver(ESITemplateResolver xslResolver) throws ReportException {
        if (hbuilder != null) hbuilder.setResolver(xslResolver);
        for (ResultCustomView.ResultCustomViewBuilder b: wbuilderMap.values())
            b.setResolver(xslResolver);
    }
    /**
     * Reads builder state without changing it, apart from initializing check conditions against
     * this dictionary. A missing main or update statement throws.
     */
    public Result build(ESIStmtDict dict) throws ReportException {
        ESIStmt stmt = dict.getSQLStmt(stmtID);
        if (stmt == null) 
            throw new ReportException("Result stmtID '"+ stmtID +"' not found in dictionary!");
        ESIStmt updateStmt = null;
        if (updateStmtID != null) {
            updateStmt = dict.getSQLStmt(updateStmtID);
            if (updateStmt == null) 
                throw new ReportException("Result update-stmtID '"+ updateStmtID +"' not found in dictionary!");
        }
        if (runCondition != null) {
            for (ExecuteCondition r: runCondition) 
            if (r.condition.isDBRequired()) {
                try {
                    r.condition.initStmtDict(dict);
                } catch(ESIException e) {
                    throw new ReportException("ReportResult '"+ resultName +"' init ESIException: "+ e.getMessage());
                }
            }
        }
        // Chart goes first, then html, then custom writers in load order. A writer with fileExt
        // ".chart" or ".html" is dropped here when that view already exists.
        Map<String,ResultView> extWriterMap = new LinkedHashMap<String,ResultView>(3);
        if (cbuilder != null) 
            extWriterMap.put(".chart", cbuilder.build());
        if (hbuilder != null) 
            extWriterMap.put(".html", hbuilder.build());
        for (String fileExt: wbuilderMap.keySet()) 
            if (!extWriterMap.containsKey(fileExt))
                extWriterMap.put(fileExt, wbuilderMap.get(fileExt).build());

        // An empty view map and an empty condition list are passed as null.
        return new Result(stmt, updateStmt, resultName, resultDesc, 
                extWriterMap.size() > 0 ? Collections.unmodifiableMap(extWriterMap) : null, 
                defaultParams, rowStart, runOnOpen, runOnSubmit, runOn, updateReturnName, selectToForm,
                runCondition.size() > 0 ? runCondition.toArray(new ExecuteCondition[runCondition.size()]) : null, 
                customProps);
    }
    /**
     * Collects only param children that have a name, each value parsed by ESIValueParseXML.
     * Returns null rather than an empty set when none match.
     */
    public static ESIVSet parseDefault(Element elm) throws ESIException {
        ESIVSet vals = new ESIVSet();
        for (Node sub = elm.getFirstChild(); sub != null; sub = sub.getNextSibling()) {
            if (sub.getNodeType() == Node.ELEMENT_NODE 
                    && sub.getNodeName().equals("param")
                    && ((Element) sub).hasAttribute("name"))
            {
                ESIValueParseXML p = new ESIValueParseXML((Element) sub);
                vals.putValue(((Element) sub).getAttribute("name"), p.getValue());
            }
        }
        return vals.size() > 0 ? vals : null;
    }

    public String getResultName() {
        return resultName;
    }
    public void setResultName(String name) {
        this.resultName = name;
    }

    /**
     * Override the flags set from runOn; calls after load take precedence.
     */
    public void setRunOnSubmit(boolean b) {
        runOnSubmit = b;
    }

    public void setRunOnOpen(boolean b) {
        runOnOpen = b;
    }

}
