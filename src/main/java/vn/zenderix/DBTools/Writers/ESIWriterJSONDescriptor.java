package vn.zenderix.DBTools.Writers;

import java.io.OutputStream;

import vn.zenderix.DBTools.ESIException;

/**
 * Descriptor of the JSON writer (application/json). Keys beside the layout ones: rowAsArray (rows as
 * arrays, not objects), pretty (indented output), rootAsArray (the root is an array, not an object).
 */
public class ESIWriterJSONDescriptor extends ESIWriterBaseDescriptor {
	public ESIWriterJSONDescriptor() {
	}

	@Override
	public ESIWriter newWriter(OutputStream output) throws ESIException {
		return new ESIWriterJSON(this, output);
	}

	@Override
	public String getContentType() {
		return "application/json";
	}

	@Override
	public String getDescriptorType() {
		return "JSON";
	}
}
