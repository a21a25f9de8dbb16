/*
 * Configures the HTML table rendering of a query result. The builder reads layout attributes,
 * table-level "case" switches and "output" columns with their formats from a report element. It
 * also reads an optional custom XSLT descriptor, then build() freezes all of this into an
 * immutable view. writeArrayInfo() emits the settings as one "html" value set (columns, formats
 * and switches included), which the writer places in the result info. The view always reports info
 * output, never a download, and a fixed ".html" extension.
 */
package vn.zenderix.JDBCReport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESITemplateResolver;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;
import vn.zenderix.DBTools.Writers.ESIWriterXSLTDescriptor;

public class ResultHtmlView extends ResultView {
	
	
	public static class ResultHtmlWriterBuilder extends ResultViewBuilder {
		
		private String sortParam;
		private boolean rowIndex;
		private int resultLimit;
		private int rowHeight;
		private int freezed;
		private boolean tableHeader = true;
		private List<ResultClassSwitch> classSwitchList; 
		private List<ResultTableColumn> columnList;
		private List<ResultColumnFormat> formatList;
		/**
		 * Stays null unless the element has an xsltURI attribute; setResolver() and the view's
		 * getDescriptor() depend on that.
		 */
		ESIWriterXSLTDescriptor xsltDesc;
		private boolean customEmbed;

		public ResultHtmlWriterBuilder(String dn, String fileExt) throws ReportException {
			// A null extension falls back to ".html".
			super(dn, (fileExt != null) ? fileExt : ".html");
			sortParam = null;
			rowIndex = false;
			resultLimit = -1;
			rowHeight = 0;
			freezed = 0;
			
			classSwitchList = new ArrayList<ResultClassSwitch>();
			columnList = new ArrayList<ResultTableColumn>();
			formatList = new ArrayList<ResultColumnFormat>();
			xsltDesc = null;
			customEmbed = false;
		}

		@Override
		public void load(File baseDir, Element elm) throws ReportException {
			super.load(baseDir, elm);
			if (elm.hasAttribute("freezed")) {
				freezed = Integer.parseInt(elm.getAttribute("freezed"));
			}
			if (elm.hasAttribute("limit")) {
				resultLimit = Integer.parseInt(elm.getAttribute("limit"));
			}
			if (elm.hasAttribute("rowHeight")) {
				rowHeight = Integer.parseInt(elm.getAttribute("rowHeight"));
			}
			if (elm.hasAttribute("sortParam")) {
				sortParam = elm.getAttribute("sortParam");
			}
			if (elm.hasAttribute("table-header")) {
				tableHeader = ReportBase.parseOnOff(elm.getAttribute("table-header"));
			}
			// matches() requires the whole value to be exactly "yes" or "true", case-sensitively;
			// anything else leaves rowIndex false.
			if ( elm.hasAttribute("rowIndex") && elm.getAttribute("rowIndex").matches("(yes|true)")) {
				rowIndex = true;
			}
			if (elm.hasAttribute("xsltURI")) {
				try {
					// resultLimit is parsed above this point so that a positive limit becomes the
					// descriptor's row partition size.
					xsltDesc = ResultHtmlView.newXSLTDesc(elm.getAttribute("xsltURI"), resultLimit);
					customEmbed = ReportBase.parseOnOff(elm.getAttribute("xslt-embed"));
				} catch (ESIException e) {
					throw new ReportException("In result html of '" + dn + "': can not load html descriptor", e);
				}
			}
			// Only table-level "case" elements that carry columnName become row switches; "case"
			// elements inside an output belong to that ResultTableColumn.
			if (elm.hasChildNodes())
			for (Node sub = elm.getFirstChild(); sub != null; sub = sub.getNextSibling()) {
				if (sub.getNodeType() != Node.ELEMENT_NODE) continue;
				if (sub.getNodeName().equals("case") && ((Element)sub).hasAttribute("columnName")) {
					classSwitchList.add(new ResultClassSwitch((Element)(sub)));
				}
			}
			// Same numbering as the custom view: implicit outputs count up from 1, and an explicit
			// column index resets the counter.
			int c = 1;
			try {
				for (Node sub = elm.getFirstChild(); sub != null; sub = sub.getNextSibling()) {
					if (sub.getNodeType() != Node.ELEMENT_NODE) continue;
					if (!sub.getNodeName().equals("output")) continue;
					ResultTableColumn column;
					if (((Element)sub).hasAttribute("column") || ((Element)sub).hasAttribute("columnName")) {
						column = new ResultTableColumn((Element)sub);
						if (column.accessByIndex()) {
							c = column.getColumn();
						}
					} else column = new ResultTableColumn(c, (Element)sub);
					ResultColumnFormat format = new ResultColumnFormat((Element)sub);
					columnList.add(column);
					formatList.add(format);
					c++;
				}
			} catch (ESIException e) {
				throw new ReportException("load writer '" + dn + fileExt + "' output number " +c+ " failed.", e);
			}
		}

		@Override
		public ResultView build() {
			// Empty lists become null arrays; viewHeight from the base builder is not passed to
			// the view.
			return new ResultHtmlView(sortParam, rowIndex, resultLimit, rowHeight
					, freezed, viewWidth, viewClass, tableHeader
					, classSwitchList.size() > 0 ? classSwitchList.toArray(new ResultClassSwitch[classSwitchList.size()]) : null
					, columnList.size() > 0 ? columnList.toArray(new ResultTableColumn[columnList.size()]) : null
					, formatList.size() > 0 ? formatList.toArray(new ResultColumnFormat[formatList.size()]) : null
					, xsltDesc, customEmbed
					);
		}

