/*
 * Serves the publication planning of a session's dataset. It reads the publication, document and
 * page rows into an in-memory tree of Node objects and renders that tree as nested XML or as
 * ListResult arrays, and it writes those rows as well as projects, publication types and page
 * notes. Connections come from PlanningDB.open or PlanningDB.answer. List answers are stored in
 * ListCache under a key built from the dataset name, the method and its arguments, and each method
 * that writes ends in saved, which empties that cache. The insert-update methods go through
 * upsert, where a null value keeps the stored one, after reference has checked each foreign id;
 * stored panel statements run with named parameters, and page and spread sizes come from the
 * document bean's spread XML.
 */
package com.velmedex.cas.server.publications;

import com.velmedex.cas.server.Constants;
import com.velmedex.cas.server.Result;
import com.velmedex.cas.server.importmodule.framework.result.CometContainerResult;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.ejb.document.DocumentLocal;
import com.velmedex.server.ejb.publication.ListCache;
import com.velmedex.server.ejb.publication.ListResult;
import com.velmedex.server.ejb.publication.PlanningDB;
import com.velmedex.server.ejb.todos.ToDoLocal;
import com.velmedex.server.ejb.xml.spread.v29.DocumentSpreadInfo;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements {@link PublicationsLocal} and {@link ToDoLocal}: one bean under both names. The planning data
 * (projects, publication types, publications, documents, pages, page notes, panel statements) lives in the
 * session's dataset; the lists are read through the {@link ListCache}, which every change here empties.
 */
@Stateless
public class PublicationsBean implements PublicationsLocal, ToDoLocal {

	/**
	 * Injected document bean; only pages uses it, to fetch a document's spread XML.
	 */
	@EJB
	private DocumentLocal documentBean;

	private static final String COMPONENT_NAME = "Publications";

	private static final String PROVIDER = "Velmedex";

	/** a named parameter of a panel statement, :name */
	private static final Pattern NAMED_PARAMETER = Pattern.compile("(?<![:\\w]):([A-Za-z_][A-Za-z0-9_]*)");

	/**
	 * Accepted form of whereKey in execPanelStatement; the key is pasted into the SQL text as a
	 * column name, so anything else is rejected before a connection is opened.
	 */
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	// ----------------------------------------------------------------------
	// component information
	// ----------------------------------------------------------------------

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public String getSerialNumber() {
		return Constants.RELEASE;
	}

	@Override
	public String getProvider() {
		return PROVIDER;
	}

	@Override
	public String getID() {
		// The package name of this class, com.velmedex.cas.server.publications, which getBeanInfo
		// also uses as its id attribute.
		return getClass().getPackage().getName();
	}

	@Override
	public String getInfoString() {
		// The release follows "Publications 1.0." and the provider closes the text in parentheses.
		return COMPONENT_NAME + " 1.0." + Constants.RELEASE + " (" + PROVIDER + ")";
	}

	@Override
	public String getBeanInfo() {
		// Only the release goes through attribute escaping; the id, name and provider are fixed
		// texts of this class.
		return "<bean id=\"" + getID() + "\" name=\"" + COMPONENT_NAME + "\" version=\"1.0." + CASUtils.string2attribute(Constants.RELEASE)
				+ "\" provider=\"" + PROVIDER + "\"/>";
	}

	@Override
	public Result hello(String hellomsg) {
		Result res = new Result();
		res.action = "hello";
		res.rows = 1;
		// The message is escaped as XML text, so markup in it arrives as characters rather than as
		// elements; rows is 1 for the single hello element.
		res.xmlresult = "<hello>" + CASUtils.string2xml(hellomsg) + "</hello>";
		return res;
	}

	// ----------------------------------------------------------------------
	// the planning objects as list and tree
	// ----------------------------------------------------------------------

	/**
	 * All publications, documents and pages, in tree order, each with its level.
	 */
	@Override
	public Result getRessourcesAsList(String sessionID) {
		Result res = new Result();
		res.action = "getRessourcesAsList";
		// PlanningDB.answer supplies the connection to the lambda and returns res, so the body
		// only fills it.
		return PlanningDB.answer(sessionID, this, res, conn -> {
			List<ListResult> list = new ArrayList<>();
			// Pages are loaded too, so each root yields its whole subtree; roots also include
			// documents and pages whose parent row is missing, and these are listed at level 0.
			for (Node n : load(conn, true).roots) {
				// No level limit and no type filter: every node below a root is listed depth
				// first, in sort and id order, with its depth as the level.
				n.flatten(list, 0, Integer.MAX_VALUE, null);
			}
			StringBuilder sb = new StringBuilder("<rows>");
			for (ListResult r : list) {
				r.toXML(sb, true);
			}
			res.xmlresult = sb.append("</rows>").toString();
			// One row per node listed.
			res.rows = list.size();
		});
	}

	/**
	 * All publications, documents and pages as nested elements.
	 */
	@Override
	public Result getRessourcesAsTree(String sessionID) {
		Result res = new Result();
		res.action = "getRessourcesAsTree";
		return PlanningDB.answer(sessionID, this, res, conn -> {
			StringBuilder sb = new StringBuilder("<rows>");
			for (Node n : load(conn, true).roots) {
				// toXML returns the number of elements it wrote for the whole subtree, so rows
				// counts every publication, document and page, not just the roots.
				res.rows += n.toXML(sb, null);
			}
			res.xmlresult = sb.append("</rows>").toString();
		});
	}

