/*
 * Reads and writes the element catalog table and its site location table through the query and
 * update calls inherited from DBCmdHandler. Every element read uses one select that adds the site
 * name as a subquery column. buildElement turns each row into an Element and returns whatever
 * ElementBuilder.buildElement gives for it. The static finders run either on a handler the caller
 * passes or on one they open and close themselves, and they turn a database error into a log entry
 * and an empty or null answer. The instance methods throw CSMDBException instead. Inserts and
 * updates whose values may be null go through SessionDBCmdHandler.updateWithNulls.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Element.SpaceEfficientType;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.SiteLocation;
import com.ibm.csm.server.log.RMLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The database commands of the element catalog: the elements (storage systems, their parts and
 * volumes) and the site locations of storage systems (schema EC). The finders log a database
 * error and answer as if nothing was found.
 */
public class ECDBCmdHandler extends DBCmdHandler {

	/**
	 * Public so that other handlers can name these tables in their own joins, as
	 * SessionDBCmdHandler does with the elements and site locations.
	 */
	public static final String TABLE_ELEMENTS = "EC.ELEMENTS";
	public static final String TABLE_SITE_LOCATION = "EC.SITELOCATION";

	/**
	 * A select column that gives the name of an element's site location as SITENAME.
	 */
	public static final String QUERY_ELEMENT_SITE_NAME = "(select " + TABLE_SITE_LOCATION + ".SITENAME from "
			+ TABLE_SITE_LOCATION + " where " + TABLE_SITE_LOCATION + ".SITELOCATIONID = " + TABLE_ELEMENTS
			+ ".SITELOCATIONID) as SITENAME";

	/**
	 * Every element read starts from this select, so each row holds all element columns plus
	 * SITENAME. The scalar subquery gives a null SITENAME when the element's SITELOCATIONID names
	 * no site location row.
	 */
	private static final String SELECT_ELEMENTS = "select " + TABLE_ELEMENTS + ".*, " + QUERY_ELEMENT_SITE_NAME
			+ " from " + TABLE_ELEMENTS;

	/**
	 * The order matches the sixteen values insertElement binds, plus the literal 0 for PROTECTED,
	 * so a new element always starts unprotected. A column added here needs a value and a
	 * placeholder in the same place there.
	 */
	private static final String ELEMENT_COLUMNS = "INTERNALNAME, ELEMENTID, ELEMENTTYPE, PARENTID, SUPERPARENTID, NICKNAME, BASETYPE, SPECIFICTYPE1,"
			+ " CAPACITY, CAPACITYTYPE, ISALIVE, SITELOCATIONID, SPACEEFFICIENT, GRAINSIZE, ZATTACHED, MANUFACTURER, PROTECTED";

	/**
	 * Escapes the LIKE wildcards of a value that are meant literally, for a pattern given with
	 * ESCAPE '\': a backslash and an underscore. '%' stays the wildcard.
	 */
	public static String buildStringWithWildcardEscapes(String value) {
		// Backslashes are replaced first; done second, that step would double the escape added
		// before each underscore. Example: a_b becomes a\_b, so the pattern matches the literal
		// text a_b and not a1b.
		return value.replace("\\", "\\\\").replace("_", "\\_");
	}

	/**
	 * @return a LIKE pattern (ESCAPE '\') for a nickname mask, where '*' matches any text
	 */
	private static String maskToPattern(String mask) {
		// Escaping runs before '*' becomes '%', so a literal '%' in the mask also stays a
		// wildcard. Example: the mask vol_* becomes vol\_%, which matches vol_1 and vol_abc but
		// not vol1.
		return buildStringWithWildcardEscapes(mask).replace("*", "%");
	}

