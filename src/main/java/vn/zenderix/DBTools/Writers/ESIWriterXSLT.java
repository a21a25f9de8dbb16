/*
 * Makes the XML of ESIWriterXML into a page by a server-side transform. The superclass writes into
 * an in-memory buffer instead of the target; at endDocument a Transformer from the shared compiled
 * Templates reads that buffer and writes to the target stream. A failed transform is logged and
 * replaced by a short escaped message on the target. close closes the superclass and then the
 * target unless the writer is a fragment.
 */
package vn.zenderix.DBTools.Writers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import vn.zenderix.DBTools.ESIException;

/**
 * The XML of ESIWriterXML, built in memory and transformed at endDocument by the descriptor's template
 * into the output stream (normally HTML).
 */
public class ESIWriterXSLT extends ESIWriterXML {
	private final OutputStream target;
	private final ByteArrayOutputStream xml;
	private final Templates templates;
	private final String rowPartS;

	ESIWriterXSLT(ESIWriterXSLTDescriptor desc, OutputStream out, Templates templates) throws ESIException {
		// The buffer starts at 8192 bytes and grows as needed.
		this(desc, out, templates, new ByteArrayOutputStream(8192));
	}

	/**
	 * The private constructor lets one buffer be both the superclass's output and the field read
	 * back at endDocument.
	 */
	private ESIWriterXSLT(ESIWriterXSLTDescriptor desc, OutputStream out, Templates templates, ByteArrayOutputStream xml) throws ESIException {
		super(desc, xml);
		this.target = out;
		this.xml = xml;
		this.templates = templates;
		this.rowPartS = desc.rowPartS;
	}

	@Override
	public void endDocument() {
		// The flags are read before super.endDocument runs, so the transform happens only for a
		// document begun and not yet ended at this call.
		boolean transform = begun && !ended;
		super.endDocument();
		if (!transform) return;
		try {
			// A Transformer is made per document: the compiled Templates are shared, a Transformer
			// is not.
			Transformer t = templates.newTransformer();
			if (rowPartS != null) t.setParameter("rowPartS", rowPartS);
			t.setOutputProperty(OutputKeys.ENCODING, desc.getEncoding().name());
			t.transform(new StreamSource(new ByteArrayInputStream(xml.toByteArray())), new StreamResult(target));
			target.flush();
		} catch (TransformerException | IOException | RuntimeException e) {
			LOG.log(Level.WARNING, "XSLT transform failed", e);
			try {
				// '&' and '<' are escaped so the message cannot add markup; a null message prints
				// as "null".
				String msg = String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;");
				target.write(("<pre>XSLT transform error: " + msg + "</pre>").getBytes(desc.getEncoding()));
				target.flush();
			} catch (IOException x) {
				LOG.log(Level.FINE, "cannot write the transform error", x);
			}
		}
		// Emptied so a later document starts from an empty buffer.
		xml.reset();
	}

	@Override
	public void close() throws ESIException {
		// Read before super.close, so the target is closed only by the call that closes the
		// writer.
		boolean open = !closed;
		super.close();
		if (open && !fragment) {
			try {
				target.close();
			} catch (IOException e) {
				throw new ESIException("close of writer failed", e);
			}
		}
	}
}
