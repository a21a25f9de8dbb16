package vn.zenderix.DBTools;

import org.w3c.dom.Element;

/**
 * The value carried by an element (such as &lt;param name=".." type=".."&gt;): its value attribute,
 * else its text content (an element without content gives NULL), parsed by type and format.
 */
public class ESIValueParseXML extends ESIValueParse {
	private final ESIValue value;

	public ESIValueParseXML(Element paramElm) throws ESIException {
		super(paramElm);
		String text = paramElm.hasAttribute("value") ? paramElm.getAttribute("value")
				: paramElm.hasChildNodes() ? paramElm.getTextContent() : null;
		try {
			value = parseValue(text);
		} catch (ESIException e) {
			throw new ESIException(attr(paramElm, "name"), e);
		}
	}

	public ESIValue getValue() {
		return value;
	}
}