	/**
	 * Reads columns by name, so the column order of SELECT_ELEMENTS does not matter here. The
	 * SITENAME column that the select adds is not read.
	 */
	private static Element buildElement(ResultSet rs) throws SQLException {
		Element e = new Element(rs.getString("ELEMENTID"));
		e.setInternalName(rs.getString("INTERNALNAME"));
		e.setElementType(rs.getString("ELEMENTTYPE"));
		e.setParentID(rs.getString("PARENTID"));
		e.setSuperParentID(rs.getString("SUPERPARENTID"));
		e.setNickname(rs.getString("NICKNAME"));
		e.setBaseType(rs.getString("BASETYPE"));
		e.setSpecificType(rs.getString("SPECIFICTYPE1"));
		// getLong and getInt give 0 for SQL NULL, so a missing capacity, site location or grain
		// size reads as 0. findSiteLocation takes site location 0 to mean none.
		e.setCapacity(rs.getLong("CAPACITY"));
		e.setCapacityType(rs.getString("CAPACITYTYPE"));
		// Flags are stored as integers, and any nonzero value reads as true, matching the 1 and 0
		// that the writers store.
		e.setIsAlive(rs.getInt("ISALIVE") != 0);
		e.setSiteLocationID(rs.getInt("SITELOCATIONID"));
		String spaceEfficient = rs.getString("SPACEEFFICIENT");
		// The stored text is an enum constant name as written by insertElement or
		// updateElementExceptSiteLocation. valueOf throws IllegalArgumentException for text that
		// names no constant, and NULL stays null.
		e.setSpaceEfficientType(spaceEfficient == null ? null : SpaceEfficientType.valueOf(spaceEfficient));
		e.setGrainsize(rs.getInt("GRAINSIZE"));
		e.setZAttached(rs.getInt("ZATTACHED") != 0);
		e.setManufacturer(rs.getString("MANUFACTURER"));
		e.setProtected(rs.getInt("PROTECTED") != 0);
		return ElementBuilder.buildElement(e);
	}

	/**
	 * Runs a query that selects element rows and builds an element from each.
	 */
	public static List<Element> findElements(ECDBCmdHandler db, String query, boolean trace) throws CSMDBException {
		// The caller's query text runs as given with no bound values, so it must select every
		// column buildElement reads by name.
		return db.elements(query, null);
	}

	/**
	 * Shared by every element read. It builds one element per row in the order the database
	 * returns them. The result set is closed in finally whether building succeeds or a
	 * SQLException is turned into a CSMDBException.
	 */
	private List<Element> elements(String sql, Object[] args) throws CSMDBException {
		ResultSet rs = query(sql, args);
		try {
			List<Element> elements = new ArrayList<Element>();
			while (rs.next()) {
				elements.add(buildElement(rs));
			}
			return elements;
		} catch (SQLException e) {
			throw handleSQLException(e);
		} finally {
			DBUtility.closeResultSet(rs, "ECDBCmdHandler.elements");
		}
	}

	/**
	 * Runs the element query on the given handler, or on a handler of its own when none is given;
	 * a database error is logged and gives an empty list.
	 */
	private static List<Element> find(ECDBCmdHandler db, String where, Object[] args) {
		// When the caller passes no handler, one is opened here and closed in finally. A handler
		// the caller passes stays open, so several finders can share one connection that the
		// caller closes once.
		ECDBCmdHandler handler = db == null ? new ECDBCmdHandler() : db;
		try {
			// The where text is appended as it stands, so callers put only '?' markers in it and
			// pass the searched values as bound arguments.
			return handler.elements(SELECT_ELEMENTS + " where " + where, args);
		} catch (CSMDBException e) {
			RMLog.log.exception("ECDBCmdHandler", "find", e);
			return new ArrayList<Element>();
		} finally {
			if (db == null) {
				closeQuietly(handler);
			}
		}
	}

	/**
	 * When several rows match, the single-element finders keep the first row returned. None of
	 * their queries has an order by.
	 */
	private static Element first(List<Element> elements) {
		return elements.isEmpty() ? null : elements.get(0);
	}

	/**
	 * A close failure is logged and swallowed, so it never replaces the result or the exception of
	 * the code that opened the handler.
	 */
	private static void closeQuietly(DBCmdHandler db) {
		try {
			db.close();
		} catch (CSMDBException e) {
			RMLog.log.exception("ECDBCmdHandler", "closeQuietly", e);
		}
	}

	public static Element findElementByElementID(String elementID) {
		return findElementByElementID(null, elementID);
	}

	/**
	 * @param elementID the ID of the element; a '%' in it matches any text
	 */
	public static Element findElementByElementID(ECDBCmdHandler db, String elementID) {
		// Escapes backslash and underscore but not '%', so an ID containing '%' acts as a pattern
		// and the first match is returned. An ID without '%' matches only itself.
		return first(find(db, "ELEMENTID like ? ESCAPE '\\'", new Object[] { buildStringWithWildcardEscapes(elementID) }));
	}

	/**
	 * @param key the internal name of the element
	 */
	public static Element findElementByKey(String key) {
		return findElementByKey(null, key);
	}

	public static Element findElementByKey(ECDBCmdHandler db, String key) {
		return first(find(db, "INTERNALNAME = ?", new Object[] { key }));
	}

	public static List<Element> findElementByParentID(ECDBCmdHandler db, String parentID) {
		return find(db, "PARENTID = ?", new Object[] { parentID });
	}

