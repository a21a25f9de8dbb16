package vn.zenderix.DBTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Growable list of values of one element type; toValue() turns it into an array ESIValue.
 */
public class ESIValueArray {
	private final String elementType;
	private final List<ESIValue> items = new ArrayList<>();

	public ESIValueArray(String elementType) {
		this.elementType = ESIBaseType.baseType(ESIBaseType.normalize(elementType));
	}

	/** Adds the text parsed by the element type's default format (null text adds a NULL item). */
	public void addArrayValue(String v) throws ESIException {
		ESIBaseType.check(elementType, null);
		items.add(ESIValue.scalar(elementType, ESIBaseType.parse(elementType, null, v)));
	}

	/** Adds a value; a value of another type is converted through its plain text. */
	public void addArrayValue(ESIValue v) throws ESIException {
		if (v != null && v.isArray()) throw new ESIException("cannot add an array value to an array of " + elementType);
		if (v == null || v.isNull()) items.add(ESIValue.scalar(elementType, null));
		else if (v.getType().equals(elementType)) items.add(v);
		else addArrayValue(v.toString());
	}

	public int size() {
		return items.size();
	}

	/** Item i, 0-based. */
	public ESIValue getItem(int i) {
		return items.get(i);
	}

	public ESIValue[] toArray() {
		return items.toArray(new ESIValue[0]);
	}

	/** An ESIValue of type elementType[] holding the current items. */
	public ESIValue toValue() {
		return ESIValue.array(elementType, toArray());
	}
}
