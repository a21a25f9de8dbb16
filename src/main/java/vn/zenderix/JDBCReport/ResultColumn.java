/*
 * A result set column with optional rounding of numeric values and a display label. The label
 * comes from the description attribute, or else from the first text child. getValue post-processes
 * the base class value, and writeColumnInfo writes the column metadata.
 */
package vn.zenderix.JDBCReport;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.Writers.ESIWriter;

public class ResultColumn extends ESIResultSetColumn {
    private final int       round;
    private final String    label;
    
    public ResultColumn(Element e) throws ESIException {
        // Column defaults to 0 when the attribute is absent. A non-numeric value throws
        // NumberFormatException.
        this(e.hasAttribute("column") ? Integer.parseInt(e.getAttribute("column")) : 0, e);
    }
    public ResultColumn(int col, Element e) throws ESIException {
        super(col, e);
        // Rounding applies only to numeric columns; -1 turns it off.
        if (e.hasAttribute("round") && isNumber())
            round = Integer.parseInt(e.getAttribute("round"));
        else round = -1;
        String label = null;
        if (e.hasAttribute("description"))
            label = e.getAttribute("description");
        if (label == null && e.hasChildNodes()) {
            for (Node sub = e.getFirstChild(); sub != null; sub = sub.getNextSibling()) {
                // Takes the first text node, even whitespace only, so indentation before a child
                // element becomes the label.
                if (sub.getNodeType() == Node.TEXT_NODE) {
                    label = sub.getTextContent(); 
                    break;
                }
            }
        }
        this.label = label;
    }
    
    @Override
    public ESIValue getValue(ResultSet rs) throws ESIException, SQLException {
        ESIValue v = super.getValue(rs);
        if (round >= 0 && !v.isNull()) {
            // HALF_UP: with round=2, 2.345 becomes decimal "2.35". With round=0, 2.5 becomes long
            // 3.
            BigDecimal d = v.getDecimal().setScale(round, RoundingMode.HALF_UP);
            if (round == 0) {
                return ESIValue.buildValue("long", d.longValue());
            } else return ESIValue.buildValue("decimal", d.toPlainString());
        } else return v;
    }
    
    /**
     * With wrapper false, the fields go into whatever value set the caller has open.
     */
    public void writeColumnInfo(ESIWriter writer, boolean wrapper) throws ESIException {
        if (wrapper)
            writer.beginValueSet("col");
        // Uses the index or the name, matching how the base class accesses the column.
        if (accessByIndex())
            writer.writeValueSet("column", String.valueOf(getColumn()));
        else writer.writeValueSet("columnName", getColName());
        writer.writeValueSet("type", getType());
        if (label != null)
            writer.writeValueSet("description", label);
        if (wrapper)
            writer.endValueSet();
    }

    @Override
    public String toString() {
        if (label != null) return label;
        else return super.toString();
    }
}