	/**
	 * The tree below the publication parentID ("" for the top publications) as nested elements.
	 *
	 * @param onlyactive "1" leaves out inactive publications and documents
	 * @param withdeleted "0" leaves out deleted objects
	 * @param itemType "publication": only publications; "page": down to the pages; otherwise down to the documents
	 * @param childID when given, only this child of parentID
	 */
	@Override
	public Result getPublicationTree(String sessionID, String onlyactive, String withdeleted, String panelStatmentID,
			String parentID, String itemType, String childID) throws ServerException {
		Result res = new Result();
		res.action = "getPublicationTree(" + parentID + "," + itemType + "," + childID + ")";
		try (Connection conn = PlanningDB.open(sessionID, this)) {
			// Pages are read only for itemType "page"; for other types the tree ends at documents,
			// so no page elements can appear.
			Tree tree = load(conn, itemType.equals("page"));
			boolean onlyActive = onlyactive.equals("1");
			// Any value but "0", the empty text included, keeps deleted objects.
			boolean withDeleted = !withdeleted.equals("0");
			// An unknown parentID gives an empty start list and so an empty rows element, not an
			// error.
			List<Node> start = parentID.isEmpty() ? tree.topPublications() : tree.children(PlanningDB.id(parentID));
			StringBuilder sb = new StringBuilder("<rows>");
			for (Node n : start) {
				// childID is compared with the decimal text of the id, so "007" does not match id
				// 7.
				if (childID.isEmpty() || String.valueOf(n.id).equals(childID)) {
					// The filter runs on each node before its children, so a dropped node takes
					// its whole subtree with it: with onlyactive "1" an inactive publication also
					// hides its active documents. With itemType "publication" every document is
					// dropped.
					res.rows += n.toXML(sb, node -> (!onlyActive || node.active != 0) && (withDeleted || node.deleted == 0)
							&& (!itemType.equals("publication") || node.type.equals("publication")));
				}
			}
			res.xmlresult = sb.append("</rows>").toString();
		} catch (SQLException e) {
			throw new ServerException(-1, this, "getPublicationTree: " + e.getMessage(), e);
		}
		return res;
	}

	/**
	 * The publications below publicationID ("" for all), in tree order.
	 *
	 * @param level the number of levels, "0" for all
	 */
	@Override
	public ListResult[] getOnlyPublicationTree(String sessionID, String publicationID, String panelStatementId, String level)
			throws ServerException {
		// The key holds the dataset name, the method name, publicationID and level, for example
		// "main|getOnlyPublicationTree|12|2".
		String key = cacheKey(sessionID, "getOnlyPublicationTree", publicationID, level);
		ListResult[] cached = ListCache.get(key);
		// Entries stay until ListCache.clearCache runs, which saved and
		// updateFieldOfPublicationObject call after each write.
		if (cached != null) {
			return cached;
		}
		try (Connection conn = PlanningDB.open(sessionID, this)) {
			Tree tree = load(conn, false);
			// A level of 0 or less becomes Integer.MAX_VALUE below, meaning no depth limit.
			int levels = CASUtils.parseInt(level, 0);
			List<ListResult> list = new ArrayList<>();
			List<Node> start = publicationID.isEmpty() ? tree.topPublications() : tree.children(PlanningDB.id(publicationID));
			for (Node n : start) {
				if (n.type.equals("publication")) {
					// Example: level "2" lists each start publication at level 0 and its child
					// publications at level 1; grandchildren would be level 2, which flatten
					// refuses. The "publication" type stops the walk at documents and everything
					// below them.
					n.flatten(list, 0, levels <= 0 ? Integer.MAX_VALUE : levels, "publication");
				}
			}
			return cache(key, list);
		} catch (SQLException e) {
			throw new ServerException(-1, this, "getOnlyPublicationTree: " + e.getMessage(), e);
		}
	}

	/**
	 * The documents of a publication ("" for all) that are not deleted.
	 *
	 * @param isBranch "true" adds the documents of the publications below it
	 * @param onlyExist "true" keeps only the documents with a registered file
	 */
	@Override
	public ListResult[] getDocumentList(String sessionID, String panelStatementId, String publicationID,
			String publicationStatementID, String isBranch, String onlyExist) throws ServerException {
		String key = cacheKey(sessionID, "getDocumentList", publicationID, isBranch, onlyExist);
		ListResult[] cached = ListCache.get(key);
		if (cached != null) {
			return cached;
		}
		try (Connection conn = PlanningDB.open(sessionID, this)) {
			Tree tree = load(conn, false);
			Set<Long> publications = new HashSet<>();
			Long pubID = PlanningDB.id(publicationID);
			// When PlanningDB.id gives no id the set stays empty; a non-empty publicationID then
			// admits no document, while an empty publicationID skips the set test below.
			if (pubID != null) {
				publications.add(pubID);
				if (isBranch.equals("true")) {
					// collectPublications walks only through publications, so documents below
					// pubID add nothing; the branch adds every nested publication.
					for (Node n : tree.children(pubID)) {
						n.collectPublications(publications);
					}
				}
			}
			Set<Long> withFile = new HashSet<>();
			// All file rows are read once into a set, so the onlyExist test per document is a
			// lookup; a document with several files is still listed only once.
			try (PreparedStatement ps = conn.prepareStatement("SELECT document_id FROM puc_file"); ResultSet r = ps.executeQuery()) {
				while (r.next()) {
					withFile.add(r.getLong(1));
				}
			}
			List<ListResult> list = new ArrayList<>();
			// tree.documents keeps the sort and id order of the load query, and d.parent is the
			// document's publication id; a document without a publication never matches a
			// non-empty publicationID.
			for (Node d : tree.documents) {
				if (d.deleted == 0 && (publicationID.isEmpty() || publications.contains(d.parent))
						&& (!onlyExist.equals("true") || withFile.contains(d.id))) {
					// The level is null here because the list is flat.
					list.add(d.toListResult(null));
				}
			}
			return cache(key, list);
		} catch (SQLException e) {
			throw new ServerException(-1, this, "getDocumentList: " + e.getMessage(), e);
		}
	}

