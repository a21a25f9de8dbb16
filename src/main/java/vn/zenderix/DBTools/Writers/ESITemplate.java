package vn.zenderix.DBTools.Writers;

/**
 * A compiled template, as found by an ESITemplateResolver.
 */
public interface ESITemplate {
}