		@Override
		public void setResolver(ESITemplateResolver xslResolver) throws ReportException {
			// Without an xsltURI there is no descriptor and the resolver is ignored.
			if (xsltDesc != null) {
				try {
					xsltDesc.setConfigParam("xsltPathResolver", xslResolver);
				} catch (ESIException e) {
					throw new ReportException("setup XSLT writer for HTML failed.", e);
				}
			}
			
		}


		
	}
	/**
	 * Builds an XSLT descriptor for the given stylesheet. rowPartS is set only for a positive
	 * rowPart, so -1 or 0 leaves it out. setupResultWrite is called with forceMeta true, so
	 * metainfo is always enabled for these descriptors.
	 */
	public static ESIWriterXSLTDescriptor newXSLTDesc(String fileName, int rowPart) throws ESIException {
		ESIWriterXSLTDescriptor xsltDesc = new ESIWriterXSLTDescriptor();
		xsltDesc.setConfigParam("xsltURI", fileName);
		if (rowPart > 0) {
			xsltDesc.setConfigParam("rowPartS", String.valueOf(rowPart));
		}
		setupResultWrite(xsltDesc, true);
		return xsltDesc;
	}

	private final String sortParam;
	private final boolean rowIndex;
	private final int resultLimit;
	private final int rowHeight;
	private final int freezed;
	private final String viewWidth;
	private final String viewClass;
	private final boolean tableHeader;
	private final ResultClassSwitch[] classSwitch;
	private final ResultTableColumn[] columns;
	private final ResultColumnFormat[] formats;
	private final ESIWriterXSLTDescriptor xsltDesc;
	private final boolean customEmbed;

	private ResultHtmlView(String sortParam, boolean rowIndex, int resultLimit, int rowHeight
			, int freezed, String viewWidth, String viewClass, boolean tableHeader
			, ResultClassSwitch[] classSwitch
			, ResultTableColumn[] columns, ResultColumnFormat[] formats, ESIWriterXSLTDescriptor xsltDesc, boolean customEmbed) {
		this.sortParam = sortParam;
		this.rowIndex = rowIndex;
		this.resultLimit = resultLimit;
		this.rowHeight = rowHeight;
		this.freezed = freezed;
		this.viewWidth = viewWidth;
		this.viewClass = viewClass;
		this.tableHeader = tableHeader;
		this.classSwitch = classSwitch;
		this.columns = columns;
		this.formats = formats;
		this.xsltDesc = xsltDesc;
		this.customEmbed = customEmbed;
	}

	@Override
	public void writeArrayInfo(ESIWriter writer) throws ESIException {
		// i walks formats in step with columns, since both arrays come from the same output
		// elements in the same order.
		int i = 0, clipLength;
		writer.beginValueSet("html");
		if (viewWidth != null) writer.writeValueSet("viewWidth", viewWidth);
		if (viewClass != null) writer.writeValueSet("viewClass", viewClass);
		if (freezed > 0) writer.writeValueSet("freezed", String.valueOf(freezed));
		if (rowHeight > 0) writer.writeValueSet("rowHeight", String.valueOf(rowHeight));
		if (rowIndex) writer.writeValueSet("rowIndex", "yes");
		if (tableHeader) writer.writeValueSet("tableHeader", "yes");
		if (sortParam != null) writer.writeValueSet("sort", sortParam);
		// The unset value -1 and 0 are both left out.
		if (resultLimit > 0) writer.writeValueSet("limit", String.valueOf(resultLimit));
		if (xsltDesc != null) {
			// Tells the consumer whether the custom stylesheet output is embedded or shown in an
			// iframe.
			if (customEmbed) writer.writeValueSet("customXSLT", "embed");
			else writer.writeValueSet("customXSLT", "iframe");
		}
		if (columns != null)
		for (ResultTableColumn out: columns) {
			writer.beginValueSet("output");
			out.writeColumnInfo(writer, false);
			// Guards against formats being null or shorter than columns.
			if (formats != null && formats.length > i) {
				if (formats[i] != null) {
					writer.writeValueSet("html-escape", String.valueOf(formats[i].isHtmlEscape()));
					if ((clipLength = formats[i].getClipLength()) > 0) {
						writer.writeValueSet("clip-length", String.valueOf(clipLength));
					}
				}
			}
			writer.endValueSet();
			i++;
		}
		if (classSwitch != null) {
			writer.beginValueSet("switch");
			for (ResultClassSwitch sw: classSwitch) {
				sw.writeInfo(writer);
			}
			writer.endValueSet();
		}
		writer.endValueSet();
	}
	@Override
	public ESIWriterDescriptor getDescriptor() {
		// Null when no xsltURI was configured.
		return xsltDesc;
	}

	@Override
	public boolean isInfoOut() {
		return true;
	}
	@Override
	public boolean isDownload() {
		return false;
	}
	@Override
	public ResultColumn[] getColumns() {
		return columns;
	}
	@Override
	public ResultColumnFormat[] getFormats() {
		return formats;
	}
	@Override
	public int getPageLimit() {
		// May be -1 when no limit attribute was given.
		return resultLimit;
	}
	@Override
	public String getSortParam() {
		return sortParam;
	}
	@Override
	public String getFileExt() {
		return ".html";
	}
	@Override
	String getViewName() {
		return "html";
	}

}
