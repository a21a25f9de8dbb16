package vn.zenderix.DBTools.Writers;

import vn.zenderix.DBTools.ESIException;

/**
 * Finds a template by its name (a file name such as "report.xslt").
 */
public interface ESITemplateResolver {
	ESITemplate findTemplate(String tmplName) throws ESIException;
}