	/**
	 * The spreads of a document (or, without documentID, of the documents of a publication): the pages that are
	 * not deleted, grouped by their spread id.
	 */
	@Override
	public ListResult[] getOnlySpreadList(String sessionID, String publicationID, String documentID,
			String publicationSubStatement) throws ServerException {
		String key = cacheKey(sessionID, "getOnlySpreadList", publicationID, documentID);
		ListResult[] cached = ListCache.get(key);
		if (cached != null) {
			return cached;
		}
		// One row per document and spread: the labels of its pages joined with '-' in sort and id
		// order, the page count, and the smallest sort, which also orders the spreads within each
		// document. The WHERE picks the publication's documents when documentID is empty,
		// otherwise that one document.
		String sql = "SELECT p.spread_id, p.document_id, LISTAGG(p.label, '-') WITHIN GROUP (ORDER BY p.sort, p.id), COUNT(*), MIN(p.sort)"
				+ " FROM puc_page p JOIN puc_document d ON d.id = p.document_id WHERE p.deleted = 0 AND "
				+ (documentID.isEmpty() ? "d.publication_id = ?" : "d.id = ?")
				+ " GROUP BY p.document_id, p.spread_id ORDER BY p.document_id, MIN(p.sort), p.spread_id";
		try (Connection conn = PlanningDB.open(sessionID, this); PreparedStatement ps = conn.prepareStatement(sql)) {
			// Either way exactly one parameter is bound.
			Long id = PlanningDB.id(documentID.isEmpty() ? publicationID : documentID);
			List<ListResult> list = new ArrayList<>();
			// With no usable id the query is not run, and an empty list is cached under the key.
			if (id != null) {
				ps.setLong(1, id);
				try (ResultSet r = ps.executeQuery()) {
					while (r.next()) {
						// Columns map as follows: spread id to id, document id to parent, joined
						// labels to label, smallest sort to sort, and page count last. Example:
						// pages "1" and "2" of spread 3 in document 10 give id 3, parent 10, label
						// "1-2" and count 2.
						list.add(new ListResult("spread", r.getString(1), r.getString(2), r.getString(3), r.getString(5), null, null, null,
								r.getString(4)));
					}
				}
			}
			return cache(key, list);
		} catch (SQLException e) {
			throw new ServerException(-1, this, "getOnlySpreadList: " + e.getMessage(), e);
		}
	}

	@Override
	public Result getMasterDocumentsList(String sessionID) {
		Result res = new Result();
		res.action = "getMasterDocumentsList";
		return PlanningDB.answer(sessionID, this, res, conn -> {
			// The LEFT JOIN keeps master documents without a file, with null filename and
			// filepath; a document with two files yields two rows.
			PlanningDB.query(conn, res, "SELECT d.id, d.label, d.description, f.filename, f.filepath FROM puc_document d"
					+ " LEFT JOIN puc_file f ON f.document_id = d.id WHERE d.ismaster = 1 AND d.deleted = 0 ORDER BY d.sort, d.id");
		});
	}

	// ----------------------------------------------------------------------
	// projects
	// ----------------------------------------------------------------------

	/**
	 * Adds a project of that name.
	 */
	@Override
	public Result addProject(String sessionID, String name) {
		Result res = new Result();
		res.action = "addProject(" + name + ")";
		// This is checked before any connection is opened; the stored name is trimmed, so "  A "
		// becomes "A".
		if (name == null || name.trim().isEmpty()) {
			PlanningDB.error(res, -1, "The project needs a name.");
			return res;
		}
		return PlanningDB.answer(sessionID, this, res, conn -> {
			try (PreparedStatement ps = conn.prepareStatement("INSERT INTO puc_project (id, name) VALUES (?, ?)")) {
				// The id comes from PlanningDB.nextId, the same source that getNextIds exposes.
				long id = PlanningDB.nextId(conn);
				ps.setLong(1, id);
				ps.setString(2, name.trim());
				ps.executeUpdate();
				// saved empties the list cache and puts the new id into the result.
				saved(res, id);
			}
		});
	}

	/**
	 * The projects (all for id "0"), each followed by its publications.
	 */
	@Override
	public CometContainerResult[] getProjectTree(String sessionID, String id) throws ServerException {
		// "0" or an empty id selects every project.
		boolean all = id.equals("0") || id.isEmpty();
		try (Connection conn = PlanningDB.open(sessionID, this);
				PreparedStatement ps = conn.prepareStatement("SELECT id, name FROM puc_project WHERE ? OR id = ? ORDER BY name, id");
				PreparedStatement pubs = conn.prepareStatement("SELECT id, label FROM puc_publication WHERE project_id = ? AND deleted = 0 ORDER BY sort, id")) {
			// The first parameter is true for all projects, which makes the WHERE true for every
			// row; otherwise a row must match the id bound second, which is null in the all case.
			ps.setBoolean(1, all);
			ps.setObject(2, all ? null : PlanningDB.id(id), Types.BIGINT);
			List<CometContainerResult> list = new ArrayList<>();
			try (ResultSet r = ps.executeQuery()) {
				while (r.next()) {
					// Projects carry parent "0". Each is followed at once by its non-deleted
					// publications, with the project id as their parent, at any nesting depth,
					// since only project_id is tested.
					list.add(new CometContainerResult("project", r.getString(1), "0", r.getString(2)));
					// pubs is reused for every project, and its result set is closed before the
					// next project row is read.
					pubs.setLong(1, r.getLong(1));
					try (ResultSet p = pubs.executeQuery()) {
						while (p.next()) {
							list.add(new CometContainerResult("publication", p.getString(1), r.getString(1), p.getString(2)));
						}
					}
				}
			}
			return list.toArray(new CometContainerResult[0]);
		} catch (SQLException e) {
			throw new ServerException(-1, this, "getProjectTree: " + e.getMessage(), e);
		}
	}

	// ----------------------------------------------------------------------
	// insert and update
	// ----------------------------------------------------------------------

	@Override
	public Result getPublicationTypes(String sessionID) throws ServerException {
		try (Connection conn = PlanningDB.open(sessionID, this)) {
			// PlanningDB.query fills the new Result from the statement's rows; action is set
			// afterwards.
			Result res = PlanningDB.query(conn, new Result(), "SELECT id, label, keyname_of_entity FROM puc_publicationtype ORDER BY label, id");
			res.action = "getPublicationTypes";
			return res;
		} catch (SQLException e) {
			throw new ServerException(-1, this, "getPublicationTypes: " + e.getMessage(), e);
		}
	}

