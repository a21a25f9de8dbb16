package vn.zenderix.DBTools.RestApi;

import java.util.Set;

import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

/**
 * Finds the writer descriptor of a request among the <writer name=".."> elements of the REST
 * instance ("rest-data-writer" is JSON unless the configuration names another writer so).
 */
public class RESTWriterHelper {
	private final RESTInstance instance;

	public RESTWriterHelper(RESTInstance instance) {
		this.instance = instance;
	}

	/**
	 * The descriptor of the first name that has one, null when none has. The choice depends on no
	 * request header, so varyHeader is left as it is.
	 */
	public ESIWriterDescriptor findWriterDescriptor(Set<String> varyHeader, String... names) {
		for (String n : names) {
			ESIWriterDescriptor desc = n == null ? null : instance.getWriterDescriptor(n);
			if (desc != null) return desc;
		}
		return null;
	}
}
