package vn.zenderix.JDBCReport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueOutput;

public class ResultColumnFormat extends ESIValueOutput {
    public static final int DEFAULT_CLIP_LENGTH = 44;
    
    private final boolean   escape;
    private final int       cliplength;
    private final String    formatting;
    private final String    separator;
    private final Pattern   pattern;
    /**
     * Only $1 to $9 are substituted, so splitting is capped at nine parts.
     */
    private final String[]  re = { "$1", "$2", "$3", "$4", "$5", "$6", "$7", "$8", "$9" };
    /** "$$", "$1" to "$9", or any other "$" and digits of the template. */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$(\\$|[1-9]|[0-9]+)");
    
    public ResultColumnFormat(Element e) throws ESIException {
        super(e);
        if (e.hasAttribute("formatting")) {
            formatting = e.getAttribute("formatting");
            if (e.hasAttribute("pattern"))
                pattern = Pattern.compile(e.getAttribute("pattern"));
            else pattern = null;
            if (e.hasAttribute("formatting-sep"))
                separator = e.getAttribute("formatting-sep");
            else separator = ",";
        } else {
            formatting = null;
            separator = null;
            pattern = null;
        }
        // With an explicit html-escape, clipping is off (length 0). Otherwise values are escaped
        // and clipped to clip-length, default 44.
        if (e.hasAttribute("html-escape")) {
            escape = Boolean.parseBoolean(e.getAttribute("html-escape"));
            cliplength = 0;
        } else {
            escape = true;
            if (e.hasAttribute("clip-length"))
                cliplength = Integer.parseInt(e.getAttribute("clip-length"));
            else cliplength = DEFAULT_CLIP_LENGTH;
        }
    }
    
    public String getFormatting() { return formatting; }
    public boolean isHtmlEscape() { return escape; }
    public int getClipLength() { return cliplength; }
    
    @Override
    public String valueOutput(ESIValue val) {
        // A null value or null output formats as an empty string.
        String s = val != null ? super.valueOutput(val) : null;
        String t = s != null ? s : "";
        if (formatting != null) {
            // "$$" stands for the whole value. Example: "<b>$$</b>" with "x" gives "<b>x</b>".
            String x = formatting;
            String[] sa = null;
            // The pattern is matched against the value. If it does not match, no group is
            // substituted.
            if (pattern != null) {
                Matcher m = pattern.matcher(t);
                if (m.matches()) {
                    sa = new String[m.groupCount()];
                    for (int i=0; i < m.groupCount(); i++) {
                        sa[i] = m.group(i+1);
                    }
                }
            } else 
                sa = t.split(Pattern.quote(separator), re.length);
            
            // Placeholders $$ and $1 to $9 are replaced in one pass over the template, so a "$"
            // and digits inside a value stay as they are. A placeholder left without a value (no
            // such part, or a group that took no part in the match) gives "", as does any other
            // "$" and digits of the template.
            Matcher pm = PLACEHOLDER.matcher(x);
            StringBuffer sb = new StringBuffer();
            while (pm.find()) {
                String v = pm.group(1).equals("$") ? t : "";
                for (int i=0; sa != null && i< sa.length && i < re.length; i++)
                    if (pm.group().equals(re[i]) && sa[i] != null)
                        v = sa[i];
                pm.appendReplacement(sb, Matcher.quoteReplacement(v));
            }
            return pm.appendTail(sb).toString();
        } else return t;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ResultColumnFormat(");
        if (escape) sb.append("escape, length=").append(cliplength);
        if (formatting != null) sb.append(formatting);
        return sb.append(")/").append(super.toString()).toString();
    }
}