	@Override
	public Result publicationTypeInsertUpdate(String sessionID, String id, String label, String keynameOfEntity) {
		Result res = new Result();
		res.action = "publicationTypeInsertUpdate(" + id + ")";
		return PlanningDB.answer(sessionID, this, res, conn -> {
			// PlanningDB.idOrNew supplies the row id; upsert then updates the row if it exists and
			// inserts it otherwise.
			long typeID = PlanningDB.idOrNew(conn, id, this);
			// A null label or keyname keeps the stored value on update and leaves the column out
			// on insert.
			upsert(conn, "puc_publicationtype", typeID, cols("label", label, "keyname_of_entity", keynameOfEntity));
			saved(res, typeID);
		});
	}

	/**
	 * Inserts or updates a publication; its parent is publicationID, or parentID when publicationID is empty. Values
	 * left out (null) keep the stored ones.
	 */
	@Override
	public Result publicationInsertUpdate(String sessionID, String id, String label, String publicationType, String projectID,
			String publicationID, String sort, String active, String panelStatmentID, String description, String deleted,
			String parentID) throws ServerException {
		try (Connection conn = PlanningDB.open(sessionID, this)) {
			long pubID = PlanningDB.idOrNew(conn, id, this);
			// reference gives null for an empty or "0" parent; with upsert's COALESCE an update
			// then keeps the stored parent, and an insert leaves it unset, which makes a top
			// publication.
			Long parent = reference(conn, "puc_publication", "Publication", CASUtils.ifnull(publicationID, "").isEmpty() ? parentID : publicationID);
			Set<Long> seen = new HashSet<>();
			// Walks up from the new parent through the stored parents; seen stops the walk if
			// stored rows already form a loop. Example: saving publication 5 under 7 while 7's
			// stored parent is 5 reaches p = 5 and is refused. A publication named as its own
			// parent is refused at the first step.
			for (Long p = parent; p != null && seen.add(p); p = parentOf(conn, p)) {
				if (p == pubID) {
					throw new ServerException(-1, this, "Publication " + parent + " is below publication " + pubID + " and cannot be its parent.");
				}
			}
			// Publication type and project are checked to exist before any write; numeric texts
			// pass through PlanningDB.number, and null values keep the stored ones.
			Map<String, Object> cols = cols("label", label, "publicationtype_id", reference(conn, "puc_publicationtype", "Publication type", publicationType),
					"project_id", reference(conn, "puc_project", "Project", projectID), "publication_id", parent, "sort", PlanningDB.number(sort),
					"active", PlanningDB.number(active), "description", description, "deleted", PlanningDB.number(deleted));
			upsert(conn, "puc_publication", pubID, cols);
			// saved empties the list cache, so the cached trees and lists are rebuilt on the next
			// read.
			return saved(new Result(), pubID);
		} catch (SQLException e) {
			throw new ServerException(-1, this, "publicationInsertUpdate: " + e.getMessage(), e);
		}
	}

	/**
	 * Inserts or updates a document; its publication is publicationID, or parentID when publicationID is empty.
	 */
	@Override
	public Result documentInsertUpdate(String sessionID, String id, String label, String handlingKey, String sort,
			String description, String publicationID, String active, String panelStatmentID, String deleted, String parentID)
			throws ServerException {
		try (Connection conn = PlanningDB.open(sessionID, this)) {
			long docID = PlanningDB.idOrNew(conn, id, this);
			// The publication reference is resolved and checked before the upsert, so a missing
			// publication stops the save with an error.
			Map<String, Object> cols = cols("label", label, "handlingkey", handlingKey, "sort", PlanningDB.number(sort), "description", description,
					"publication_id", reference(conn, "puc_publication", "Publication", CASUtils.ifnull(publicationID, "").isEmpty() ? parentID : publicationID),
					"active", PlanningDB.number(active), "deleted", PlanningDB.number(deleted));
			upsert(conn, "puc_document", docID, cols);
			return saved(new Result(), docID);
		} catch (SQLException e) {
			throw new ServerException(-1, this, "documentInsertUpdate: " + e.getMessage(), e);
		}
	}

	/**
	 * Inserts or updates a page; its document is documentID, or parentID when documentID is empty. A new page needs
	 * a document.
	 */
	@Override
	public Result pageInsertUpdate(String sessionID, String id, String label, String documentID, String sort,
			String panelStatmentID, String deleted, String parentID, String spreadID) throws ServerException {
		try (Connection conn = PlanningDB.open(sessionID, this)) {
			long pageID = PlanningDB.idOrNew(conn, id, this);
			// documentID wins; parentID is used only when documentID is null or empty.
			Long document = reference(conn, "puc_document", "Document", CASUtils.ifnull(documentID, "").isEmpty() ? parentID : documentID);
			// An existing page may be saved without a document, because a null document_id keeps
			// the stored one; only an insert needs it.
			if (document == null && !PlanningDB.exists(conn, "puc_page", pageID)) {
				throw new ServerException(-1, this, "A new page needs a document.");
			}
			// spread_id goes through PlanningDB.number like the other numeric fields, and
			// getOnlySpreadList groups by the value stored here.
			upsert(conn, "puc_page", pageID, cols("label", label, "document_id", document, "sort", PlanningDB.number(sort), "deleted",
					PlanningDB.number(deleted), "spread_id", PlanningDB.number(spreadID)));
			return saved(new Result(), pageID);
		} catch (SQLException e) {
			throw new ServerException(-1, this, "pageInsertUpdate: " + e.getMessage(), e);
		}
	}

