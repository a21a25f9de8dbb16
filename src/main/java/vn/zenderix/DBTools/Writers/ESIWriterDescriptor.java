package vn.zenderix.DBTools.Writers;

import java.io.OutputStream;
import java.nio.charset.Charset;

import vn.zenderix.DBTools.ESIException;

/**
 * Configuration and factory of one kind of writer. Configured once, then shared by threads: newWriter
 * gives a fresh writer per call.
 */
public interface ESIWriterDescriptor {
	ESIWriter newWriter(OutputStream output) throws ESIException;

	Charset getEncoding();

	/** The bare MIME type (the charset is getEncoding()). */
	String getContentType();

	/** "XML", "XSLT", "JSON", "CSV"... */
	String getDescriptorType();

	/** Sets a config key; unknown keys are ignored, booleans may be Boolean or "true"/"false". */
	void setConfigParam(String name, Object value) throws ESIException;
}