	public static Element findFirstElementByParentID(String parentID) {
		return first(find(null, "PARENTID = ?", new Object[] { parentID }));
	}

	public static Element findFirstElementByParentIDAndIsZOS(String parentID, boolean isZOS) {
		// ZATTACHED is stored as 1 or 0, so the flag is turned into that number before it is
		// compared.
		return first(find(null, "PARENTID = ? and ZATTACHED = ?", new Object[] { parentID, isZOS ? 1 : 0 }));
	}

	public static List<Element> findElementBySuperParentID(String superParentID) {
		// Leaves out the row whose own ID equals the super parent ID.
		// findAllElementsForSuperParentIDForPopulators includes that row.
		return find(null, "SUPERPARENTID = ? and ELEMENTID <> ?", new Object[] { superParentID, superParentID });
	}

	public static List<Element> findElementBySuperParentIDAndBaseType(String superParentID, String baseType) {
		return find(null, "SUPERPARENTID = ? and BASETYPE = ?", new Object[] { superParentID, baseType });
	}

	/**
	 * @return the elements of the storage system, itself included, as the populators compare them
	 */
	public static List<Element> findAllElementsForSuperParentIDForPopulators(String superParentID) {
		// The or clause picks up the storage system's own row whatever its SUPERPARENTID holds,
		// together with every row under it.
		return find(null, "SUPERPARENTID = ? or ELEMENTID = ?", new Object[] { superParentID, superParentID });
	}

	/**
	 * @return every element by its internal name
	 */
	public static Map<String, Element> findAllElementsAsMap(ECDBCmdHandler db, boolean trace) {
		Map<String, Element> map = new HashMap<String, Element>();
		// The where clause 1 = 1 matches every row. Elements that share an internal name overwrite
		// one another in the map, so the last one read is kept.
		for (Element e : find(db, "1 = 1", null)) {
			map.put(e.getInternalName(), e);
		}
		return map;
	}

	/**
	 * @param superParentID the storage system to look in, or null for all
	 * @param inSuperParent true to look only in the storage system superParentID
	 * @return the elements of the base type whose nickname matches the mask ('*' matches any text)
	 */
	public List<Element> findElementsByNicknameMask(String nicknameMask, String baseType, String superParentID,
			boolean inSuperParent) throws CSMDBException {
		// When inSuperParent is false or superParentID is null, the search covers every storage
		// system. Example: baseType volume with mask db* finds volumes named db1 or dbdata
		// anywhere.
		if (inSuperParent && superParentID != null) {
			return elements(SELECT_ELEMENTS + " where BASETYPE = ? and SUPERPARENTID = ? and NICKNAME like ? ESCAPE '\\'",
					new Object[] { baseType, superParentID, maskToPattern(nicknameMask) });
		}
		return elements(SELECT_ELEMENTS + " where BASETYPE = ? and NICKNAME like ? ESCAPE '\\'",
				new Object[] { baseType, maskToPattern(nicknameMask) });
	}

	/**
	 * @return the element when its nickname matches the mask (or the mask is null), else null
	 */
	public Element checkElementNicknameMask(String elementID, String nicknameMask) throws CSMDBException {
		// A null mask means no nickname test, so any element with this ID is returned. The ID is
		// compared exactly here, not as a pattern.
		if (nicknameMask == null) {
			return first(elements(SELECT_ELEMENTS + " where ELEMENTID = ?", new Object[] { elementID }));
		}
		return first(elements(SELECT_ELEMENTS + " where ELEMENTID = ? and NICKNAME like ? ESCAPE '\\'",
				new Object[] { elementID, maskToPattern(nicknameMask) }));
	}

	/**
	 * @return the name of a session the volume is in, or null
	 */
	public String checkElementInSession(String elementID) throws CSMDBException {
		// Any point row with the volume's ID counts. When the volume is in several sessions, the
		// session name of the first row returned is given.
		ResultSet rs = query("select SESSIONNAME from " + SessionDBCmdHandler.TABLE_POINT + " where POINTID = ?",
				new Object[] { elementID });
		try {
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			throw handleSQLException(e);
		} finally {
			DBUtility.closeResultSet(rs, "ECDBCmdHandler.checkElementInSession");
		}
	}

