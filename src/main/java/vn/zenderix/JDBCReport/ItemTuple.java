/*
 * Pairs a display label with its value for one static form item.
 */
package vn.zenderix.JDBCReport;

import vn.zenderix.DBTools.ESIValue;

class ItemTuple {
	final String label;
	final ESIValue value;
	ItemTuple(String label, ESIValue value) {
		this.label = label;
		this.value = value;
	}
}
