package vn.zenderix.DBTools;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordered set of named values (insertion order; putting an existing name replaces its value).
 */
public class ESIVSet {
	private final Map<String, ESIValue> values;

	public ESIVSet() {
		values = new LinkedHashMap<>();
	}

	public ESIVSet(int initialCapacity) {
		values = new LinkedHashMap<>(Math.max(initialCapacity, 1));
	}

	/** Stores a string value; null stores a NULL string. */
	public void putValue(String name, String value) {
		values.put(name, ESIValue.scalar(ESIBaseType.STRING, value));
	}

	/** Stores a value; null stores a NULL string. */
	public void putValue(String name, ESIValue value) {
		values.put(name, value != null ? value : ESIValue.scalar(ESIBaseType.STRING, null));
	}

	/** Stores the array's items as one array value. */
	public void putValue(String name, ESIValueArray value) {
		putValue(name, value != null ? value.toValue() : null);
	}

	public void put(String name, ESIValue value) {
		putValue(name, value);
	}

	/** Copies every value of the other set, replacing values of the same name. */
	public void putAll(ESIVSet other) {
		if (other != null) values.putAll(other.values);
	}

	/** The value of the name, null when absent. */
	public ESIValue get(String name) {
		return values.get(name);
	}

	/** The value at a 1-based position (JDBC style), null when out of range. */
	public ESIValue get(int index) {
		if (index < 1 || index > values.size()) return null;
		Iterator<ESIValue> it = values.values().iterator();
		for (int i = 1; i < index; i++) it.next();
		return it.next();
	}

	public boolean contains(String name) {
		return values.containsKey(name);
	}

	public int size() {
		return values.size();
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	/** The names in insertion order, never null. */
	public String[] getNames() {
		return values.keySet().toArray(new String[0]);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
