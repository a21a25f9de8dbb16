/*
 * Describes a downloadable result file whose format comes from a writer descriptor built out of a
 * report XML element. The builder is created with a name and extension, and load() reads the
 * attributes. It also turns each "output" child into parallel column and format lists.
 * setResolver() then attaches a template resolver when the descriptor is XSLT, and build() copies
 * everything into an immutable view. The report engine reads the view's settings through the
 * getters and calls writeArrayInfo() to emit a "file" value set with extension, download flag and
 * icon.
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
import vn.zenderix.DBTools.Writers.ESIWriterFactory;
import vn.zenderix.DBTools.Writers.ESIWriterXML;
import vn.zenderix.DBTools.Writers.ESIWriterXSLT;

public class ResultCustomView extends ResultView {
	
	/**
	 * load() must run before setResolver(), since setResolver() dereferences the descriptor that
	 * load() creates.
	 */
	public static class ResultCustomViewBuilder extends ResultViewBuilder {
		private ESIWriterDescriptor descriptor;
		private boolean infoOut;
		private String icon; 
		/**
		 * A value of -1 means no limit was configured; it only matters when download is false (see
		 * getPageLimit).
		 */
		private int resultLimit;
		private boolean download;
		private List<ResultColumn> columnList;
		private List<ResultColumnFormat> formatList;

		ResultCustomViewBuilder(String dn, String fileExt) throws ReportException {
			super(dn, fileExt);
			this.resultLimit = -1;
			this.descriptor = null;
			this.infoOut = false;
			this.icon = null;
			this.download = true;
			this.columnList  = new ArrayList<ResultColumn>();
			this.formatList = new ArrayList<ResultColumnFormat>();
		}

		@Override
		public void load(File baseDir, Element elm) throws ReportException {
			super.load(baseDir, elm);
			// The descriptor is built only once, so a second load() keeps the first descriptor but
			// still re-reads the other attributes and appends more columns.
			if (descriptor == null) {
				try {
					descriptor = ESIWriterFactory.buildWriterDescriptor(baseDir, elm);
					ResultView.setupResultWrite(descriptor, false);
					// Only the presence of the attribute is checked, so any value, even "false",
					// turns infoOut on.
					infoOut = elm.hasAttribute("result-info-write");
				} catch (ESIException e) {
					throw new ReportException("load writer descriptor '" + dn + fileExt + "' failed.", e);
				}
			}
			if (elm.hasAttribute("result-icon"))
				icon = elm.getAttribute("result-icon");
			if (elm.hasAttribute("download")) {
				// Boolean.parseBoolean gives true only for "true" in any case; every other value
				// turns download off.
				download = Boolean.parseBoolean(elm.getAttribute("download"));
			}
			if (elm.hasAttribute("limit")) {
				// A non-numeric limit throws NumberFormatException, which is not wrapped in
				// ReportException.
				resultLimit = Integer.parseInt(elm.getAttribute("limit"));
			}
			// c is the 1-based running column index: plain, column="5", plain gives columns 1, 5,
			// 6, because an explicit index resets the counter.
			int c = 1;
			try {
				for (Node sub = elm.getFirstChild(); sub != null; sub = sub.getNextSibling()) {
					if (sub.getNodeType() != Node.ELEMENT_NODE) continue;
					if (!sub.getNodeName().equals("output")) continue;
					ResultColumn column;
					if (((Element)sub).hasAttribute("column") || ((Element)sub).hasAttribute("columnName")) {
						column = new ResultColumn((Element)sub);
						if (column.accessByIndex()) {
							c = column.getColumn();
						}
					} else column = new ResultColumn(c, (Element)sub);
					// Each column gets a format at the same list position, which keeps columns and
					// formats aligned by index.
					ResultColumnFormat format = new ResultColumnFormat((Element)sub);
					addColumn(column, format);
					c++;
				}
			} catch (ESIException e) {
				// c here is the running column index, which may differ from the output's position
				// among its siblings after an explicit index.
				throw new ReportException("load writer '" + dn + fileExt + "' output number " +c+ " failed.", e);
			}
		}

		@Override
		public void setResolver(ESITemplateResolver xslResolver) throws ReportException {
			// Non-XSLT descriptors ignore the resolver.
			if (descriptor.getDescriptorType().equals("XSLT")) {
				try {
					descriptor.setConfigParam("xsltPathResolver", xslResolver);
				} catch (ESIException e) {
					throw new ReportException("setup XSLT writer '" + fileExt + "' failed.", e);
				}
			}
		}

		/**
		 * Columns and formats must always be added in pairs so the arrays built later stay
		 * index-aligned.
		 */
		public void addColumn(ResultColumn column, ResultColumnFormat format) {
			columnList.add(column);
			formatList.add(format);
			
		}

		@Override
		public ResultView build() {
			// With no outputs the view gets null arrays, not empty ones, so getColumns() and
			// getFormats() return null.
			if (columnList.size() == 0)
				return new ResultCustomView(fileExt, descriptor, infoOut, icon, download, resultLimit, null, null);
			return new ResultCustomView(fileExt, descriptor, infoOut, icon, download, resultLimit, 
											columnList.toArray(new ResultColumn[columnList.size()]),
											formatList.toArray(new ResultColumnFormat[formatList.size()])
									);
		}
		
	}
	private final String fileExt;
	private final ESIWriterDescriptor descriptor;
	private final boolean infoOut;
	private final String icon;
	private final boolean download;
	private final int resultLimit;
	private final ResultColumn[] columns;
	private final ResultColumnFormat[] formats;

	private ResultCustomView(String fileExt, ESIWriterDescriptor descriptor, boolean infoOut, String icon, boolean download, int resultLimit, ResultColumn[] columns, ResultColumnFormat[] formats) {
		this.fileExt = fileExt;
		this.descriptor = descriptor;
		this.infoOut = infoOut;
		this.icon = icon;
		this.download = download;
		this.resultLimit = resultLimit;
		this.columns = columns;
		this.formats = formats;
	}
	/**
	 * Numbers the "output" children like the builders do, but c counts outputs from 0 and is
	 * raised before each one, so an explicit index may not fall below the output's ordinal. For
	 * example, plain then column="1" makes c 2 and throws. When tabular is set it creates
	 * ResultTableColumn instances. It fills formats in parallel when a list is given, and returns
	 * null when there are no outputs.
	 */
	static ResultColumn[] buildOutputCols(Element elm, List<ResultColumnFormat> formats, boolean tabular) throws ReportException, ESIException {
		List<ResultColumn> t = new ArrayList<ResultColumn>();
		ResultColumn column;
		int c = 0;
		for (Node sub = elm.getFirstChild(); sub != null; sub = sub.getNextSibling()) {
			if (sub.getNodeType() != Node.ELEMENT_NODE) continue;
			if (!sub.getNodeName().equals("output")) continue;
			c ++;
			if (((Element)sub).hasAttribute("column") || ((Element)sub).hasAttribute("columnName")) {
				if (tabular)
					column = new ResultTableColumn((Element)sub);
				else
					column = new ResultColumn((Element)sub);
				if (column.accessByIndex()) {
					if (column.getColumn() < c) throw new ReportException("Column output[" + c + "] must be in incremental order!");
					c = column.getColumn();
				}
			} else {
				column = tabular ? new ResultTableColumn(c, (Element)sub) : new ResultColumn(c, (Element)sub);
			}
			t.add(column);
			if (formats != null) {
				ResultColumnFormat format = new ResultColumnFormat((Element)sub);
				formats.add(format);
			}
		}
		if (t.size()> 0) {
			return t.toArray(new ResultColumn[t.size()]);
		}
		return null;
	}
	@Override
	public void writeArrayInfo(ESIWriter writer) throws ESIException {
		// XML-style writers get ext and download as attributes of a "file" tag, with the icon
		// written as a nested value.
		if ((writer instanceof ESIWriterXML) || (writer instanceof ESIWriterXSLT)) {
			((ESIWriterXML)writer).writeValueSetStartTag("file");
			((ESIWriterXML)writer).writeValueSetAsAttribute("ext", fileExt);
			if (download) ((ESIWriterXML)writer).writeValueSetAsAttribute("download", "yes");
			if (icon != null && !icon.isEmpty()) writer.writeValueSet("icon", icon);
			((ESIWriterXML)writer).writeValueSetEndTag();
			return;
		}
		// Any other writer receives the same data as a plain nested value set.
		writer.beginValueSet("file");
		writer.writeValueSet("ext", fileExt);
		if (download) writer.writeValueSet("download", "yes");
		if (icon != null && !icon.isEmpty()) writer.writeValueSet("icon", icon);
		writer.endValueSet();
	}
	@Override
	public ESIWriterDescriptor getDescriptor() {
		return descriptor;
	}

	@Override
	public boolean isInfoOut() {
		return infoOut;
	}
	@Override
	public boolean isDownload() {
		return download;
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
		// Downloads are never paged (0); otherwise the configured limit applies, which is -1 when
		// none was set.
		return download ? 0 : resultLimit;
	}

	@Override
	public String getSortParam() {
		return null;
	}

	@Override
	public String getFileExt() {
		return fileExt;
	}
	@Override
	String getViewName() {
		// For example, an extension ".csv" gives the name "custom.csv".
		return "custom" + fileExt;
	}

}