	/**
	 * capacity arrives as text and Long.valueOf parses it, so text that is not a whole number
	 * throws NumberFormatException before anything is written. Nulls such as a missing parent or
	 * space-efficient type are written as NULL by updateWithNulls.
	 */
	public void insertElement(String internalName, String elementID, String elementType, String parentID,
			String superParentID, String nickname, String baseType, String specificType, String capacity,
			String capacityType, boolean isAlive, int siteLocationID, SpaceEfficientType spaceEfficientType,
			int grainsize, boolean zAttached, String manufacturer) throws CSMDBException {
		SessionDBCmdHandler.updateWithNulls(this, "insert into " + TABLE_ELEMENTS + " (" + ELEMENT_COLUMNS
				+ ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)",
				new Object[] { internalName, elementID, elementType, parentID, superParentID, nickname, baseType,
						specificType, Long.valueOf(capacity), capacityType, isAlive ? 1 : 0, siteLocationID,
						spaceEfficientType == null ? null : spaceEfficientType.name(), grainsize, zAttached ? 1 : 0,
						manufacturer });
	}

	/**
	 * Stores the element's values, keyed by its internal name; its site location and protection
	 * stay as they are.
	 */
	public void updateElementExceptSiteLocation(Element e) throws CSMDBException {
		// The row is found by INTERNALNAME, so this can change the element ID but not the internal
		// name. changeElement changes both, finding the row by the old ID.
		SessionDBCmdHandler.updateWithNulls(this, "update " + TABLE_ELEMENTS + " set ELEMENTID = ?, ELEMENTTYPE = ?, PARENTID = ?,"
				+ " SUPERPARENTID = ?, NICKNAME = ?, BASETYPE = ?, SPECIFICTYPE1 = ?, CAPACITY = ?, CAPACITYTYPE = ?, ISALIVE = ?,"
				+ " SPACEEFFICIENT = ?, GRAINSIZE = ?, ZATTACHED = ?, MANUFACTURER = ? where INTERNALNAME = ?",
				new Object[] { e.getElementID(), e.getElementType(), e.getParentID(), e.getSuperParentID(), e.getNickname(),
						e.getBaseType(), e.getSpecificType(), e.getCapacity(), e.getCapacityType(), e.getIsAlive() ? 1 : 0,
						e.getSpaceEfficientType().name(), e.getGrainsize(), e.isZAttached() ? 1 : 0, e.getManufacturer(),
						e.getInternalName() });
	}

	/**
	 * Gives the element with the original ID the new ID, internal name and parents of the element.
	 */
	public static void changeElement(DBCmdHandler db, String originalElementID, Element element) throws CSMDBException {
		// Only the four identity columns change, and the other stored values stay.
		// SessionDBCmdHandler.changeVolumes changes an ID in the session tables; this changes only
		// the element table.
		SessionDBCmdHandler.updateWithNulls(db, "update " + TABLE_ELEMENTS
				+ " set ELEMENTID = ?, INTERNALNAME = ?, PARENTID = ?, SUPERPARENTID = ? where ELEMENTID = ?",
				new Object[] { element.getElementID(), element.getInternalName(), element.getParentID(),
						element.getSuperParentID(), originalElementID });
	}

	public void updateElementParentInfoByParent(String oldParentID, String newParentID, String superParentID)
			throws CSMDBException {
		// Moves every child of the old parent at once and sets their super parent too. The old
		// parent's own row is not touched.
		update("update " + TABLE_ELEMENTS + " set PARENTID = ?, SUPERPARENTID = ? where PARENTID = ?",
				new Object[] { newParentID, superParentID, oldParentID });
	}

	public void updateElementLife(String internalName, boolean isAlive) throws CSMDBException {
		update("update " + TABLE_ELEMENTS + " set ISALIVE = ? where INTERNALNAME = ?",
				new Object[] { isAlive ? 1 : 0, internalName });
	}

	/**
	 * Changes every row whose SUPERPARENTID matches. Unlike deleteElementBySuperParentID, it does
	 * not also match the row by its ELEMENTID.
	 */
	public void updateElementLifeBySuperParentID(String superParentID, boolean isAlive) throws CSMDBException {
		update("update " + TABLE_ELEMENTS + " set ISALIVE = ? where SUPERPARENTID = ?",
				new Object[] { isAlive ? 1 : 0, superParentID });
	}

	/**
	 * Changes the protection of a volume that is in no session.
	 *
	 * @return the number of volumes changed: 0 when the volume is in a session or does not exist
	 */
	public int updateElementProtection(String elementID, boolean isProtected, String userName) throws CSMDBException {
		// Logs at debug level who asked for the change before the update runs.
		RMLog.log.debug("ECDBCmdHandler", "updateElementProtection", elementID + " protected=" + isProtected + " by " + userName);
		// The subquery puts the session check and the change in one statement. A volume counts as
		// in a session if any point row in any session carries its ID. Example: a volume in no
		// session, with isProtected true, gets PROTECTED = 1 and the method returns 1.
		return update("update " + TABLE_ELEMENTS + " set PROTECTED = ? where ELEMENTID = ? and ELEMENTID not in (select POINTID from "
				+ SessionDBCmdHandler.TABLE_POINT + ")", new Object[] { isProtected ? 1 : 0, elementID });
	}

	public void deleteElement(String internalName) throws CSMDBException {
		update("delete from " + TABLE_ELEMENTS + " where INTERNALNAME = ?", new Object[] { internalName });
	}

	/**
	 * Removes the storage system's elements and the storage system itself.
	 */
	public void deleteElementBySuperParentID(String superParentID) throws CSMDBException {
		// Matches the same rows that findAllElementsForSuperParentIDForPopulators returns:
		// everything under the storage system plus its own row.
		update("delete from " + TABLE_ELEMENTS + " where SUPERPARENTID = ? or ELEMENTID = ?",
				new Object[] { superParentID, superParentID });
	}

	// ---------------------------------------------------------------- site locations

	public static SiteLocation findSiteLocationByID(DBCmdHandler db, Integer siteLocationID) {
		// Unlike findSiteLocation, this runs on the caller's handler, leaves it open, and turns
		// either kind of error into a log entry and null.
		ResultSet rs = null;
		try {
			// If the query throws, rs stays null and finally passes that null to closeResultSet.
			rs = db.query("select SITELOCATIONID, SITENAME from " + TABLE_SITE_LOCATION + " where SITELOCATIONID = ?",
					new Object[] { siteLocationID });
			return rs.next() ? new SiteLocation(rs.getInt(1), rs.getString(2)) : null;
		} catch (SQLException e) {
			RMLog.log.exception("ECDBCmdHandler", "findSiteLocationByID", e);
			return null;
		} catch (CSMDBException e) {
			RMLog.log.exception("ECDBCmdHandler", "findSiteLocationByID", e);
			return null;
		} finally {
			DBUtility.closeResultSet(rs, "ECDBCmdHandler.findSiteLocationByID");
		}
	}

	/**
	 * @return the site location of the storage system of the element, or null when it has none
	 */
	public SiteLocation findSiteLocation(Element e) throws CSMDBException {
		// The storage system's site location takes precedence. It is used when the element has a
		// super parent and that row exists; otherwise the element's own SITELOCATIONID is used.
		Element box = e.getSuperParentID() == null ? null
				: first(elements(SELECT_ELEMENTS + " where ELEMENTID = ?", new Object[] { e.getSuperParentID() }));
		int id = (box == null ? e : box).getSiteLocationID();
		// 0 is what buildElement reads for a NULL SITELOCATIONID, so it means no site location and
		// no query is run.
		if (id == 0) {
			return null;
		}
		ResultSet rs = query("select SITELOCATIONID, SITENAME from " + TABLE_SITE_LOCATION + " where SITELOCATIONID = ?",
				new Object[] { id });
		try {
			return rs.next() ? new SiteLocation(rs.getInt(1), rs.getString(2)) : null;
		} catch (SQLException ex) {
			throw handleSQLException(ex);
		} finally {
			DBUtility.closeResultSet(rs, "ECDBCmdHandler.findSiteLocation");
		}
	}

	/**
	 * Opens and closes its own handler and passes a database error on to the caller. It builds the
	 * common SiteLocation type, not the db.objects one that the other finders return.
	 */
	public static List<com.ibm.csm.common.SiteLocation> findAllSiteLocations() throws CSMDBException {
		ECDBCmdHandler db = new ECDBCmdHandler();
		ResultSet rs = null;
		try {
			List<com.ibm.csm.common.SiteLocation> locations = new ArrayList<com.ibm.csm.common.SiteLocation>();
			rs = db.query("select SITELOCATIONID, SITENAME from " + TABLE_SITE_LOCATION);
			while (rs.next()) {
				locations.add(new com.ibm.csm.common.SiteLocation(rs.getInt(1), rs.getString(2)));
			}
			return locations;
		} catch (SQLException e) {
			throw handleSQLException(e);
		} finally {
			DBUtility.closeResultSet(rs, "ECDBCmdHandler.findAllSiteLocations");
			closeQuietly(db);
		}
	}

	/**
	 * Removes only the site location row. Elements that carry this ID keep it, and the session
	 * references are removed by SessionDBCmdHandler.deleteLocationIDs.
	 */
	public static void removeSiteLocation(ECDBCmdHandler db, int siteLocationID) throws CSMDBException {
		db.update("delete from " + TABLE_SITE_LOCATION + " where SITELOCATIONID = ?", new Object[] { siteLocationID });
	}
}
