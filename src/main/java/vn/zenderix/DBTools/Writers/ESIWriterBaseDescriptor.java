/*
 * Holds the layout settings that every writer of the package reads through its desc field: element
 * names, flags, and UTF-8 as the fixed encoding. Config keys set these fields, and null or empty
 * text falls back to each field's default.
 */
package vn.zenderix.DBTools.Writers;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import vn.zenderix.DBTools.ESIException;

/**
 * Config keys shared by the descriptors of this package (document layout), UTF-8 encoding.
 */
abstract class ESIWriterBaseDescriptor implements ESIWriterDescriptor {
	/**
	 * Null names have no element of their own; see beginResultSet and start in the writer base.
	 */
	String rootName = "root", resultName, infoName = "dataInfo", dataName = "data", rowName = "row", colName;
	String objectName, objectValueTag, arrayContainer, arrayValueTag = "item";
	boolean singleRootResult = true, metaInfo, rowAsArray, pretty, rootAsArray;

	@Override
	public Charset getEncoding() {
		// Fixed; no config key changes it.
		return StandardCharsets.UTF_8;
	}

	public void setWriteMetaInfo(boolean b) {
		metaInfo = b;
	}

	@Override
	public void setConfigParam(String name, Object value) throws ESIException {
		// A null key is ignored like an unknown one.
		if (name == null) return;
		switch (name) {
		// An empty or null value restores the default, here "root".
		case "rootName": rootName = text(value, "root"); break;
		case "resultName": resultName = text(value, null); break;
		case "infoName": infoName = text(value, "dataInfo"); break;
		case "dataName": dataName = text(value, "data"); break;
		case "rowName": rowName = text(value, "row"); break;
		case "colName": colName = text(value, null); break;
		case "objectName": objectName = text(value, null); break;
		case "objectValueTag": objectValueTag = text(value, null); break;
		case "arrayContainer": arrayContainer = text(value, null); break;
		case "arrayValueTag": arrayValueTag = text(value, "item"); break;
		case "singleRootResult": singleRootResult = bool(value); break;
		// The key is written "metainfo" in lower case; the match is case-sensitive.
		case "metainfo": metaInfo = bool(value); break;
		case "rowAsArray": rowAsArray = bool(value); break;
		case "pretty": pretty = bool(value); break;
		case "rootAsArray": rootAsArray = bool(value); break;
		default: break;
		}
	}

	/** The value's text, def for null or empty. */
	static String text(Object v, String def) {
		return v == null || v.toString().isEmpty() ? def : v.toString();
	}

	static boolean bool(Object v) {
		// Only text equal to "true", ignoring case and surrounding spaces, gives true; null gives
		// false.
		return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString().trim());
	}
}
