/*
 * Writes a tag with a fixed array of children, spreading the children's output over its own three
 * phases by each child's WriteFlow. PREWRITE children are written whole right after the opening
 * tag. A following SPLIT child gets its opening there, INSIDE and SPLIT children write their
 * content in insideWrite, and SPLIT closings and whole POSTWRITE children come before the closing
 * tag. Children are therefore expected in that order.
 */
package vn.zenderix.JDBCReport.HtmlWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import vn.zenderix.JDBCReport.ReportException;

/**
 * Similar to {@link vn.zenderix.JDBCReport.HtmlWriter.Element Element}, but support inside list of childs initialized inside constructor.
 */
public class Container extends Element {
	/**
	 * May be null; every phase checks before looping.
	 */
	final Base[] childs;

	public Container(WriteFlow flow, String tag, String clazz, Base ... childs) {
		super(flow, tag, clazz);
		this.childs = childs;
	}
	
	/* (non-Javadoc)
	 * @see vn.zenderix.JDBCReport.HtmlWriter.Base#preWrite(java.io.PrintWriter, vn.zenderix.JDBCReport.HtmlWriter.DocResultTree)
	*/
	@Override
	void preWrite(PrintWriter writer, DocResultTree doc) throws ReportException, SQLException, IOException {
		super.preWrite(writer, doc);
		if (childs == null) return;
		// Stops at the first child that is not PREWRITE, so only a SPLIT child directly after the
		// leading PREWRITE children gets its opening part written.
		for (Base c : childs) {
			if (c.flow.equals(WriteFlow.PREWRITE)) {
				c.preWrite(writer, doc);
				c.insideWrite(writer, doc);
				c.postWrite(writer, doc);
			} else if (c.flow.equals(WriteFlow.SPLIT)) {
				c.preWrite(writer, doc);
				break;
			} else {
				break;
			}
		}
	}
	
	@Override
	void insideWrite(PrintWriter writer, DocResultTree doc) throws ReportException, SQLException, IOException {
		if (childs == null) return;
		for (Base c : childs) {
			// Children are visited until the first POSTWRITE one; PREWRITE children are skipped
			// here because they were written whole in preWrite.
			if (c.flow.equals(WriteFlow.SPLIT) || c.flow.equals(WriteFlow.INSIDE)) {
				c.insideWrite(writer, doc);
			} else if (c.flow.equals(WriteFlow.POSTWRITE)) {
				break;
			}
		}
	}
	
	@Override
	void postWrite(PrintWriter writer, DocResultTree doc) throws ReportException, SQLException, IOException {
		if (childs != null) {
		// Unlike the other phases, this loop visits every child, closing each SPLIT child and
		// writing each POSTWRITE child completely.
		for (Base c : childs) {
			if (c.flow.equals(WriteFlow.SPLIT)) {
				c.postWrite(writer, doc);
			} else if (c.flow.equals(WriteFlow.POSTWRITE)) {
				c.preWrite(writer, doc);
				c.insideWrite(writer, doc);
				c.postWrite(writer, doc);
			}
		}}
		// The container's own closing tag goes last, after all child output.
		super.postWrite(writer, doc);
	}
}
