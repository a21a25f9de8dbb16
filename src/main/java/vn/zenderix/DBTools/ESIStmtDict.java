/*
 * Keeps SQL statements by id in a concurrent map, filled from XML dictionary files.
 * loadSQLStmtDict first resolves the configured statement class's (Element) constructor, then
 * parses the file and builds one statement per <stmt> child into a local list. Only after every
 * statement of the file is built are they put into the shared map, so a failure part way leaves
 * the map unchanged. hasSQLStmt and getSQLStmt can read the map while another file loads.
 */
package vn.zenderix.DBTools;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The SQL statement dictionary: statements by id, loaded from &lt;sqlStmtDict&gt;&lt;stmt ...&gt; files
 * (see ESIStmt). Files accumulate; a repeated id replaces the earlier statement. Each statement is
 * an instance of the configured ESIStmt class (a public constructor taking the &lt;stmt&gt; Element).
 */
public class ESIStmtDict {
	private static final Logger logger = Logger.getLogger(ESIStmtDict.class.getName());

	private final String stmtClassName;
	private final Map<String, ESIStmt> stmts = new ConcurrentHashMap<>();

	public ESIStmtDict() {
		this(null);
	}

	public ESIStmtDict(String stmtClassName) {
		// A null or blank name falls back to ESIStmt itself, and " my.Stmt " is stored trimmed as
		// "my.Stmt".
		this.stmtClassName = stmtClassName == null || stmtClassName.trim().isEmpty() ? ESIStmt.class.getName() : stmtClassName.trim();
	}

	public String getStmtClassName() {
		return stmtClassName;
	}

	/** Adds the statements of the file; a file with any error adds none. */
	public void loadSQLStmtDict(File xmlFile) throws ParserConfigurationException, ESIException {
		// Resolving the class before parsing makes a bad class name fail before the file is read.
		Constructor<? extends ESIStmt> ctor = stmtConstructor();
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setExpandEntityReferences(false);
		f.setXIncludeAware(false);
		Element root;
		try {
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new DefaultHandler()); // errors are thrown, not printed
			root = b.parse(xmlFile).getDocumentElement();
		} catch (SAXException | IOException e) {
			throw new ESIException(String.valueOf(xmlFile), e);
		}
		if (!root.getNodeName().equals("sqlStmtDict"))
			throw new ESIException(String.valueOf(xmlFile), "root element must be <sqlStmtDict>, not <" + root.getNodeName() + ">");
		List<ESIStmt> loaded = new ArrayList<>();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			if (!n.getNodeName().equals("stmt")) {
				logger.warning(xmlFile + ": element <" + n.getNodeName() + "> ignored");
				continue;
			}
			try {
				// newInstance wraps any exception thrown by the constructor in
				// InvocationTargetException.
				loaded.add(ctor.newInstance(n));
			} catch (InvocationTargetException e) {
				// Unwrapping the cause keeps the statement's own message, for example a param
				// declared twice, in the text as "file: stmt ID: message".
				throw new ESIException(xmlFile + ": stmt " + ((Element) n).getAttribute("id"), e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new ESIException(xmlFile + ": stmt " + ((Element) n).getAttribute("id"), e);
			}
		}
		// The list is in document order, so when one file repeats an id, its later statement wins.
		for (ESIStmt s : loaded)
			if (stmts.put(s.getStmtID(), s) != null)
				logger.warning(xmlFile + ": stmt id '" + s.getStmtID() + "' is defined again, the new one replaces the earlier");
		logger.config(xmlFile + ": " + loaded.size() + " statements loaded");
	}

	public boolean hasSQLStmt(String id) {
		// The null check comes first because ConcurrentHashMap throws NullPointerException for a
		// null key.
		return id != null && stmts.containsKey(id);
	}

	/** The statement of the id, null when unknown. */
	public ESIStmt getSQLStmt(String id) {
		return id == null ? null : stmts.get(id);
	}

	private Constructor<? extends ESIStmt> stmtConstructor() throws ESIException {
		try {
			// The context class loader can see the application's classes; this library's loader is
			// used when the thread has none.
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Class<?> c = Class.forName(stmtClassName, true, cl != null ? cl : ESIStmtDict.class.getClassLoader());
			if (!ESIStmt.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers()))
				throw new ESIException(stmtClassName, "not a concrete subclass of " + ESIStmt.class.getName());
			return c.asSubclass(ESIStmt.class).getConstructor(Element.class);
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			// getConstructor finds only public constructors, so a non-public (Element) constructor
			// also ends here.
			throw new ESIException(stmtClassName, "SQLStmtClassName needs a public constructor (Element)", e);
		}
	}
}
