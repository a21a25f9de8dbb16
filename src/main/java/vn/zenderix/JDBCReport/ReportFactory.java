/*
 * Turns a reportDirectory XML configuration into the settings, statement dictionary and report
 * builders needed to create ReportDirectory instances. The calls run in a fixed order. load reads
 * the root element, merges built-in and configured publish entries, and sorts the role list.
 * loadSQL creates the statement dictionary and fills it from the collected SQL files. loadReports
 * parses report files into builders that share that dictionary. resolveTemplates creates the
 * writer descriptors and hands the XSLT resolver to every builder. newInstance runs the init
 * statements, resolves the security statements and builds a fresh ReportDirectory from all of this
 * shared state.
 */
package vn.zenderix.JDBCReport;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.ESIStmtParam;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.RestApi.RESTInstance;
import vn.zenderix.DBTools.RestApi.RESTInstanceLoader;
import vn.zenderix.DBTools.RestApi.Stmt.RESTStmtActionBuilder;
import vn.zenderix.DBTools.Writers.ESITemplateResolver;
import vn.zenderix.DBTools.Writers.ESIWriterXMLDescriptor;
import vn.zenderix.DBTools.Writers.ESIWriterXSLTDescriptor;
import vn.zenderix.DBTools.Writers.XMLStylesheetResolver;
import vn.zenderix.JDBCReport.Navigation.BaseNavItem;
import vn.zenderix.JDBCReport.Navigation.ReportNav;
import vn.zenderix.JDBCReport.RESTStmt.ReportRESTStmtActionBuilder;
import vn.zenderix.JDBCReport.Servlets.xslt.InternalReportXSLTResolver;

public class ReportFactory {
	/**
	 * Bundled static files served from /META-INF/WebContent, each with its MIME type and charset.
	 * load merges them before any configured publish element, so when aliases clash in publishMap
	 * the built-in entry is the one kept.
	 */
	static final ReportPublish[] INTERNAL_RESOURCES;

	private final Logger logger;
	private final File basePath;
	private final DocumentBuilder dBuilder;

	/**
	 * basePath resolves every relative path found in the configuration: XSLT directories, the
	 * dashboard file, publish directories, load entries and report files. dBuilder parses the
	 * report files in loadReports.
	 */
	public ReportFactory(File basePath, DocumentBuilder dBuilder, Logger logger) {
		this.basePath = basePath;
		this.logger = logger;
		this.dBuilder = dBuilder;
	}

	public ReportFactory(File basePath, DocumentBuilder dBuilder) {
		// Uses the logger named after ReportDirectory, not after this class.
		this(basePath, dBuilder, Logger.getLogger(ReportDirectory.class.getName()));
	}

	static {
		// A separate static logger is needed because no instance exists while the class
		// initializes.
		Logger logger = Logger.getLogger(ReportFactory.class.getName());
		List<ReportPublish> resources = new ArrayList<ReportPublish>();
		String resourcePath = "/META-INF/WebContent";
		// One try covers every entry, so the first constructor that throws skips all later
		// entries. Those added before it remain, and class initialization still completes with the
		// shorter list.
		try {
			resources.add(new ReportPublish("/static/css/bootstrap.min.css", resourcePath, "text/css", StandardCharsets.US_ASCII));
			resources.add(new ReportPublish("/static/css/bootstrap.min.css.map", resourcePath, "application/json", StandardCharsets.US_ASCII));
			resources.add(new ReportPublish("/static/css/Chart.min.css", resourcePath, "text/css", StandardCharsets.US_ASCII));
			resources.add(new ReportPublish("/static/js/bootstrap.min.js", resourcePath, "text/javascript", StandardCharsets.US_ASCII));
			resources.add(new ReportPublish("/static/js/jquery-3.5.1.min.js", resourcePath, "text/javascript", StandardCharsets.US_ASCII));
			resources.add(new ReportPublish("/static/js/jquery-ajaxQueue.js", resourcePath, "text/javascript", StandardCharsets.US_ASCII));
			resources.add(new ReportPublish("/static/js/Chart.bundle.min.js", resourcePath, "text/javascript", StandardCharsets.US_ASCII));
			resources.add(new ReportPublish("/static/esi-report.css", resourcePath, "text/css", StandardCharsets.UTF_8));
			resources.add(new ReportPublish("/static/esi-report.js", resourcePath, "text/javascript", StandardCharsets.UTF_8));
			resources.add(new ReportPublish("/static/esi-events.js", resourcePath, "text/javascript", StandardCharsets.UTF_8));
			resources.add(new ReportPublish("/static/esi-result.js", resourcePath, "text/javascript", StandardCharsets.UTF_8));
			resources.add(new ReportPublish("/static/fonts/glyphicons-halflings-regular.eot", resourcePath, "application/vnd.ms-fontobject", StandardCharsets.ISO_8859_1));
			resources.add(new ReportPublish("/static/fonts/glyphicons-halflings-regular.svg", resourcePath, "image/svg+xml", StandardCharsets.ISO_8859_1));
			resources.add(new ReportPublish("/static/fonts/glyphicons-halflings-regular.ttf", resourcePath, "font/ttf", StandardCharsets.ISO_8859_1));
			resources.add(new ReportPublish("/static/fonts/glyphicons-halflings-regular.woff", resourcePath, "font/woff", StandardCharsets.ISO_8859_1));
			resources.add(new ReportPublish("/static/fonts/glyphicons-halflings-regular.woff2", resourcePath, "font/woff2", StandardCharsets.ISO_8859_1));
		} catch (ReportException | IOException e) {
			logger.severe("Loading resource error: " + e.toString());
		}
		// The array holds only the entries added successfully, so it can be shorter than the list
		// above, or empty.
		INTERNAL_RESOURCES = resources.toArray(new ReportPublish[resources.size()]);
	}

