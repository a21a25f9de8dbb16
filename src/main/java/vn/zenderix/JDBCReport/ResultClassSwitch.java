/*
 * Holds one case read from an element: a when operator, a then value, and an optional column name,
 * var and value. writeInfo emits them as a "case" value set.
 */
package vn.zenderix.JDBCReport;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESIWriter;

public class ResultClassSwitch {
    final String     col;
    final String     op;
    final String     var;
    final String     val;
    final String     then;
    
    /**
     * when and then are always read, so an absent one becomes "". The optional three stay null,
     * which lets writeInfo skip them.
     */
    public ResultClassSwitch(Element e) {
        op = e.getAttribute("when");
        then = e.getAttribute("then");
        if (e.hasAttribute("columnName")) {
            col = e.getAttribute("columnName");
        } else {
            col = null;
        }
        if (e.hasAttribute("var")) {
            var = e.getAttribute("var");
        } else {
            var = null;
        }
        if (e.hasAttribute("value")) {
            val = e.getAttribute("value");
        } else {
            val = null;
        }
    }
    
    /**
     * Writes when first and then last, with whichever optional fields are set in between.
     */
    public void writeInfo(ESIWriter writer) throws ESIException {
        writer.beginValueSet("case");
            writer.writeValueSet("when", op);
            if (col != null)
                writer.writeValueSet("columnName", col);
            if (var != null)
                writer.writeValueSet("var", var);
            if (val != null)
                writer.writeValueSet("value", val);
            writer.writeValueSet("then", then);
        writer.endValueSet();
    }
    
}
