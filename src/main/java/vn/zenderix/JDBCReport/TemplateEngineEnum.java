/*
 * Names three template engine choices: default, server-side XSLT and client-side XSLT.
 */
package vn.zenderix.JDBCReport;

public enum TemplateEngineEnum {
    DEFAULT, 
    XSLT_SERVER, 
    XSLT_CLIENT; 
}
