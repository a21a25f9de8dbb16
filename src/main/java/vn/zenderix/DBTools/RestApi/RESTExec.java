package vn.zenderix.DBTools.RestApi;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;

/**
 * Runs one REST request. RESTServlet calls readInput, then doAuthorization, then execute, with one
 * connection. The state data holds the request's input and authorization variables, and binds the
 * statement by name.
 */
public abstract class RESTExec {
	private final RESTInstance instance;
	private final RESTEntity entity;
	private final ESIVSet stateData = new ESIVSet();

	protected RESTExec(RESTInstance instance, RESTEntity entity) {
		this.instance = instance;
		this.entity = entity;
	}

	public ESIVSet getStateData() {
		return stateData;
	}

	public RESTEntity getEntity() {
		return entity;
	}

	public RESTInstance getInstance() {
		return instance;
	}

	/** Puts the request's input into the state data; id is the path segment after the entity, or null. */
	public abstract void readInput(HttpServletRequest request, String id) throws ESIException;

	/** True allows the request, false answers 403. userRoles is never null. */
	public abstract boolean doAuthorization(Connection jdbcConn, String authScheme, String username, String... userRoles) throws RESTException;

	/** Runs the action and writes the answer. The servlet commits an update when this returns. */
	public abstract void execute(Connection jdbcConn, HttpServletRequest request, HttpServletResponse response, boolean trace)
			throws ESIException, SQLException, IOException;
}
