/*
 * Describes one page resource or inline block: a script, stylesheet link, style block, iframe,
 * image, anchor, HTML div or text script. It is built from explicit arguments or from an XML
 * element. getHTML renders it as an HTML tag against a base URL, and writeToXML writes it back as
 * an XML element that fromType can read again. Every field but jsType is fixed at construction.
 * jsType records whether the element had its own "type" attribute, which decides if getHTML adds a
 * default script type.
 */
package vn.zenderix.JDBCReport;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESIWriterXML;
import vn.zenderix.JDBCReport.HtmlWriter.HtmlWriter;

public class ContentText {
    private final URI refURI ;
    private final String refContent;
    /**
     * A, link and the other element names map onto these kinds through fromType; LINK covers both
     * "a" and "link".
     */
    public static enum RefEnum { CSS, STYLE, JAVASCRIPT, LINK, TEXT, HTML, IMAGE_SRC,IFRAME_SRC } ;
    private final RefEnum refType ;
    private final String refid ;
    private final String position;
    
    /**
     * Parallel arrays of extra attribute names and values; index i of one belongs to index i of
     * the other, and both are null when there are no extras.
     */
    private final String[] refAttrs ;
    private final String[] refAttrValues ;
    /**
     * Stays true unless the source element carries a "type" attribute. The argument constructor
     * never clears it.
     */
    private boolean jsType = true ;
    ContentText( String type , URI refURI , String refContent , String refid , String position ,String[] refAttrs  ,String[] refAttrValues  ) throws ReportException  {
        this.refType = fromType( type) ;
        this.refURI = refURI ;
        this.refContent = refContent ;
        this.refid = refid ;
        this.position = position ;
        
        this.refAttrs = refAttrs ;
        this.refAttrValues = refAttrValues ;
        // Sizes are checked only when both arrays are given, so passing one array and a null for
        // the other is not rejected here.
        if ( refAttrs != null && refAttrValues != null && refAttrs.length != refAttrValues.length ) {
            throw new ReportException("Names and values must be same size.") ;
        }
    }
    /**
     * Reads the kind from the element name and takes refid, position and src from attributes of
     * those names; a missing attribute leaves the field null.
     */
    ContentText( Element e ) throws ReportException, URISyntaxException  {
        String type = e.getNodeName() ;
        this.refType = fromType( type) ;
        
        if ( e.hasAttribute("refid"))
            this.refid = e.getAttribute("refid") ;
        else
            this.refid = null ;
        if ( e.hasAttribute("position") )
            this.position = e.getAttribute("position") ;
        else
            this.position = null ;
        
        if ( e.hasAttribute("src") ) {
            // A src that is not a valid URI fails the constructor with URISyntaxException.
            this.refURI = new URI( e.getAttribute("src") );
        } else {
            this.refURI = null ;
        }
        if ( e.hasChildNodes() ) {
            // getTextContent joins the text of all descendants, so nested markup is flattened into
            // one string.
            this.refContent = e.getTextContent() ;
        } else {
            this.refContent = null ;
        }
        // Every attribute except src, position and refid, which already have their own fields, is
        // kept as an extra attribute in document order.
        ArrayList<String> names = new ArrayList<>() ;
        ArrayList<String> vals = new ArrayList<>() ;
        if ( e != null ) {
            NamedNodeMap na = e.getAttributes() ;
            for ( int i = 0 ; i < na.getLength() ; i ++ ) {
                if ( na.item(i).getNodeName().equals("src") ) continue ;
                if ( na.item(i).getNodeName().equals("position")) continue ;
                if ( na.item(i).getNodeName().equals("refid")) continue ;
                // A "type" attribute is still kept as an extra attribute; it only turns off the
                // default script type.
                if ( na.item(i).getNodeName().equals("type")) {
                                jsType = false ;
                }
                String nv = na.item(i).getNodeValue();
                names.add( na.item(i).getNodeName()  ) ;
                if ( nv != null ) {
                    // Values are stored as given; getHTML escapes them for its double-quoted
                    // attributes.
                    vals.add( nv ) ;
                } else {
                    vals.add(null) ;
                }
            }
        }
        // Empty lists give null arrays rather than empty ones, matching the argument constructor
        // when no extras are passed.
        if ( names.size() > 0 ) {
            this.refAttrs = new String[names.size()] ;
            this.refAttrValues = new String[names.size()] ;
            names.toArray( refAttrs );
            vals.toArray( refAttrValues );
        } else {
            this.refAttrs = null ;
            this.refAttrValues = null ;
        } 
    }
    /**
     * Maps an element name to its kind; any other name, including "img" or "div", raises
     * ReportException.
     */
    private static RefEnum fromType( String type ) throws ReportException {
        switch ( type ) {
            case "script":
                return RefEnum.JAVASCRIPT ;
            case "css":
                return RefEnum.CSS ;
            case "style":
                return RefEnum.STYLE ;
            case "iframe":
                return RefEnum.IFRAME_SRC ;
            case "image":
                return RefEnum.IMAGE_SRC ;
            case "a":
            case "link":
                return RefEnum.LINK ;
            case "text":
                return RefEnum.TEXT ;
            case "html":
                return RefEnum.HTML ;
            default:
                throw new ReportException("Unknown type " + type ) ;
        }
    }
    /**
     * Only stylesheet links and scripts count as head content; TEXT, though rendered as a script
     * tag, does not.
     */
    public boolean isInHeader() {
        return refType.equals(RefEnum.CSS) || refType.equals(RefEnum.JAVASCRIPT) ;
    }
    /**
     * Output is the opening tag, then src or href when a URI is set, then extra attributes, then
     * the tag end with content, then the closing tag.
     */
    public String getHTML( String baseURL ) {
        StringBuilder sb = new StringBuilder() ;
        // The id from refid is written for JAVASCRIPT, IFRAME_SRC, IMAGE_SRC, HTML and TEXT, but
        // never for CSS, STYLE or LINK. TEXT opens a script element, so its content is not shown
        // as page text.
        switch ( refType ) {
            case CSS:
                sb.append("<link rel=\"stylesheet\" type=\"text/css\"") ;
                break ;
            case STYLE:
                sb.append("<style") ;
                break ;
            case JAVASCRIPT:
                if ( refid != null ) {
                    sb.append("<script id=\"" + refid + "\"") ;
                }else {
                    sb.append("<script") ;
                } 
                break ;
            case IFRAME_SRC:
                sb.append("<iframe").append( refid != null ? " id=\"" + refid + "\"" : "" ) ;
                break ;
            case IMAGE_SRC:
                sb.append("<img").append( refid != null ? " id=\"" + refid + "\"" : "" ) ;
                break ;
            case LINK:
                sb.append("<a") ;
                break ;
            case HTML:
                sb.append("<div").append( refid != null ? " id=\"" + refid + "\"" : "" ) ;
                break ;
            case TEXT:
                sb.append("<script").append( refid != null ? " id=\"" + refid + "\"" : "" ) ;
                break ;
            default:
                break ;
        }
        // Only kinds with a src or href (href for CSS and LINK) get the URI, and only when it is
        // set. A relative URI is appended to baseURL by plain concatenation, so "/app/" and
        // "js/a.js" give "/app/js/a.js".
        if ( refURI != null && ! this.refType.equals( RefEnum.STYLE ) && ! this.refType.equals(RefEnum.TEXT)
                && ! this.refType.equals(RefEnum.HTML ) ) {
                // CSS and LINK use href, while scripts, iframes and images use src. For example, a
                // script with src "js/a.js", no extras and baseURL "/app/" renders as <script
                // src="/app/js/a.js" type="text/javascript"></script>.
                sb.append( refType.equals(RefEnum.CSS) || refType.equals(RefEnum.LINK) ? " href=\"" : " src=\"" ) ;
                if ( this.refURI.isAbsolute() ) {
                    sb.append( refURI.toASCIIString()).append('"');
                } else {
                    sb.append( baseURL + refURI.toASCIIString()).append('"');
                }
        }
        // Extra attributes follow src or href. A null value still produces the attribute with an
        // empty value, unlike writeToXML, which drops it.
        if ( refAttrs != null )
            for ( int i = 0 ; i < refAttrs.length  ; i ++ ) {
                if ( refAttrValues[i] != null )
                    sb.append(' ').append(refAttrs[i]).append( "=\"").append( HtmlWriter.escapeHTML(refAttrValues[i])).append('"');
                else
                    sb.append(' ').append(refAttrs[i]).append( "=\"\"");
            }
        switch ( refType ) {
            // CSS falls through to IMAGE_SRC, so both end with a bare '>' and no content or
            // closing tag.
            case CSS:               
                
            case IMAGE_SRC:
                sb.append('>') ;
                break ;
            case JAVASCRIPT:
                // The default script type is added only when the source had no "type" attribute.
                // The case then falls through to write '>' and the raw content.
                if ( jsType )
                    sb.append(" type=\"text/javascript\"");
            case STYLE:
            case LINK:
            case HTML:
            case TEXT:
                sb.append('>');
                if ( refContent != null )
                    sb.append( refContent ) ;
                break ;
            // Iframe content becomes the srcdoc attribute, HTML-escaped.
            case IFRAME_SRC:   
                if ( refContent != null )
                    sb.append(" srcdoc=\"").append(HtmlWriter.escapeHTML(refContent)).append("\">");
                else
                    sb.append('>') ;
                break ;
        }
        // CSS and IMAGE_SRC get no closing tag; every other kind is closed to match its opening
        // tag.
        switch ( refType ) {
            case STYLE:
                sb.append("</style>");
                break ;
            case JAVASCRIPT:
            case TEXT:
                sb.append("</script>") ;
                break ;
            case IFRAME_SRC:
                sb.append("</iframe>") ;
                break ;
            case LINK:
                sb.append("</a>") ;
                break ;
            case HTML:
                sb.append("</div>") ;
                break ;
            default:
                break ;
        }
        return sb.toString() ;
    }
    /**
     * Writes an element named after the kind, the same names fromType accepts, so the output can
     * be parsed again. An "a" source comes back as "link".
     */
    public void writeToXML( ESIWriterXML writer) throws ESIException {
        switch ( refType ) {
            case CSS:
                writer.beginValueSet("css");
                break ;
            case STYLE:
                writer.beginValueSet("style");
                break ;
            case JAVASCRIPT:
                writer.beginValueSet("script") ;
                break ;
            case IFRAME_SRC:
                writer.beginValueSet("iframe") ;
                break ;
            case IMAGE_SRC:
                writer.beginValueSet("image") ;
                break ;
            case LINK:
                writer.beginValueSet("link") ;
                break ;
            case HTML:
                writer.beginValueSet("html") ;
                break ;
            case TEXT:
                writer.beginValueSet("text") ;
                break ;
            default:
                break ;
        }
        if ( refid != null )
            writer.writeValueSetAsAttribute("refid", refid);
        // Position is dropped for CSS, STYLE and LINK even when it was set.
        if ( position != null ) {
            if ( ! refType.equals(RefEnum.CSS) && ! refType.equals( RefEnum.STYLE)
                    && ! refType.equals(RefEnum.LINK ) )
                writer.writeValueSetAsAttribute("position", position) ;
        }
        // TEXT never writes its src. All other kinds write the URI as ASCII without resolving it
        // against any base.
        if ( refURI != null ) {
            if ( ! refType.equals(RefEnum.TEXT) )
                writer.writeValueSetAsAttribute("src", refURI.toASCIIString() );
        }
        // Extra attributes with a null value are skipped here, and a "type" extra is written back
        // so that jsType survives a round trip.
        if ( refAttrs != null ) {
            for ( int i = 0 ; i < refAttrs.length  ; i ++ ) {
                if ( refAttrValues[i] != null )
                    writer.writeValueSetAsAttribute( refAttrs[i], refAttrValues[i]);
            }
        }
       
        // Content goes out as CDATA, so markup in scripts and HTML blocks is kept verbatim.
        if ( refContent != null )
            writer.writeCData( refContent );
        writer.endValueSet() ;
    }
    
}
