/*
 * Expands ${name} placeholders in a template with values from a map, by default the process
 * environment. A backslash before a placeholder keeps it as literal text.
 */
package vn.zenderix.JDBCReport;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigFormatByEnv {
    /**
     * Group 1 is an optional backslash and group 2 the key, made only of word characters and
     * hyphens, so "${a.b}" or "${}" does not match and is copied unchanged.
     */
    static final Pattern KeyMatch = Pattern.compile( "(\\\\)?\\$\\{([\\w\\-]+)\\}" ) ;
    public ConfigFormatByEnv() {
        
    }
    public static String configFormat( String tmpl ) {
        if ( tmpl == null ) {
            return null ;
        }
        return configFormat( System.getenv() , tmpl ) ;
    }
    /**
     * Text between matches is copied as is, an escaped match loses only its backslash, and an
     * unknown key becomes empty. With HOME=/h, "x ${HOME} \${HOME} ${NO}" gives "x /h ${HOME} ".
     */
    public static String configFormat( Map<String, String> env , String tmpl ) {
        Matcher m = KeyMatch.matcher(tmpl);
        StringBuilder sb = new StringBuilder() ;
        int i = 0 ;
        while ( m.find(i) ) {
            String q = m.group(1) ;
            String k = m.group(2) ;
            if ( i < m.start() ) {
                sb.append( tmpl.substring( i, m.start() ) ) ;
            }
            i = m.end() ;
            if ( q != null && q.equals("\\" )) {
                sb.append( "${").append(k).append( "}") ;
                continue ;
            }
            sb.append( env.getOrDefault(k ,"") ) ;
        }
        if ( i  < tmpl.length() ) {
            sb.append(tmpl.substring(i)) ;
        }
        return sb.toString() ;
    }
}
