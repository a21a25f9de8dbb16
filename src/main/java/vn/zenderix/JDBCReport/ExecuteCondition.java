/*
 * Guards an action with a rule applied to one named query parameter.
 */
package vn.zenderix.JDBCReport;

import java.sql.Connection;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;

public class ExecuteCondition {
    final String param ;
    final ESIRule condition ;
    ExecuteCondition( String param , ESIRule condition ) {
        this.param = param ;
        this.condition = condition ;
    }
    /**
     * The check passes when the rule does not apply. Otherwise the rule decides, with the JDBC
     * connection when it needs the database and on the parameter value alone when it does not.
     */
    boolean check( Connection jdbc , ESIVSet queryParam , ESIVSet dbgInfo ) throws ESIException {
        ESIValue v =  queryParam.get( this.param ) ;
        return !condition.isApplicable() 
                || ( condition.isDBRequired() && condition.checkValue( jdbc , this.param , v , dbgInfo  ) )
                || ( ! condition.isDBRequired() && condition.checkValue( v , dbgInfo )) ;
    }
}
