package vn.zenderix.DBTools.RestApi;

import vn.zenderix.DBTools.ESIException;

/**
 * What an entity does for one HTTP method; it makes one RESTExec per request.
 */
public abstract class RESTAction {
	/** True when the action changes data: it needs an update role and runs in a transaction. */
	public abstract boolean isUpdate();

	/** Roles of which the user needs one to run the action; null or empty means any user. */
	public abstract String[] getRoles();

	/** The executor of one request. */
	public abstract RESTExec newRESTExec(RESTInstance instance, RESTEntity entity, RESTWriterHelper helper) throws ESIException;
}