	/**
	 * Set only as the last step of load, after every other field is filled. newInstance refuses to
	 * run until then, and volatile makes the write visible to other threads.
	 */
	volatile boolean loaded = false;	// Is main config is loaded

	String instanceName;
	/**
	 * Changed only by an xslTransformPath element whose default attribute is true; the last such
	 * element wins.
	 */
	TemplateEngineEnum transformOn = TemplateEngineEnum.XSLT_SERVER; 	// Transform on server or client

	InternalReportXSLTResolver xsltResolver;
	XMLStylesheetResolver xmlResolver;
	/**
	 * Directories from preAddXSLTPath and from server-side xslTransformPath elements. They are
	 * copied into the resolver at the end of load, so paths added after load are not seen.
	 */
	List<File> templatePaths = new LinkedList<>();		// Paths for server transform

	String indexFile = null;
	private ESIWriterXMLDescriptor indexWriterDesc;
	private ESIWriterXMLDescriptor reportWriterDesc;
	private ESIWriterXMLDescriptor htmlResultWriterDesc;

	URL baseURL = null;									// baseURL for client XSL transform
	String xslPublish = null;							// publish name XSL transform

	/**
	 * Stays 0 unless a pageLimit or resultLimit element sets it. It is passed both to the HTML
	 * result descriptor and to the ReportDirectory.
	 */
	int pageLimit = 0;

	private String dashboardID;							// Dashboard report name
	/**
	 * Resolved against basePath. If it names an existing file, load also queues it as a report
	 * file, and loadReports names the dashboard after the report read from that same File object.
	 */
	protected File dashboardFile = null;				// Dashboard define file
	
	protected List<File> reportFileList = new LinkedList<>();
	protected List<ReportBuilder> reportBuilderList = new ArrayList<>();

	protected boolean longExecution = false;

	/**
	 * Publish entries whose isMapCapable is false are kept here in order. Entries whose
	 * isMapCapable is true go into publishMap keyed by alias, and the first entry for an alias
	 * wins.
	 */
	List<ReportPublish> publishList = new LinkedList<>();
	Map<String, ReportPublish> publishMap = new HashMap<>();
	/**
	 * Set by the protect attribute of a publish element; the last publish element carrying that
	 * attribute decides the value for all entries.
	 */
	boolean publishProtect;
	List<ReportGroup> groupList = new LinkedList<>();					// List of group
	List<ContentText> contentList = new LinkedList<>();
	List<ReportNav> navList = new LinkedList<>();						// List of navigations
	public boolean navPathBreadcrumb = true;

	/**
	 * Stays EXTERNAL_AUTH_ALL when the configuration has no security element.
	 */
	ReportDirectory.REPORT_AUTH_MODE securityMode = ReportDirectory.REPORT_AUTH_MODE.EXTERNAL_AUTH_ALL;
	/**
	 * Sorted at the end of load so that binarySearch in load and loadReports can check group and
	 * report roles against it.
	 */
	List<String> roleList = new LinkedList<>();
	Set<String> roleSuper = new HashSet<>();
	private String checkStmtID = null;
	private String authStmtID = null;
	/**
	 * True when no role was declared by the time the security element was read, including roles
	 * added through preAddRole.
	 */
	private boolean anyRole = false;
	ESIStmt internalAuthStmt = null;
	ESIStmt internalCheckStmt = null;
	private String logoutLink = null;

	/**
	 * An index element sets this to true only when auto-numbering is exactly "true", so an index
	 * element without that attribute turns numbering off.
	 */
	private boolean indexAutoNumbering = true;				// Default
	Element restEntityElement = null;

	ESIStmtDict stmtDict = null;
	/**
	 * One builder per init element of report-init. They are built against stmtDict and executed in
	 * newInstance.
	 */
	List<ReportSQLStmtInit.ReportSQLStmtInitBuilder> stmtInitList = new ArrayList<>();
	protected List<File> sqlFileList = new LinkedList<>();
	/**
	 * Statement class name from the last loadSQLStmtDict element that has SQLStmtClassName;
	 * loadSQL passes it to the ESIStmtDict constructor.
	 */
	String className = null;

	/**
	 * Duplicates are not filtered. Roles must be added before load, because load sorts the list
	 * and the later binarySearch checks need the sorted order.
	 */
	public void preAddRole(String role, boolean superuser) {
		roleList.add(role);
		if (superuser) {
			roleSuper.add(role);
		}
	}

	/**
	 * Only paths added before load reach the resolver, because load copies templatePaths into it.
	 */
	public void preAddXSLTPath(File path) {
		templatePaths.add(path);
	}

	/**
	 * Queued files are read by loadSQL, together with those from loadSQLStmtDict elements.
	 */
	public void preAddSQLFile(File file) {
		sqlFileList.add(file);
	}
	
