/*
 * Holds a CSS class, attribute strings and child nodes, with no behaviour.
 */
package vn.zenderix.JDBCReport.HtmlWriter;

import java.util.List;

public class DocTemplateFactory {
	String cssClass;
	List<String> attributes;
	List<Base> childs;
}
