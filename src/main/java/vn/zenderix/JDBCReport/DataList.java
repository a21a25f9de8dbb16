/*
 * Builds a named option list for a report from one SQL statement. The constructor reads the XML
 * definition, resolves the statement from a dictionary and sets the value, label and group column
 * readers. writeToXML runs the query and writes a list element with one item per row. When caching
 * is on, the rows are held in a read-only CachedRowSet for up to a day and shared by later calls
 * through independent cursors. rsCache and rsCacheTime are loaded and released under this object's
 * lock. close releases the cache.
 */
package vn.zenderix.JDBCReport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetProvider;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.ESIStmtExecutorFactory;
import vn.zenderix.DBTools.ESIStmtQueryExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueOutput;
import vn.zenderix.DBTools.ESIValueParseResultSet;
import vn.zenderix.DBTools.Writers.ESIWriterXML;

public class DataList implements AutoCloseable {
    private final String  datalistName ;
    private final RowSetFactory rowSetFactory ;
    private ESIValueParseResultSet  valueColumn  = null ;
    private ESIValueOutput valueOutput = null ;
    private ESIValueParseResultSet  labelColumn = null ;
    private ESIValueParseResultSet  groupColumn = null ;
    private final  boolean script ;
    private final  boolean cached ;
    private final String stmtID ;
    private ESIStmt stmt = null ;
    private CachedRowSet  rsCache = null  ;
    private long rsCacheTime = 0 ;
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
     */
    private final  long MAX_CACHE_TIME = 24*3600*1000L;  // 1 day
    
    public DataList( Element elm , ESIStmtDict dict ) throws ReportException, ESIException {
        // This only checks that some attribute exists; an absent or empty name is caught by the
        // next check.
        if ( ! elm.hasAttributes() ) {
            throw new ReportException("datalist element must have 'name' attribute") ;
        }
        this.datalistName = elm.getAttribute("name") ;
        if ( this.datalistName == null || this.datalistName.isEmpty() )
            throw new ReportException("'name' attribute of datalist element must not empty") ;
        // Accepts either spelling of the statement id attribute; when both are present, a
        // non-empty stmtID wins.
        if ( ! ( elm.hasAttribute("stmtID") || elm.hasAttribute("stmtId") ) )
            throw new ReportException("'stmtID' attribute of datalist '" + this.datalistName + "' element must not empty" ) ;
        this.stmtID = elm.getAttribute("stmtID").isEmpty() ? elm.getAttribute("stmtId") : elm.getAttribute("stmtID") ;
        
        this.stmt = dict.getSQLStmt( this.stmtID );
        if ( this.stmt == null ) 
            throw new ReportException("stmtID " + this.stmtID + " is not found in dictionary!") ;
        
        // Caching is on only for "true" or "yes" in any case; any other value turns it off, and
        // the factory is created only when it is needed.
        if ( elm.hasAttribute("cache") && ( elm.getAttribute("cache").equalsIgnoreCase("true") ||
                elm.getAttribute("cache").equalsIgnoreCase("yes")) ) {
            this.cached = true ;
            try { 
                this.rowSetFactory = RowSetProvider.newFactory();
            } catch ( SQLException e ) {
                throw new ReportException("Can not create RowSetFactory for Cache: "
                        + e.getMessage() + "\n You may disable cache for bypass!") ;
            }
        } else {
            this.cached = false ;
            this.rowSetFactory = null ;
        }
        if ( elm.hasAttribute("script") && ( elm.getAttribute("script").equalsIgnoreCase("true") ||
                elm.getAttribute("script").equalsIgnoreCase("yes")) ) {
            this.script = true ;
        } else {
            this.script = false ;
        }
        
        // Only element children named value, label or group are used. When a name repeats, the
        // last child of that name wins.
        if ( elm.hasChildNodes() ) {
            for ( Node child = elm.getFirstChild() ; child != null ; child=child.getNextSibling() ) {
                if ( child.getNodeType() != Node.ELEMENT_NODE ) continue ;
                switch ( child.getNodeName() ) {
                    case "value" :
                        valueColumn = new ESIValueParseResultSet( (Element)child );
                        valueOutput = new ESIValueOutput( (Element)child ) ;
                        break ;
                    case "label" :
                        labelColumn = new ESIValueParseResultSet( (Element)child ) ;
                        break ;
                    case "group" :
                        groupColumn = new ESIValueParseResultSet( (Element)child ) ;
                        break ;
                } 
            }
        }
        // Without a value child, the value column is read using the datalist element itself and is
        // always output as a string.
        if ( valueColumn == null ) {
            valueColumn = new ESIValueParseResultSet(elm) ;
            valueOutput = new ESIValueOutput( "string") ;
        }
    }
    public String getName() { return this.datalistName ; }
    public String getStmtID() { return this.stmtID ; }
    /**
     * The finally block clears the cache even if release fails, so the next cached call reloads
     * from the database.
     */
    public synchronized void releaseCache() throws ReportException {
        if ( cached && rsCache != null ) {
            try {
                rsCache.release();
            } catch (SQLException e) {
                throw new ReportException( " Release Cache of datalist '"
                        + datalistName + "' SQL Exception: " + e.getMessage());
            } finally {
                rsCache = null ;
                rsCacheTime = 0 ;
            }
        }
    }

