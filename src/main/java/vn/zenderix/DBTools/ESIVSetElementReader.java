package vn.zenderix.DBTools;

import java.sql.Connection;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Static variables: <code>&lt;var name="title" type="string" [format]&gt;Sales&lt;/var&gt;</code>, the
 * text parsed by type and format once, when built.
 */
public class ESIVSetElementReader extends ESIVSetReader {
	private final ESIVSet values = new ESIVSet();

	ESIVSetElementReader(List<Element> vars) throws ESIException {
		for (Element e : vars)
			values.putValue(varName(e), new ESIValueParseXML(e).getValue());
	}

	@Override
	public String[] getNames() {
		return values.getNames();
	}

	/** A copy of the values (no connection needed). */
	@Override
	public ESIVSet getValueSet(Connection jdbc, ESIVSet params) {
		ESIVSet r = new ESIVSet(values.size());
		r.putAll(values);
		return r;
	}
}
