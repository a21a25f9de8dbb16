/*
 * Chart key column: reads its definition from an XML element through the parent constructor and,
 * when wrapped, writes it inside a value set named by the given key string, or "key" when none was
 * given.
 */
package vn.zenderix.JDBCReport.Charts;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.JDBCReport.ResultColumn;

public class ChartKeyColumn  extends ResultColumn {
	
	protected final String keyElement; 

	public ChartKeyColumn(Element e) throws ESIException {
		super(e);
		keyElement = null;
	}
	
	public ChartKeyColumn(Element e, String keystr) throws ESIException {
		super(e);
		keyElement = keystr;
	}

	@Override
	public void writeColumnInfo(ESIWriter writer, boolean wrapper)
			throws ESIException {
		if (wrapper) {
			if (keyElement != null)
				writer.beginValueSet(keyElement);
			else
				writer.beginValueSet("key");
		}
		super.writeColumnInfo(writer, false);
		if (wrapper) writer.endValueSet();
	}

}