	/**
	 * Rejects any root other than reportDirectory. It reads each child element by its tag name and
	 * ignores unknown tags. Most single-valued settings take the last occurrence, while groups,
	 * navigations, publish and content entries accumulate. Resolvers and role checks run after the
	 * loop, so they see the complete configuration.
	 */
	public void load(Element rootDoc) throws ReportException {
		if (!rootDoc.getNodeName().equals("reportDirectory"))
			throw new ReportException("Not a report definition!");
		logger.info("Starting to load internal resources...");
		// Built-in resources are merged first, using the same alias rule as configured publish
		// entries.
		for (ReportPublish p : INTERNAL_RESOURCES) {
			logger.fine("adding publish '" + p.getAlias() + "'");
			if (p.isMapCapable()) {
				if (publishMap.containsKey(p.getAlias())) {
					logger.warning("Publish '" + p.getAlias() + "' already added, ignore");
				} else {
					publishMap.put(p.getAlias(), p);
				}
			} else {
				publishList.add(p);
			}
		}
		logger.info("Starting to load report directory...");
		for (Node child = rootDoc.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				switch (child.getNodeName()) {
					case "systemName":
					case "instanceName":
						// systemName and instanceName set the same field, so whichever appears
						// last wins.
						this.instanceName = ConfigFormatByEnv.configFormat(child.getTextContent());
						break;
					case "breadcrumb":
						// Boolean.parseBoolean gives true only for "true" in any letter case; any
						// other text turns breadcrumbs off.
						this.navPathBreadcrumb = Boolean.parseBoolean(child.getTextContent());
						break;
					case "xslTransformPath":
						// The on attribute chooses between server and client. With on="server",
						// the text is a directory, resolved against basePath when relative, and it
						// must exist. With on="client", the text becomes xslPublish. With
						// default="true", the element also sets transformOn.
						if (!((Element)child).hasAttribute("on"))
							throw new ReportException("Must define attribute on=\"server\" or on=\"client\"");
						if (((Element)child).getAttribute("on").equalsIgnoreCase("server")) {
							if (((Element)child).hasAttribute("default") && Boolean.parseBoolean(((Element)child).getAttribute("default")))
								this.transformOn = TemplateEngineEnum.XSLT_SERVER;
							String p = ((Element)child).getTextContent();
							File path = new File(p);
							if (!path.isAbsolute()) {
								path = new File(basePath, p);
							}
							if (path.exists() && path.isDirectory()){
								// Several server-side elements add up. For example, two elements
								// naming existing directories put both of them into templatePaths,
								// in document order.
								templatePaths.add(path);
							} else {
								throw new ReportException("xslTransformPath of " + p + " is not valid directory");
							}
						} else if (((Element)child).hasAttribute("on") && ((Element)child).getAttribute("on").equalsIgnoreCase("client")) {
							if (((Element)child).hasAttribute("default") && Boolean.parseBoolean(((Element)child).getAttribute("default")))
								this.transformOn = TemplateEngineEnum.XSLT_CLIENT;
							this.xslPublish = child.getTextContent();
						} else {
							throw new ReportException("Unknown value of on, must be [server,client]");
						}
						break;
					case "xslForIndex":
						this.indexFile = child.getTextContent();
						break;
					case "baseURL":
						try {
							this.baseURL = new URL(ConfigFormatByEnv.configFormat(child.getTextContent()));
						} catch (MalformedURLException | DOMException e) {
							throw new ReportException(e);
						}
						break;
					case "report-init":
						// Only init children are read. Each builder loads its element now, and the
						// statement itself is built later in newInstance, once stmtDict exists.
						for (Node r = child.getFirstChild(); r != null; r = r.getNextSibling()) {
							if (r.getNodeType() == Node.ELEMENT_NODE && "init".equals(r.getNodeName())) {
									ReportSQLStmtInit.ReportSQLStmtInitBuilder builder = new ReportSQLStmtInit.ReportSQLStmtInitBuilder();
									builder.load((Element)r);
									stmtInitList.add(builder);
							}
						}
						break;
					case "security":
						if (!(((Element)child).hasAttribute("auth") || ((Element)child).hasAttribute("role")))
							throw new ReportException("security element must define 'auth' additionally 'role' attributes");
						boolean loadRoles = true;
						// The auth attribute picks the mode. "external" with no role or
						// role="external" gives EXTERNAL_AUTH_ALL. role="queryStmt" gives
						// EXTERNAL_AUTH_MIX using userRoleStmtID, and role="checkStmt" gives
						// EXTERNAL_AUTH_QUERY using checkStmtID. "disabled" gives NOT_AUTH. Any
						// other value, including a missing attribute, throws.
						switch (((Element)child).getAttribute("auth")) {
							case "external":
								if (((Element)child).hasAttribute("role") && !((Element)child).getAttribute("role").equals("external")) {
									securityMode = ReportDirectory.REPORT_AUTH_MODE.EXTERNAL_AUTH_ONLY;
									if (((Element)child).getAttribute("role").equals("queryStmt")) {
										if (!((Element)child).hasAttribute("userRoleStmtID"))
											throw new ReportException("security element of role=queryStmt must define 'userRoleStmtID' for querying role of user");
										checkStmtID = ((Element)child).getAttribute("userRoleStmtID");
										securityMode = ReportDirectory.REPORT_AUTH_MODE.EXTERNAL_AUTH_MIX;
										loadRoles = true;
									} else if (((Element)child).getAttribute("role").equals("checkStmt")) {
										if (!((Element)child).hasAttribute("checkStmtID"))
											throw new ReportException("security element of role=checkStmt must define 'checkStmtID' for checking role.");
										checkStmtID = ((Element)child).getAttribute("checkStmtID");
										securityMode = ReportDirectory.REPORT_AUTH_MODE.EXTERNAL_AUTH_QUERY;
									} else {
										throw new ReportException("role attribute must be \"external\" or \"queryStmt\" or \"checkStmt\".");
									}
								} else {									
									securityMode = ReportDirectory.REPORT_AUTH_MODE.EXTERNAL_AUTH_ALL;
									loadRoles = true;
								}
								this.logoutLink = ConfigFormatByEnv.configFormat(((Element)child).getAttribute("logoutLink"));
								break;
							// Internal auth always needs authStmtID. With no role the mode is
							// INTERNAL_AUTH_ONLY. role="internal" gives INTERNAL_AUTH_ALL using
							// userRoleStmtID, and role="checkStmt" gives INTERNAL_AUTH_QUERY using
							// checkStmtID.
							case "internal":
								if (!((Element)child).hasAttribute("authStmtID"))
									throw new ReportException("security element of auth=internal must define 'authStmtID' for authentication.");
								this.authStmtID = ((Element)child).getAttribute("authStmtID");
								if (!((Element)child).hasAttribute("role")) {
									this.securityMode = ReportDirectory.REPORT_AUTH_MODE.INTERNAL_AUTH_ONLY;
									loadRoles = true;
								} else if (((Element)child).getAttribute("role").equals("internal")) {
									if (!((Element)child).hasAttribute("userRoleStmtID"))
										throw new ReportException("security element of role=checkStmt must define 'userRoleStmtID' for get roles of the user.");
									this.checkStmtID = ((Element)child).getAttribute("userRoleStmtID");
									this.securityMode = ReportDirectory.REPORT_AUTH_MODE.INTERNAL_AUTH_ALL;
									loadRoles = true;
								} else if (((Element)child).getAttribute("role").equals("checkStmt")) {
									if (!((Element)child).hasAttribute("checkStmtID"))
										throw new ReportException("security element of role=checkStmt must define 'checkStmtID' for checking role.");
									this.checkStmtID = ((Element)child).getAttribute("checkStmtID");
									this.securityMode = ReportDirectory.REPORT_AUTH_MODE.INTERNAL_AUTH_QUERY;
								} else
									throw new ReportException("role attribute must be \"internal\" or \"checkStmt\".");
								break;
							case "disabled":
								securityMode = ReportDirectory.REPORT_AUTH_MODE.NOT_AUTH;
								break;
							default:
								throw new ReportException("Unknown auth=" + ((Element)child).getAttribute("auth") + ", security's auth attribute must be 'internal' or 'external'.");
						}

						if (loadRoles) {
							// Each role child adds its text, passed through
							// ConfigFormatByEnv.configFormat. A role is marked superuser only when
							// its super attribute is exactly "true".
							for (Node r = child.getFirstChild(); r != null; r = r.getNextSibling()) {
								if (r.getNodeType() == Node.ELEMENT_NODE && "role".equals(r.getNodeName())) {
									String s = ((Element)r).getAttribute("super");
									preAddRole(ConfigFormatByEnv.configFormat(r.getTextContent()), "true".equals(s));
								}
							}
						}

						// Counts roles from every source so far, so a security element with no
						// role children still leaves anyRole false when preAddRole supplied roles.
						this.anyRole = (this.roleList.size() == 0);
						break;
					case "group":
						groupList.add(new ReportGroup((Element)child));
						break;
					case "loadReport":
						// Collects report files from the load children; see getLoadElement for how
						// files and directories are expanded.
						reportFileList.addAll(getLoadElement((Element)child, logger));
						break;
					case "loadSQLStmtDict":
						if (((Element)child).hasAttribute("SQLStmtClassName"))
							className = ((Element)child).getAttribute("SQLStmtClassName");
						sqlFileList.addAll(getLoadElement((Element)child, logger));
						break;
					case "dashboard":
						// The report attribute names the dashboard report directly. Without it,
						// the load attribute is required.
						if (((Element)child).hasAttribute("report"))
							dashboardID = ((Element)child).getAttribute("report");
						else if (!((Element)child).hasAttribute("load"))
							throw new ReportException("'dashboard' element now must define 'load' attribute to load dashboard file or 'report' to specify a report.");
						String dbfn = ((Element)child).getAttribute("load");
						dashboardFile = new File(dbfn);
						if (!dashboardFile.isAbsolute())
							dashboardFile = new File(basePath, dbfn);
						if (dashboardFile.isFile() && dashboardFile.exists())
							reportFileList.add(dashboardFile);
						break;
					case "RESTStmt":
						// Only the last RESTStmt element is kept; loadRESTStmt reads it later.
						restEntityElement = (Element)child;
						break;
					case "index":
						indexAutoNumbering = "true".equals(((Element)child).getAttribute("auto-numbering"));
						break;
					case "navigation":
						ReportNav nav = new ReportNav((Element)child);
						navList.add(nav);
						break;
					case "publish":
						// path, resource and text children become publish entries, and every child
						// needs an alias. They are gathered in a local list first, so an error on
						// any child adds none of this element's entries.
						Element publishElm = (Element)child;
						logger.fine("Initiating custom publish...");
						List<ReportPublish> publist = new LinkedList<>();
						for (Node sub = child.getFirstChild(); sub != null; sub = sub.getNextSibling()) {
							if (sub.getNodeType() == Node.ELEMENT_NODE) {
								if (!((Element)sub).hasAttribute("alias"))
										throw new ReportException("Content element publish must contain 'alias' attribute");
								String alias = ((Element)sub).getAttribute("alias");
								String type = ((Element)sub).getAttribute("type");
								ReportPublish p = null;
								switch (sub.getNodeName()) {
									case "path":
										File dirpath = new File(sub.getTextContent());
										if (!dirpath.isAbsolute())
											dirpath = new File(basePath, sub.getTextContent());
										p = new ReportPublish(alias, dirpath);
										break;
									case "resource":
										// A resource entry must declare its MIME type, and
										// omitting the attribute counts as empty here.
										if (type.isEmpty())
											throw new ReportException("Resource content '" + alias + "' must define type = 'mimeType'");
										p = new ReportPublish(alias, sub.getTextContent(), type);
										break;
									case "text":
										// Without a type attribute (""), the text gets the default type.
										p = new ReportPublish(alias, sub.getTextContent(), type.isEmpty() ? null : type, ((Element)sub).getAttribute("charset"));
										break;
									default:
										throw new ReportException("Element tag '" + sub.getNodeName() + "' is unknown!");
								}
								if (p != null)
									publist.add(p);
							}
						}
						// Applied after all children parse, so a failing child leaves the flag
						// unchanged.
						if (publishElm.hasAttribute("protect"))
							this.publishProtect = Boolean.parseBoolean(publishElm.getAttribute("protect"));
						for (ReportPublish p : publist) {
							logger.fine("adding publish '" + p.getAlias() + "'");
							if (p.isMapCapable()) {
								if (publishMap.containsKey(p.getAlias())) {
									logger.warning("Publish '" + p.getAlias() + "' already added, ignore");
								} else {
									publishMap.put(p.getAlias(), p);
								}
							} else {
								publishList.add(p);
							}
						}
						break;
					case "content":
						// Every child element becomes a ContentText. A URISyntaxException from one
						// child aborts load as a ReportException.
						for (Node sub = child.getFirstChild(); sub != null; sub = sub.getNextSibling()) {
							if (sub.getNodeType() == Node.ELEMENT_NODE) {
								ContentText p = null;
								try {
									p = new ContentText((Element)sub);
								} catch (URISyntaxException e) {
									throw new ReportException("content error", e);
								}
								contentList.add(p);
							}
						}
						break;
					case "pageLimit":
					case "resultLimit":
						// A non-integer text throws NumberFormatException out of load, not a
						// ReportException.
						pageLimit = Integer.parseInt(((Element)child).getTextContent());
						break;
					default:
						break;
				}
			}
		}

