package vn.zenderix.DBTools.Writers;

import java.io.OutputStream;

import vn.zenderix.DBTools.ESIException;

/**
 * Descriptor of the CSV writer (text/csv): result sets only, a header line of labels, RFC 4180.
 */
public class ESIWriterCSVDescriptor extends ESIWriterBaseDescriptor {
	public ESIWriterCSVDescriptor() {
	}

	@Override
	public ESIWriter newWriter(OutputStream output) throws ESIException {
		return new ESIWriterCSV(this, output);
	}

	@Override
	public String getContentType() {
		return "text/csv";
	}

	@Override
	public String getDescriptorType() {
		return "CSV";
	}
}