	/**
	 * Sets one column of a publication, document or page (objectName "publication", "document" or "page", or its
	 * table name).
	 */
	@Override
	public Result updateFieldOfPublicationObject(String sessionID, String objectName, String objectID, String fieldName,
			String panelStatmentID, String fieldValue) throws ServerException {
		// "Page", "page" and "puc_page" all become puc_page; only the three planning tables pass,
		// since the name is pasted into the SQL.
		String table = CASUtils.ifnull(objectName, "").toLowerCase();
		table = table.startsWith("puc_") ? table : "puc_" + table;
		if (!table.equals("puc_publication") && !table.equals("puc_document") && !table.equals("puc_page")) {
			throw new ServerException(-1, this, "Unknown object '" + objectName + "'.");
		}
		try (Connection conn = PlanningDB.open(sessionID, this)) {
			String column = null;
			// A query that returns no rows still yields the table's column labels; only a label
			// equal to fieldName, ignoring case, is used, so nothing but a real column name
			// reaches the UPDATE text.
			try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + table + " WHERE 1 = 0"); ResultSet r = ps.executeQuery()) {
				ResultSetMetaData md = r.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// The id column is refused, so a row's key cannot be changed here.
					if (md.getColumnLabel(i).equalsIgnoreCase(CASUtils.ifnull(fieldName, "")) && !fieldName.equalsIgnoreCase("id")) {
						column = md.getColumnLabel(i);
					}
				}
			}
			if (column == null) {
				throw new ServerException(-1, this, "Unknown field '" + fieldName + "' of " + objectName + ".");
			}
			Long id = PlanningDB.id(objectID);
			// The value is bound as text, and converting it to the column's type is left to the
			// database.
			try (PreparedStatement ps = conn.prepareStatement("UPDATE " + table + " SET " + column + " = ? WHERE id = ?")) {
				ps.setString(1, fieldValue);
				ps.setObject(2, id, Types.BIGINT);
				// With no parsable id the update is not run, and the object counts as not found.
				if (id == null || ps.executeUpdate() == 0) {
					throw new ServerException(-1, this, objectName + " " + objectID + " not found.");
				}
			}
			// saved below also empties the cache.
			ListCache.clearCache();
			Result res = saved(new Result(), id);
			res.action = "updateFieldOfPublicationObject(" + objectName + "," + objectID + "," + fieldName + ")";
			return res;
		} catch (SQLException e) {
			throw new ServerException(-1, this, "updateFieldOfPublicationObject: " + e.getMessage(), e);
		}
	}

	@Override
	public String getNextIds(String sessionID) throws ServerException {
		try (Connection conn = PlanningDB.open(sessionID, this)) {
			// One id per call, returned as decimal text.
			return String.valueOf(PlanningDB.nextId(conn));
		} catch (SQLException e) {
			throw new ServerException(-1, this, "getNextIds: " + e.getMessage(), e);
		}
	}

	// ----------------------------------------------------------------------
	// page notes
	// ----------------------------------------------------------------------

	@Override
	public Result getPageNotes(String sessionID, String pageId) {
		Result res = new Result();
		res.action = "getPageNotes(" + pageId + ")";
		return PlanningDB.answer(sessionID, this, res, conn -> {
			// The notes of one page, ordered by id.
			PlanningDB.query(conn, res, "SELECT id, page_id, txt, posx, posy, width, height, visible FROM puc_pagenote WHERE page_id = ? ORDER BY id",
					PlanningDB.id(pageId));
		});
	}

	/**
	 * Inserts or updates a note on a page; a new note needs a page.
	 */
	@Override
	public Result pageNotesInsertUpdate(String sessionID, String id, String txt, String posx, String posy, String pageId) {
		Result res = new Result();
		res.action = "pageNotesInsertUpdate(" + id + ")";
		return PlanningDB.answer(sessionID, this, res, conn -> {
			// idOrNew supplies the id, and upsert inserts when no note has it.
			long noteID = PlanningDB.idOrNew(conn, id, this);
			Long page = reference(conn, "puc_page", "Page", pageId);
			// A new note needs a page; an existing note saved with an empty page keeps its stored
			// page through the COALESCE update.
			if (page == null && !PlanningDB.exists(conn, "puc_pagenote", noteID)) {
				throw new ServerException(-1, this, "A new page note needs a page.");
			}
			// decimal turns empty or unparsable coordinates into null so they keep the stored
			// value; "12.5" is stored as 12.5.
			upsert(conn, "puc_pagenote", noteID, cols("txt", txt, "posx", decimal(posx), "posy", decimal(posy), "page_id", page));
			saved(res, noteID);
		});
	}

	@Override
	public Result deletePageNote(String sessionID, String id) {
		// Null columns tell changePageNote to delete the row.
		return changePageNote(sessionID, "deletePageNote", id, null);
	}

	@Override
	public Result changePageNotePosition(String sessionID, String id, String posx, String posy) {
		// Only the position changes; width, height and visible are not in the map.
		return changePageNote(sessionID, "changePageNotePosition", id, cols("posx", decimal(posx), "posy", decimal(posy)));
	}

	@Override
	public Result changePageNoteWindowPosition(String sessionID, String id, String posx, String posy, String width,
			String height, String visible) {
		// visible goes through PlanningDB.number and the sizes through decimal; an unparsable
		// value keeps the stored one.
		return changePageNote(sessionID, "changePageNoteWindowPosition", id, cols("posx", decimal(posx), "posy", decimal(posy), "width",
				decimal(width), "height", decimal(height), "visible", PlanningDB.number(visible)));
	}

	/**
	 * Deletes (cols null) or updates an existing page note.
	 */
	private Result changePageNote(String sessionID, String action, String id, Map<String, Object> cols) {
		Result res = new Result();
		res.action = action + "(" + id + ")";
		return PlanningDB.answer(sessionID, this, res, conn -> {
			Long noteID = PlanningDB.id(id);
			// The existence check comes first because upsert would otherwise insert a new note
			// with this id, and a delete of an unknown id would report success.
			if (!PlanningDB.exists(conn, "puc_pagenote", noteID)) {
				throw new ServerException(-1, this, "Page note '" + id + "' not found.");
			}
			if (cols == null) {
				try (PreparedStatement ps = conn.prepareStatement("DELETE FROM puc_pagenote WHERE id = ?")) {
					ps.setLong(1, noteID);
					ps.executeUpdate();
				}
			} else {
				upsert(conn, "puc_pagenote", noteID, cols);
			}
			// The result names the note's id after a delete as well.
			saved(res, noteID);
		});
	}

	// ----------------------------------------------------------------------
	// panel statements
	// ----------------------------------------------------------------------

	/**
	 * Runs the stored panel statement: its named parameters (:name) take the values of params; with whereKey only
	 * the rows whose column whereKey equals whereValue are kept; recursive nests below each row the rows whose
	 * whereKey column equals the row's id.
	 *
	 * @return the rows as XML
	 */
	@Override
	public String execPanelStatement(String sessionID, String panelStatementID, HashMap<String, String> params,
			Boolean recursive, String whereKey, String whereValue) throws ServerException {
		// An empty whereKey means no filter; a non-empty key must match IDENTIFIER, since it is
		// pasted into the SQL as a column name.
		String where = CASUtils.ifnull(whereKey, "");
		if (!where.isEmpty() && !IDENTIFIER.matcher(where).matches()) {
			throw new ServerException(-1, this, "Invalid whereKey '" + whereKey + "'.");
		}
		// Missing params count as an empty map, so any named parameter in the statement then fails
		// the check below.
		Map<String, String> values = params == null ? new HashMap<>() : params;
		try (Connection conn = PlanningDB.open(sessionID, this)) {
			String statement = null;
			try (PreparedStatement ps = conn.prepareStatement("SELECT statement FROM puc_panelstatement WHERE id = ?")) {
				// The statement text is stored in puc_panelstatement and read again on each call.
				ps.setObject(1, PlanningDB.id(panelStatementID), Types.BIGINT);
				try (ResultSet r = ps.executeQuery()) {
					if (r.next()) {
						statement = r.getString(1);
					}
				}
			}
			if (statement == null) {
				throw new ServerException(-1, this, "Panel statement '" + panelStatementID + "' not found.");
			}
			List<String> names = new ArrayList<>();
			Matcher m = NAMED_PARAMETER.matcher(statement);
			// Each occurrence is recorded in order, so a name used twice binds twice. The
			// lookbehind skips a colon that follows a word character or another colon, so "x::int"
			// and "a:b" stay as they are, while "id = :pid" yields pid.
			while (m.find()) {
				if (!values.containsKey(m.group(1))) {
					throw new ServerException(-1, this, "Parameter '" + m.group(1) + "' of panel statement " + panelStatementID + " is missing.");
				}
				names.add(m.group(1));
			}
			// replaceAll resets the matcher and swaps each match for one positional marker, in the
			// same order as names.
			String sql = m.replaceAll("?");
			if (!where.isEmpty()) {
				// The statement becomes a subquery so the filter works on its result columns; the
				// filter value is the last bound parameter.
				sql = "SELECT * FROM (" + sql + ") ps WHERE ps." + where + " = ?";
			}
			StringBuilder sb = new StringBuilder("<rows>");
			// The seen set is shared by the whole recursion and prevents endless nesting when rows
			// point back to an ancestor.
			panelRows(conn, sql, names, values, where.isEmpty() ? null : CASUtils.ifnull(whereValue, ""), Boolean.TRUE.equals(recursive), new HashSet<>(),
					sb);
			return sb.append("</rows>").toString();
		} catch (SQLException e) {
			throw new ServerException(-1, this, "execPanelStatement " + panelStatementID + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Runs the SQL with the named values, plus whereValue when it is not null, and appends each
	 * row; in recursive mode a row with a new id gets, nested inside it, the rows whose whereKey
	 * column equals that id.
	 */
	private void panelRows(Connection conn, String sql, List<String> names, Map<String, String> params, String whereValue,
			boolean recursive, Set<String> seen, StringBuilder sb) throws SQLException {
		List<String> ids = new ArrayList<>();
		List<String> rows = new ArrayList<>();
		// All rows are buffered and the statement closed before any recursion, because the
		// recursion reruns this same SQL on the same connection.
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			int i = 1;
			for (String name : names) {
				ps.setString(i++, params.get(name));
			}
			if (whereValue != null) {
				ps.setString(i, whereValue);
			}
			try (ResultSet r = ps.executeQuery()) {
				ResultSetMetaData md = r.getMetaData();
				while (r.next()) {
					StringBuilder row = new StringBuilder();
					// PlanningDB.rowStart writes the row's opening without closing it and returns
					// the id used for nesting; the loop below closes each row.
					ids.add(PlanningDB.rowStart(r, md, false, row));
					rows.add(row.toString());
				}
			}
		}
		for (int i = 0; i < rows.size(); i++) {
			sb.append(rows.get(i));
			// A null id, or an id already in seen, is written self-closed. Example: row id 1 with
			// one child row id 2 gives <row ...><row ...></row></row>, since the child also opens
			// and then finds no rows of its own.
			if (recursive && ids.get(i) != null && seen.add(ids.get(i))) {
				sb.append('>');
				panelRows(conn, sql, names, params, ids.get(i), true, seen, sb);
				sb.append("</row>");
			} else {
				sb.append("/>");
			}
		}
	}

	// ----------------------------------------------------------------------
	// sizes from the renderer
	// ----------------------------------------------------------------------

	/**
	 * @param documentID the renderer's id of the document
	 * @param pageID the index of the page (the first page is 0)
	 * @return the width and height of the page in points, from the document's spreads
	 */
	@Override
	public String[] getPageSize(String sessionID, String documentID, String pageID) throws ServerException {
		// The first page element whose index equals the trimmed pageID wins; width and height are
		// returned as written in the spread XML.
		for (Element page : pages(sessionID, documentID)) {
			if (page.getAttribute("index").equals(CASUtils.ifnull(pageID, "").trim())) {
				return new String[] { page.getAttribute("width"), page.getAttribute("height") };
			}
		}
		// Reached when no page has that index, an empty document included.
		throw new ServerException(-1, this, "Page '" + pageID + "' of document " + documentID + " not found.");
	}

	/**
	 * @param spreadID the index of the spread (the first spread is 0)
	 * @return the width (of its pages side by side) and height (of the highest page) of the spread in points
	 */
	@Override
	public String[] getSpreadSize(String sessionID, String documentID, String spreadID) throws ServerException {
		double width = 0;
		double height = 0;
		for (Element page : pages(sessionID, documentID)) {
			// A page belongs to the spread named by its parent element's index attribute.
			if (((Element) page.getParentNode()).getAttribute("index").equals(CASUtils.ifnull(spreadID, "").trim())) {
				width += Double.parseDouble(page.getAttribute("width"));
				// Widths add up because the pages sit side by side, and the height is the tallest
				// page. Example: two pages of 595 by 842 give 1190 and 842.
				height = Math.max(height, Double.parseDouble(page.getAttribute("height")));
			}
		}
		// A spread with no pages and one whose pages all have zero width both end here.
		if (width == 0) {
			throw new ServerException(-1, this, "Spread '" + spreadID + "' of document " + documentID + " not found.");
		}
		return new String[] { number(width), number(height) };
	}

	/**
	 * @return the page elements of the document's spread XML
	 */
	private List<Element> pages(String sessionID, String documentID) throws ServerException {
		// The spread XML is fetched in version 2.9, which DocumentSpreadInfo parses.
		String xml = documentBean.getSpreads(sessionID, documentID, "xmlversion:2.9");
		try {
			// getElementsByTagName returns the page elements at any depth, in document order.
			NodeList nodes = DocumentSpreadInfo.parse(xml).getElementsByTagName("page");
			List<Element> pages = new ArrayList<>();
			for (int i = 0; i < nodes.getLength(); i++) {
				pages.add((Element) nodes.item(i));
			}
			return pages;
		} catch (ParserConfigurationException | SAXException | IOException | RuntimeException e) {
			throw new ServerException(-1, this, "The spreads of document " + documentID + " cannot be read: " + e.getMessage(), e);
		}
	}

	private static String number(double value) {
		// Whole values print without a fraction: 1190.0 gives "1190", while 841.89 stays "841.89".
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	// ----------------------------------------------------------------------
	// helpers
	// ----------------------------------------------------------------------

	/**
	 * A change was stored: the cached lists go, the result names the id.
	 */
	private static Result saved(Result res, long id) {
		// The whole cache is emptied, entries of every dataset included, and the next reads
		// rebuild what they need.
		ListCache.clearCache();
		res.rows = 1;
		// The id element is the only content of the result.
		res.xmlresult = "<id>" + id + "</id>";
		return res;
	}

	private static String cacheKey(String sessionID, String... parts) throws ServerException {
		// The session must be a normal one. Its dataset name starts the key, so sessions on the
		// same dataset share entries; for example "main|getDocumentList|12|true|false".
		StringBuilder key = new StringBuilder(SessionInfo.requireNormalSession(sessionID, PublicationsBean.class.getName()).getDataSetName());
		for (String part : parts) {
			key.append('|').append(part);
		}
		return key.toString();
	}

	private static ListResult[] cache(String key, List<ListResult> list) {
		// The same array is stored and returned, so a later hit hands out that array again.
		ListResult[] array = list.toArray(new ListResult[0]);
		ListCache.put(key, array);
		return array;
	}

	/**
	 * @return the id of the referenced row, null when the value is empty or "0"
	 * @throws ServerException when the value names no row of the table
	 */
	private Long reference(Connection conn, String table, String what, String value) throws ServerException, SQLException {
		String v = CASUtils.ifnull(value, "").trim();
		// "0" counts as no reference, the same as an empty value, and whitespace around the value
		// is ignored.
		if (v.isEmpty() || v.equals("0")) {
			return null;
		}
		Long id = PlanningDB.id(v);
		// what names the kind of object in the message, such as "Publication type".
		if (!PlanningDB.exists(conn, table, id)) {
			throw new ServerException(-1, this, what + " '" + value + "' not found.");
		}
		return id;
	}

	/**
	 * @return the parent publication of a publication, or null
	 */
	private static Long parentOf(Connection conn, long publicationID) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SELECT publication_id FROM puc_publication WHERE id = ?")) {
			ps.setLong(1, publicationID);
			try (ResultSet r = ps.executeQuery()) {
				// getObject is checked first because getLong gives 0 for SQL NULL, which would
				// read as a parent with id 0.
				return r.next() && r.getObject(1) != null ? r.getLong(1) : null;
			}
		}
	}

	private static Double decimal(String value) {
		try {
			// Empty, blank or unparsable text gives null, which upsert treats as keeping the
			// stored value.
			return value == null || value.trim().isEmpty() ? null : Double.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Map<String, Object> cols(Object... namesAndValues) {
		Map<String, Object> cols = new LinkedHashMap<>();
		// The arguments alternate name and value, so their count must be even; the LinkedHashMap
		// keeps that order for the SQL that upsert writes.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			cols.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return cols;
	}

	/**
	 * Updates the row with this id, keeping the stored value of each column whose new value is null, or inserts it.
	 */
	private static void upsert(Connection conn, String table, long id, Map<String, Object> cols) throws SQLException {
		// A single existence query decides between UPDATE and INSERT.
		boolean update = PlanningDB.exists(conn, table, id);
		StringBuilder sql = new StringBuilder();
		List<Object> values = new ArrayList<>();
		if (update) {
			sql.append("UPDATE ").append(table).append(" SET ");
			for (Map.Entry<String, Object> col : cols.entrySet()) {
				// Every column is set, but COALESCE keeps the stored value when the new one is
				// null. Example: label "A" and sort null give UPDATE t SET label = COALESCE(?,
				// label), sort = COALESCE(?, sort) WHERE id = ?.
				sql.append(values.isEmpty() ? "" : ", ").append(col.getKey()).append(" = COALESCE(?, ").append(col.getKey()).append(')');
				values.add(col.getValue());
			}
			sql.append(" WHERE id = ?");
		} else {
			StringBuilder marks = new StringBuilder();
			sql.append("INSERT INTO ").append(table).append(" (");
			for (Map.Entry<String, Object> col : cols.entrySet()) {
				// On insert, null columns are left out so the table defaults apply; the same
				// example gives INSERT INTO t (label, id) VALUES (?, ?).
				if (col.getValue() != null) {
					sql.append(col.getKey()).append(", ");
					marks.append("?, ");
					values.add(col.getValue());
				}
			}
			sql.append("id) VALUES (").append(marks).append("?)");
		}
		// The id is bound last in both forms, after the column values.
		values.add(id);
		try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			ps.executeUpdate();
		}
	}

	/**
	 * The publications, documents and (when asked for) pages of a dataset as a tree.
	 */
	private static Tree load(Connection conn, boolean withPages) throws SQLException {
		Tree tree = new Tree();
		// Each list is read in sort and id order, which becomes the order of children.
		read(conn, "SELECT id, publication_id, label, sort, active, deleted FROM puc_publication ORDER BY sort, id", "publication", tree.publications);
		read(conn, "SELECT id, publication_id, label, sort, active, deleted FROM puc_document ORDER BY sort, id", "document", tree.documents);
		if (withPages) {
			// Pages have no active column, so the constant 1 fills that position, and spread_id
			// comes seventh.
			read(conn, "SELECT id, document_id, label, sort, 1, deleted, spread_id FROM puc_page ORDER BY sort, id", "page", tree.pages);
		}
		Map<Long, Node> publications = new HashMap<>();
		Map<Long, Node> documents = new HashMap<>();
		tree.publications.forEach(n -> publications.put(n.id, n));
		tree.documents.forEach(n -> documents.put(n.id, n));
		// Publications are attached before documents, so within a publication its sub-publications
		// come before its documents.
		for (Node n : tree.publications) {
			// A missing or unknown parent, or a publication naming itself, makes a root.
			tree.attach(n, publications.get(n.parent));
		}
		for (Node n : tree.documents) {
			tree.attach(n, publications.get(n.parent));
		}
		for (Node n : tree.pages) {
			// A page whose document is missing becomes a root.
			tree.attach(n, documents.get(n.parent));
		}
		return tree;
	}

	private static void read(Connection conn, String sql, String type, List<Node> nodes) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet r = ps.executeQuery()) {
			while (r.next()) {
				// getObject guards the parent against NULL, which getLong would return as 0.
				Node n = new Node(type, r.getLong(1), r.getObject(2) == null ? null : r.getLong(2), r.getString(3), r.getInt(4), r.getInt(5),
						r.getInt(6));
				// Only pages carry a spread, read from the seventh column.
				n.spread = type.equals("page") ? r.getString(7) : null;
				nodes.add(n);
			}
		}
	}

	/**
	 * The planning objects of a dataset and the roots of their tree.
	 */
	private static class Tree {

		final List<Node> publications = new ArrayList<>();

		final List<Node> documents = new ArrayList<>();

		final List<Node> pages = new ArrayList<>();

		/**
		 * Nodes without a parent in the tree, in the order they were attached: publications, then
		 * documents, then pages.
		 */
		final List<Node> roots = new ArrayList<>();

		void attach(Node n, Node parent) {
			// A node that names itself as parent is treated as having no parent.
			if (parent == null || parent == n) {
				roots.add(n);
			} else {
				parent.children.add(n);
			}
		}

		/**
		 * Only roots of type publication; documents and pages whose parent is missing are left
		 * out.
		 */
		List<Node> topPublications() {
			List<Node> top = new ArrayList<>();
			for (Node n : roots) {
				if (n.type.equals("publication")) {
					top.add(n);
				}
			}
			return top;
		}

		/**
		 * @return the publications and documents in the publication with this id
		 */
		List<Node> children(Long publicationID) {
			// A linear search; an unknown or null id gives a fresh empty list, while a found id
			// gives the node's own children list.
			for (Node n : publications) {
				if (publicationID != null && n.id == publicationID) {
					return n.children;
				}
			}
			return new ArrayList<>();
		}
	}

	/**
	 * A publication, document or page.
	 */
	private static class Node {

		final String type;

		final long id;

		final Long parent;

		final String label;

		final int sort;

		/**
		 * Always 1 for pages, from the load query.
		 */
		final int active;

		final int deleted;

		/**
		 * The spread id, set after construction and only for pages.
		 */
		String spread;

		final List<Node> children = new ArrayList<>();

		Node(String type, long id, Long parent, String label, int sort, int active, int deleted) {
			this.type = type;
			this.id = id;
			this.parent = parent;
			this.label = label;
			this.sort = sort;
			this.active = active;
			this.deleted = deleted;
		}

		/**
		 * A null parent and a null label both become empty text; level is null for flat lists.
		 */
		ListResult toListResult(String level) {
			return new ListResult(type, String.valueOf(id), parent == null ? "" : String.valueOf(parent), CASUtils.ifnull(label, ""),
					String.valueOf(sort), String.valueOf(active), String.valueOf(deleted), level, null);
		}

		/**
		 * Adds this node and, down to the given number of levels, the nodes below it (of one type when type is
		 * given).
		 */
		void flatten(List<ListResult> list, int level, int levels, String type) {
			// Depth first: level counts from 0 at the start node, and a node whose type differs
			// from a given type is skipped along with everything below it.
			if (level >= levels || (type != null && !type.equals(this.type))) {
				return;
			}
			list.add(toListResult(String.valueOf(level)));
			for (Node n : children) {
				n.flatten(list, level + 1, levels, type);
			}
		}

		void collectPublications(Set<Long> ids) {
			// ids.add returns false for an id already collected, which stops the descent;
			// documents and pages end it too.
			if (type.equals("publication") && ids.add(id)) {
				for (Node n : children) {
					n.collectPublications(ids);
				}
			}
		}

		/**
		 * Writes this node and the nodes below it that the filter keeps as nested elements.
		 *
		 * @return the number of elements written
		 */
		int toXML(StringBuilder sb, Predicate<Node> keep) {
			// A node the filter drops is not written, and its children are not visited.
			if (keep != null && !keep.test(this)) {
				return 0;
			}
			// The element name is the node type; only the label is escaped, since the other values
			// are numbers.
			sb.append('<').append(type).append(" id=\"").append(id).append("\" parentID=\"").append(parent == null ? "" : parent)
					.append("\" label=\"").append(CASUtils.string2attribute(CASUtils.ifnull(label, ""))).append("\" sort=\"").append(sort)
					.append("\" active=\"").append(active).append("\" deleted=\"").append(deleted).append('"');
			if (spread != null) {
				sb.append(" spreadID=\"").append(CASUtils.string2attribute(spread)).append('"');
			}
			sb.append('>');
			// The count starts at 1 for this node, so a publication with one kept document returns
			// 2.
			int count = 1;
			for (Node n : children) {
				count += n.toXML(sb, keep);
			}
			sb.append("</").append(type).append('>');
			return count;
		}
	}
}