		// Built only after the loop, so it sees every server-side directory, including those from
		// preAddXSLTPath.
		this.xsltResolver = new InternalReportXSLTResolver(this.templatePaths.toArray(new File[this.templatePaths.size()]));
		// The stylesheet resolver uses xslPublish first, then baseURL, then the library default.
		if (xslPublish != null)
			this.xmlResolver = new XMLStylesheetResolver(xslPublish);
		else if (this.baseURL != null)
			this.xmlResolver = new XMLStylesheetResolver(this.baseURL.toString());
		else
			this.xmlResolver = XMLStylesheetResolver.DEFAULT_XMLSTYLESHEET_RESOLVER;
		// Sorting here is what allows binarySearch just below and again in loadReports.
		Collections.sort(this.roleList);
		if (this.groupList.size() > 0) {
			// 2nd pass of group
			logger.finest("Setting report groups...");
			// Roles that a group names but that were never declared only cause warnings; loading
			// continues.
			for (ReportGroup g : this.groupList) {
				if (g.getRoles() != null) {
					for (String gr : g.getRoles()) {
						if (Collections.binarySearch(this.roleList, gr) < 0) {
							logger.warning("WARNING: ReportGroup '" + g.getName() + "' role '" + gr + "' is not defined!");
						}
					}
				}
			}
		}
		// Flag set last, so a load that throws partway never marks the factory as loaded.
		this.loaded = true;
	}

	//---------------------------------------------------
	public void loadSQL() {
		if (stmtDict == null) {
			if (className != null) {
				stmtDict = new ESIStmtDict(className);
				logger.config("Create SQLStmtDict of Class: " + className + " to " + stmtDict.getStmtClassName());
			} else
				stmtDict = new ESIStmtDict();
		}
		logger.config("Loading SQL files...");
		for (File f : sqlFileList) {
			try {
				stmtDict.loadSQLStmtDict(f);
			} catch (ParserConfigurationException e) {
				logger.log(Level.SEVERE, "SQLStmt XML file parse exception", e);
			} catch (ESIException e) {
				logger.log(Level.SEVERE, "SQLStmt load exception", e);
			}
		}
	}

	/**
	 * Parses each queued report file and skips unreadable or non-file entries without a log. A
	 * file that fails to parse, and a report that fails to load, are logged and skipped. Returns
	 * the number of reports that loaded successfully.
	 */
	public int loadReports() {
		logger.config("Loading report files...");
		HashSet<String> nameSet = new HashSet<String>();
		int rptcount = 0;
		for (File f : reportFileList) {
			Document xmlDoc = null;
			if (f.isFile() && f.canRead()) {
				try {
					xmlDoc = this.dBuilder.parse(f);
					xmlDoc.getDocumentElement().normalize();
				} catch (SAXException | IOException e) {
					logger.log(Level.WARNING, "Report file \"" + f + "\" XML parsing exception!", e);
					continue;
				}
				Node rptNode = xmlDoc.getDocumentElement();
				// A reportContainer wrapper lets one file hold several report elements. Otherwise
				// the document element itself must be named report to be loaded.
				if (rptNode.getNodeName().equals("reportContainer"))
					rptNode = rptNode.getFirstChild();
				for (; rptNode != null; rptNode = rptNode.getNextSibling()) {
					if (rptNode.getNodeType() == Node.ELEMENT_NODE && "report".equals(rptNode.getNodeName())) {
						ReportBuilder builder = new ReportBuilder(this.logger, stmtDict);
						try {
							builder.load(this.basePath, (Element)rptNode);
						} catch (ReportException e) {
							logger.log(Level.WARNING, "Report file \"" + f + "\" loading exception at node " + rptNode + "!", e);
							continue;
						}
						rptcount++;
						// rptcount is already incremented here, so the fallback name counts the
						// reports loaded so far, including this one. For example, the third loaded
						// report with no name or a duplicate name becomes "report3", or the next
						// free number when a report is already named so.
						if ((builder.getName() == null) || nameSet.contains(builder.getName())) {
							int n = rptcount;
							while (nameSet.contains("report" + n)) n++;
							builder.setName("report" + n);
						}
						// Recording the final name keeps every later fallback name distinct from
						// this one, so reportMap keys in newInstance do not collide.
						nameSet.add(builder.getName());
						this.reportBuilderList.add(builder);
						// Validate roles_list
						for (String gr : builder.getRoleList()) {
							if (Collections.binarySearch(this.roleList, gr) < 0) {
								logger.warning("WARNING: Report '" + builder.getName() + "' role '" + gr + "' is not defined!");
							}
						}
						// Compares File identity: only the object load added for the dashboard
						// matches, and only the first report in that file names the dashboard.
						if (dashboardID == null && dashboardFile == f) {
							dashboardID = builder.getName();
						}
					}
				}
			}
		}
		logger.finest("Populating navigation items with groups and reports...");
		// Navigation runs after every file, so navigation items can refer to any loaded report or
		// group.
		for (ReportNav nav : navList) {
			nav.initNav(reportBuilderList, groupList);
		}
		return rptcount;
	}

	/**
	 * Client-side transform gives a plain XML descriptor pointing at the web path of the
	 * stylesheets. Server-side transform gives an XSLT descriptor that resolves stylesheets
	 * through the resolver. Both get the stylesheet URI and the shared report-writer setup.
	 */
	static ESIWriterXMLDescriptor newReportDescriptor(String xslFile, TemplateEngineEnum transform, String xslWebPath, ESITemplateResolver xsltResolver) throws ESIException {
		ESIWriterXMLDescriptor xslDesc = null;
		if (transform.equals(TemplateEngineEnum.XSLT_CLIENT)) {
			xslDesc = new ESIWriterXMLDescriptor();
			// Register the servlet path (web path) to resource of XSLTPath for client-side transform
			xslDesc.setConfigParam("xsltPath", xslWebPath);
		} else {
			xslDesc = new ESIWriterXSLTDescriptor();
			xslDesc.setConfigParam("xsltPathResolver", xsltResolver);
		}
		xslDesc.setConfigParam("xsltURI", xslFile);
		// Setup for report view
		ReportDirectory.setupReportWriter(xslDesc);
		return xslDesc;
	}

	/**
	 * Needs load to have built xsltResolver, and must follow loadReports, because only builders
	 * present now receive the resolver. indexFile, when configured, overrides defaultIndex. Each
	 * failure is wrapped with the name of the stylesheet involved.
	 */
	public void resolveTemplates(String defaultIndex, String defaultReport, String defaultHtmlResult) throws ReportException {
		assert this.xsltResolver != null;
		String index = indexFile != null ? indexFile : defaultIndex;
		try {
			this.indexWriterDesc = newReportDescriptor(index, transformOn, xslPublish, xsltResolver);
		} catch (ESIException e) {
			throw new ReportException("XSL Index File '" + index + "' is invalid!", e);
		}
		try {
			this.reportWriterDesc = newReportDescriptor(defaultReport, transformOn, xslPublish, xsltResolver);
		} catch (ESIException e) {
			throw new ReportException("Default XSL Report File '" + defaultReport + "' is invalid!", e);
		}
		try {
			// The HTML result descriptor comes from ResultHtmlView.newXSLTDesc whatever
			// transformOn is, and it is handed the server-side resolver.
			this.htmlResultWriterDesc = ResultHtmlView.newXSLTDesc(defaultHtmlResult, pageLimit);
			this.htmlResultWriterDesc.setConfigParam("xsltPathResolver", xsltResolver);
		} catch (ESIException e) {
			throw new ReportException("Default XSL Report File '" + defaultHtmlResult + "' is invalid!", e);
		}
		for (ReportBuilder b : this.reportBuilderList) {
			b.setResolver(xslPublish, xsltResolver);
		}
	}

	public boolean isNeedDBInit() {
		return stmtInitList.size() > 0;
	}

	/**
	 * Each call builds new statements, descriptors-bound reports and arrays from the shared
	 * factory state. It requires a completed load, and it needs loadSQL first whenever init or
	 * security statements are used.
	 */
	public ReportDirectory newInstance(Connection jdbcConn) throws ReportException {
		if (!this.loaded)
			throw new ReportException("Main report config is not loaded");
		logger.config("Setting SQL for initiation session...");
		ReportSQLStmtInit[] initStmts = null;
		if (stmtInitList.size() > 0) {
			int i = 0;
			initStmts = new ReportSQLStmtInit[stmtInitList.size()];
			for (ReportSQLStmtInit.ReportSQLStmtInitBuilder builder : stmtInitList) {
				initStmts[i++] = builder.build(stmtDict);
			}
			// All init statements share one ESIVSet and run in configuration order. The counter is
			// raised before each run, so it is 1-based; for example, a failure in the third
			// statement is reported as "Init session #3" and stops the remaining ones.
			ESIVSet vs = new ESIVSet();
			i = 0;
			for (ReportSQLStmtInit init : initStmts) {
				try {
					i++;
					init.execute(jdbcConn, vs, null);
				} catch (ESIException e) {
					throw new ReportException("Init session #" + i + " execute failed", e);
				}
			}
		}

		logger.config("Setting SQLStmt for security, roles and group check...");
		// Only statement-based modes resolve statements here; the external-all, disabled and other
		// modes leave both statement fields as they were.
		switch (this.securityMode) {
		case INTERNAL_AUTH_ONLY:
		case INTERNAL_AUTH_ALL:
		case INTERNAL_AUTH_QUERY:
			if (!stmtDict.hasSQLStmt(this.authStmtID))
				throw new ReportException("SQLStmtID=" + this.authStmtID + " for internal authentication not exists!");
			this.internalAuthStmt = stmtDict.getSQLStmt(this.authStmtID);
			if (!internalAuthStmt.isQuery() && !internalAuthStmt.isCall())
				throw new ReportException("SQLStmtID=" + this.authStmtID + " for internal authentication must be either query or call!");
		// The internal modes have no break and fall through, so they resolve both the
		// authentication statement and the role-check statement.
		case EXTERNAL_AUTH_MIX:
		case EXTERNAL_AUTH_QUERY:
			// Prepare statement for role check
			if (this.checkStmtID != null) {
				if (!stmtDict.hasSQLStmt(this.checkStmtID))
					throw new ReportException("SQLStmtID=" + this.checkStmtID + " for internal check not exists!");
				this.internalCheckStmt = stmtDict.getSQLStmt(this.checkStmtID);
				if (!internalCheckStmt.isQuery() && !internalCheckStmt.isCall())
					throw new ReportException("SQLStmtID=" + this.checkStmtID + " for internal check must be either query or call!");
			}
			break;
		default:
			break;
		}
		// Publish paths, contents and groups are passed as null when empty, while roles is always
		// an array, possibly of length 0.
		ReportPublish[] publishPaths = null;
		if (publishList.size() > 0) {
			publishPaths = publishList.toArray(new ReportPublish[publishList.size()]);
		}
		ContentText[] contents = null;
		if (contentList.size() > 0) {
			contents = contentList.toArray(new ContentText[contentList.size()]);
		}
		String[] roles = this.roleList.toArray(new String[roleList.size()]);
		ReportGroup[] groups = null;
		if (this.groupList.size() > 0) {
			groups = this.groupList.toArray(new ReportGroup[this.groupList.size()]);
		}
		// Keyed by report name. Names are unique thanks to loadReports, so no report replaces
		// another here.
		Map<String, ReportBase> reportMap = new HashMap<String, ReportBase>(this.reportBuilderList.size());
		Map<String, BaseNavItem> reportNavMap = new HashMap<String, BaseNavItem>(this.reportBuilderList.size() / 2);
		for (ReportBuilder b : reportBuilderList) {
			ReportBase report = b.build();
			reportMap.put(report.getName(), report);
			// When several navigations hold an item for the same report, the last navigation in
			// navList supplies the map entry.
			for (ReportNav nav : this.navList) {
				BaseNavItem item = nav.getNavItemByName(report.getName());
				if (item != null) {
					reportNavMap.put(report.getName(), item);
				}
			}
			// A null connection skips per-report JDBC initialization, and an init error only logs
			// a warning, so the report is still included.
			if (jdbcConn != null) {
				try {
					report.initWithJDBC(jdbcConn);
				} catch (ESIException e) {
					logger.warning("Report init error: " + e.toString());
				}
			}
		}
		ReportNav[] reportNav = this.navList.toArray(new ReportNav[this.navList.size()]);
		return new ReportDirectory(instanceName, this.indexWriterDesc, this.reportWriterDesc, this.htmlResultWriterDesc, this.baseURL, this.pageLimit, initStmts, reportNav, navPathBreadcrumb, this.dashboardID, reportMap, reportNavMap, publishPaths, publishMap, this.publishProtect, groups, contents, this.securityMode, roles, this.anyRole, logoutLink, "default", this.indexAutoNumbering, this.internalAuthStmt, this.internalCheckStmt);
	}

	/**
	 * Reads load children that have a non-empty filePath, resolved against basePath when relative.
	 * Missing paths are logged and skipped. A file is taken whatever its extension, while a
	 * directory adds only its own .xml files without recursing. The order of directory entries
	 * follows File.listFiles, which does not guarantee any order. The logger may be null.
	 */
	private List<File> getLoadElement(Element elm, Logger logger) {
		List<File> fileList = new LinkedList<>();
		for (Node child = elm.getFirstChild(); child != null; child = child.getNextSibling()) {
			if ((child.getNodeType() == Node.ELEMENT_NODE) && child.getNodeName().equals("load") && ((Element)child).hasAttribute("filePath") && !((Element)child).getAttribute("filePath").isEmpty()) {
				String filepath = ((Element)child).getAttribute("filePath");
				File f = new File(filepath);
				if (!f.isAbsolute()) {
					f = new File(basePath, filepath);
				}
				if (logger != null)
					logger.fine("Loading config from: " + f.getAbsolutePath());
				if (!f.exists()) {
					if (logger != null)
						logger.warning("WARNING: File '" + f.getAbsolutePath() + "' is not exist");
					continue;
				}
				if (f.isFile()) {
					fileList.add(f);
				} else if (f.isDirectory()) {
					if (logger != null)
						logger.finer("Scanning Directory: " + f.getAbsolutePath());
					File[] listOfFiles = f.listFiles(new OnlyXMLExt());
					// listFiles returns null when the directory cannot be read
					if (listOfFiles == null)
						continue;
					for (File fd : listOfFiles) {
						fileList.add(fd);
						if (logger != null)
							logger.finer("Got: " + fd.getName());
					}
				}
			}
		}
		return fileList;
	}

	/**
	 * Matches names ending in .xml in any letter case, so report.XML is accepted too.
	 */
	class OnlyXMLExt implements FilenameFilter {
		String ext;

		public boolean accept(File dir, String name) {
			return name.toLowerCase().endsWith(".xml");
		}
	}

	public Logger getLogger() {
		return logger;
	}

	public File getBasePath() {
		return basePath;
	}

	public DocumentBuilder getDocBuilder() {
		return this.dBuilder;
	}

	/**
	 * Returns the live list rather than a copy, so caller changes affect later role checks and
	 * newInstance.
	 */
	public List<String> getRoleList() {
		return roleList;
	}

	/**
	 * True only for roles added with superuser set, whether through preAddRole or a role element
	 * with super="true".
	 */
	public boolean isRoleSuperUser(String role) {
		return roleSuper.contains(role);
	}

	public ReportDirectory.REPORT_AUTH_MODE getSecurityMode() {
		return securityMode;
	}

	public ESIStmtDict getSQLStmtDict() {
		return stmtDict;
	}

	public String getInstanceName() {
		return instanceName;
	}

	/**
	 * Returns null when the configuration had no RESTStmt element. The loader gets the shared
	 * dictionary, the optional role-check statement, every declared role and the superuser roles
	 * as the roles allowed to update. The superuser roles are sorted first, since a HashSet has no
	 * order.
	 */
	public RESTInstance loadRESTStmt(ReportDirectory reportDirectory) throws ReportException {
		if (this.restEntityElement != null) {
			// Each action is built through the directory's builder, so its security reaches REST calls.
			RESTInstanceLoader loader = new RESTInstanceLoader() {
				@Override
				protected RESTStmtActionBuilder newActionBuilder(Element actionElm) throws ESIException {
					return new ReportRESTStmtActionBuilder(reportDirectory, actionElm);
				}
			};
			loader.setDict(stmtDict);
			if (this.checkStmtID != null)
				loader.setAuthorizationStmt(stmtDict.getSQLStmt(this.checkStmtID));
			loader.setRoles(roleList.toArray(new String[roleList.size()]));
			String[] updateRoles = this.roleSuper.toArray(new String[roleSuper.size()]);
			Arrays.sort(updateRoles);
			loader.setUpdateRoles(updateRoles);
			loader.setResolveServletPath(false);
			try {
				return loader.load(this.restEntityElement, this.basePath);
			} catch (ESIException | ParserConfigurationException e) {
				throw new ReportException("RESTStmt entity is loading error", e);
			}
		}
		return null;
	}

	/**
	 * A field is required only when the parameter neither ignores binding on empty input nor binds
	 * null. For example, a parameter with both flags false gives a required field.
	 */
	static FormField newFormField(ESIStmtParam p) throws ReportException, ESIException {
		return new FormField.FormFieldBuilder(p.getType())
				.name(p.getName())
				.parser(p.getParser())
				.require(!p.isIgnoreBindOnEmpty() && !p.isBindNull())
				.build();
	}

	/**
	 * The type defaults to "string". required, hidden and multiple are true only for "yes" or
	 * "true" in any letter case. Every other non-empty attribute outside the reserved set becomes
	 * an option. Each item child adds a choice whose value is typed with the field's type and
	 * whose label is the child's text.
	 */
	static FormField newFormField(Element elm) throws ESIException, ReportException {
		String type = elm.hasAttribute("type")?elm.getAttribute("type"):"string";
		FormField.FormFieldBuilder b = new FormField.FormFieldBuilder(type);
		if (elm.hasAttribute("name"))
			b.name(elm.getAttribute("name"));
		b.parser(elm);
		if (elm.hasAttribute("description") && !elm.getAttribute("description").isEmpty()) {
			b.description(elm.getAttribute("description"));
		}
		if (elm.hasAttribute("list") && !elm.getAttribute("list").isEmpty()) {
			b.list(elm.getAttribute("list"));
		}
		if (elm.hasAttribute("default") && !elm.getAttribute("default").isEmpty()) {
			b.defaultVar(elm.getAttribute("default"));
		}
		b.require(elm.hasAttribute("required") && (elm.getAttribute("required").equalsIgnoreCase("yes") || elm.getAttribute("required").equalsIgnoreCase("true")));
		b.hidden(elm.hasAttribute("hidden") && (elm.getAttribute("hidden").equalsIgnoreCase("yes") || elm.getAttribute("hidden").equalsIgnoreCase("true")));
		b.multiple(elm.hasAttribute("multiple") && (elm.getAttribute("multiple").equalsIgnoreCase("yes") || elm.getAttribute("multiple").equalsIgnoreCase("true")));
		for (int i = 0; i < elm.getAttributes().getLength(); i++) {
			Attr a = (Attr)elm.getAttributes().item(i);
			// name, type, format, array, required, hidden, description, multiple, default and list
			// are never passed as options, even when they are not read by this method.
			if (!a.getName().matches("^(name|type|format|array|required|hidden|description|multiple|default|list)$")) {
				// Choose options attribute
				if (!a.getValue().isEmpty()) {
					b.addOpt(a.getName(), a.getValue());
				}
			}
		}
		if (elm.hasChildNodes()) {
			for (Node child = elm.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("item")) {
					ESIValue v = ESIValue.buildValue(type, ((Element)child).getAttribute("value"));
					b.addItem(child.getTextContent(), v);
				}
			}
		}
		return b.build();
	}
}
