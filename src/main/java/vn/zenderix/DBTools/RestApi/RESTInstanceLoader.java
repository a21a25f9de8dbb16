package vn.zenderix.DBTools.RestApi;

import java.io.File;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.RestApi.Stmt.RESTStmtActionBuilder;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;
import vn.zenderix.DBTools.Writers.ESIWriterFactory;
import vn.zenderix.DBTools.Writers.ESIWriterJSONDescriptor;

/**
 * Builds a RESTInstance from a <RESTStmt> element (format in the README):
 * <pre>
 * &lt;RESTStmt&gt;
 *   &lt;writer name="orders" type="CSV"/&gt;
 *   &lt;entity name="orders"&gt;
 *     &lt;action method="GET" stmtID="orderList" multiRow="yes" resultName="orders"/&gt;
 *     &lt;action method="POST" stmtID="orderAdd"/&gt;
 *     &lt;entity name="lines"&gt;...&lt;/entity&gt;
 *   &lt;/entity&gt;
 * &lt;/RESTStmt&gt;
 * </pre>
 * Each <action> is parsed by the builder of newActionBuilder, which a subclass may override.
 */
public class RESTInstanceLoader {
	private static final Logger logger = Logger.getLogger(RESTInstanceLoader.class.getName());
	private ESIStmtDict dict;
	private ESIStmt authorizationStmt;
	private String[] roles = new String[0];
	private String[] updateRoles = new String[0];
	private boolean resolveServletPath = false;

	public RESTInstanceLoader() {
	}

	/** The dictionary the actions' stmtID name statements of. */
	public void setDict(ESIStmtDict dict) {
		this.dict = dict;
	}

	/** The statement of the default authorization (see DefaultExec.doAuthorization). */
	public void setAuthorizationStmt(ESIStmt stmt) {
		this.authorizationStmt = stmt;
	}

	/** Every role a user may have; the servlet passes the ones isUserInRole accepts. */
	public void setRoles(String... roles) {
		this.roles = roles == null ? new String[0] : roles.clone();
	}

	/** The roles allowed to run update actions. */
	public void setUpdateRoles(String... roles) {
		this.updateRoles = roles == null ? new String[0] : roles.clone();
	}

	/** True: entity paths start after the context path; false: after the servlet path. */
	public void setResolveServletPath(boolean resolveServletPath) {
		this.resolveServletPath = resolveServletPath;
	}

	/** The builder of one <action> element. Override it to build actions of a subclass. */
	protected RESTStmtActionBuilder newActionBuilder(Element actionElm) throws ESIException {
		return new RESTStmtActionBuilder(actionElm);
	}

	/**
	 * Reads the <writer> and <entity> children of the element. basePath resolves the writers'
	 * relative files. ParserConfigurationException is part of the contract and not thrown today.
	 */
	public RESTInstance load(Element restStmtElm, File basePath) throws ESIException, ParserConfigurationException {
		RESTInstance instance = new RESTInstance(dict, authorizationStmt, roles, updateRoles, resolveServletPath);
		for (Node n = restStmtElm.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			Element elm = (Element) n;
			switch (elm.getNodeName()) {
				case "entity":
					loadEntity(instance, null, elm);
					break;
				case "writer":
					if (elm.getAttribute("name").isEmpty()) throw new ESIException("RESTStmt", "<writer> needs a name");
					instance.writers.put(elm.getAttribute("name"), ESIWriterFactory.buildWriterDescriptor(basePath, elm));
					break;
				default:
					throw new ESIException("RESTStmt", "unknown element <" + elm.getNodeName() + ">");
			}
		}
		if (!instance.writers.containsKey(RESTInstance.DEFAULT_WRITER))
			instance.writers.put(RESTInstance.DEFAULT_WRITER, newJSONDescriptor());
		logger.config("REST entities: " + instance.entities.values());
		return instance;
	}

	private void loadEntity(RESTInstance instance, RESTEntity parent, Element elm) throws ESIException {
		String name = elm.getAttribute("name");
		if (name.isEmpty() || name.contains("/")) throw new ESIException("RESTStmt", "bad entity name '" + name + "'");
		RESTEntity entity = new RESTEntity(instance, parent, name);
		if (instance.entities.putIfAbsent(entity.getEntityDN(), entity) != null)
			throw new ESIException(entity.getEntityDN(), "entity defined twice");
		for (Node n = elm.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			Element child = (Element) n;
			if (child.getNodeName().equals("entity")) {
				loadEntity(instance, entity, child);
			} else if (child.getNodeName().equals("action")) {
				RESTStmtActionBuilder builder = newActionBuilder(child);
				RESTAction action;
				try {
					action = builder.build(entity);
				} catch (IllegalArgumentException e) {
					throw new ESIException(entity.getEntityDN(), e.getMessage());
				}
				String method = builder.getMethod() != null ? builder.getMethod() : action.isUpdate() ? "POST" : "GET";
				if (entity.actions.putIfAbsent(method, action) != null)
					throw new ESIException(entity.getEntityDN(), "two actions for " + method);
			} else {
				throw new ESIException(entity.getEntityDN(), "unknown element <" + child.getNodeName() + ">");
			}
		}
	}

	/** The default JSON writer: rows as objects, no column information. */
	private static ESIWriterDescriptor newJSONDescriptor() throws ESIException {
		ESIWriterJSONDescriptor desc = new ESIWriterJSONDescriptor();
		desc.setWriteMetaInfo(false);
		return desc;
	}
}