    public void setDefaultFormat(String inputDate, String inputTime, String inputDatetime, String inputInteger, String inputNumber) {
    }
    
    /**
     * The value is always written as an attribute. Group and label are written only when present
     * and non-empty, the label as the item's text.
     */
    public void itemWrite( ESIWriterXML xmlWriter, ESIValue value, ESIValue label, ESIValue group ) throws ESIException {
        xmlWriter.beginValueSet("item");
        xmlWriter.writeValueSetAsAttribute("value",( valueOutput.valueOutput(value) )) ;
        if ( group != null && ! group.isEmpty() )
            xmlWriter.writeValueSetAsAttribute("group", group) ;
        if ( label != null && ! label.isEmpty() )
            xmlWriter.writeText( label) ;
        xmlWriter.endValueSet(); 
    }
    
    public void writeToXML( Connection jdbcConn, ESIWriterXML xmlWriter, ESIVSet msession, List<ESIVSet> dbgList ) throws ReportException, ESIException {
        xmlWriter.beginValueSet("list") ;
        xmlWriter.writeValueSetAsAttribute("name", datalistName ) ;
        xmlWriter.writeValueSetAsAttribute("type", this.valueColumn.getType()) ;
        if ( cached )
            xmlWriter.writeValueSetAsAttribute("cache", "yes") ;
        if ( script )
            xmlWriter.writeValueSetAsAttribute("script", "yes") ;
        ESIVSet dbgInfo = null ;
        // Debug details are collected only when the caller passes a list, and the entry is added
        // before the query runs so it appears even if the query fails.
        if ( dbgList != null ) {
            dbgInfo = new ESIVSet() ;
            dbgInfo.putValue("stmtID", stmt.getStmtID());
            dbgInfo.putValue("datalist", this.datalistName);
            dbgList.add(dbgInfo) ;
        }
        
        // The executor is closed when the block ends, whether the rows were written or an
        // exception was thrown.
        try ( ESIStmtQueryExecutor exec = ESIStmtExecutorFactory.createQueryExecutor( this.stmt, jdbcConn) ) {
            ResultSet rs = null ;
            // read ResultSet to cached memory
            if ( cached ) {
                // rsCacheTime starts at 0, so the first call always passes this test; releaseCache
                // then does nothing because nothing is loaded yet. A cache filled at time T is
                // dropped on the first call after T + 86,400,000 ms.
                if ( rsCacheTime + MAX_CACHE_TIME < System.currentTimeMillis() )
                    releaseCache();
                // Checked again inside the lock, so concurrent first calls run the query only once
                // and the others wait for the filled cache.
                if ( rsCache == null ) {
                    synchronized(this) {
                        if ( rsCache == null ) {
                            rsCache = rowSetFactory.createCachedRowSet();
                            ResultSet rsd = exec.doQuery( msession , dbgInfo );
                            // Read-only because every caller shares the same rows.
                            rsCache.setReadOnly(true); 
                            rsCache.populate(rsd);
                            rsCacheTime = System.currentTimeMillis();
                            if ( dbgInfo != null ) {
                                dbgInfo.putValue("cachePopulate", "yes");
                            }
                        }
                    }
                }
                // The cursor is taken under the same lock as the load and the release, so it
                // never sees rows that another caller is still loading or releasing.
                synchronized(this) {
                    if ( rsCache != null ) {
                        // Each call gets its own cursor over the shared rows, so concurrent
                        // readers do not move each other's position.
                        rs = rsCache.createShared(); // create RowSet shared data and independent cursor
                        if ( dbgInfo != null ) {
                            dbgInfo.putValue("cacheData", "yes");
                            dbgInfo.putValue("cacheTime", String.valueOf(rsCacheTime) );
                        }
                    }
                }
            }
            // Reached when caching is off, or when the cache was released meanwhile; the query
            // runs on every such call.
            if ( rs == null ) {
                rs = exec.doQuery( msession , dbgInfo );
            }

            // One item is written per row; label and group are read only when their columns were
            // defined.
            while ( rs.next() ) {
                ESIValue v = valueColumn.getValue( rs );
                ESIValue l = null;
                ESIValue g = null;
                
                if ( labelColumn != null ) {
                    l = labelColumn.getValue( rs );
                }
                if ( groupColumn != null ) {
                    g = groupColumn.getValue( rs );
                } 
                itemWrite( xmlWriter , v, l, g );
            }
	    // The result set and its statement are closed here only when caching is off.
	    if ( rs != null && ! cached ) {
	        Statement st = rs.getStatement() ;
	        rs.close();
	        if ( st != null ) st.close() ;
	    }
        } catch (SQLException e) {
            // SQL failures are rethrown with the list name, statement id and SQL state.
            throw new ESIException("get row of data list " + datalistName + " from stmtID " + this.stmtID 
                + " SQLException state " + e.getSQLState() + ", message: " + e.getMessage() ) ;
        }
        // Debug details go inside the list element, after all of its items.
        if ( dbgInfo != null ) {
            xmlWriter.printDebug(dbgInfo) ;
        }
        xmlWriter.endValueSet();
    }
    @Override
    public void close() throws ReportException {
        releaseCache(); 
    }
}
