/*
 * Defines what the report engine asks of any result view: its writer descriptor, flags, paging,
 * sorting, columns, formats and extension, plus writeArrayInfo() to describe the view in the
 * output. setupResultWrite() holds the writer naming setup shared by the views.
 */
package vn.zenderix.JDBCReport;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

public abstract class ResultView {
	/**
	 * Names the output parts "result", "dataInfo", "data" and "row" and clears resultName and
	 * colName. XML and XSLT descriptors also get array items named "item". forceMeta additionally
	 * turns metainfo on.
	 */
	static void setupResultWrite(ESIWriterDescriptor desc, boolean forceMeta) throws ESIException {
		desc.setConfigParam("rootName", "result");
		desc.setConfigParam("resultName", null);
		desc.setConfigParam("infoName", "dataInfo");
		desc.setConfigParam("dataName", "data");
		desc.setConfigParam("rowName", "row");
		desc.setConfigParam("colName", null);
		desc.setConfigParam("singleRootResult", true);
		if (desc.getDescriptorType().equals("XML") || desc.getDescriptorType().equals("XSLT")) {
			desc.setConfigParam("objectName", null);
			desc.setConfigParam("objectValueTag", null);
			desc.setConfigParam("arrayContainer", null);
			desc.setConfigParam("arrayValueTag", "item");
		}
		if (forceMeta) desc.setConfigParam("metainfo", true);
	}
	public abstract void writeArrayInfo(ESIWriter writer) throws ESIException;
	public abstract ESIWriterDescriptor getDescriptor();
	public abstract boolean isInfoOut();
	public abstract boolean isDownload();
	public abstract int getPageLimit();
	public abstract String getSortParam();

	public abstract ResultColumn[] getColumns();
	public abstract ResultColumnFormat[] getFormats();
	public abstract String getFileExt();
	
	abstract String getViewName();

}
