/*
 * Stores the state of the session layer in relational tables through the inherited query and
 * update calls. Static methods open their own SessionDBCmdHandler and close it in finally.
 * Instance methods, and static ones that take a DBCmdHandler, run on the caller's handler, so
 * several changes can share one handler. Reads go through list with one RowMapper per row type,
 * and queryListQuietly turns a database error into a log entry and an empty list. Writes whose
 * values may be null go through updateWithNulls, which ECDBCmdHandler also uses. Objects such as
 * copy rules, driver controls and last results are bound as they are and read back with
 * DBUtility.bytesToObject.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.common.net.HostPort;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.RMLog;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.AsyncSourceInfo;
import com.ibm.csm.server.db.objects.CopysetLocal;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.PointLocal;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.db.objects.SessionSiteLocation;
import com.ibm.csm.server.db.objects.SiteLocation;
import com.ibm.csm.server.session.driver.DriverControl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database commands of the session layer: server properties, alert notification settings,
 * sessions, sequences, drivers, copy sets, points and pairs (schema REPMGR).
 */
public class SessionDBCmdHandler extends DBCmdHandler {

	/**
	 * Public so that other handlers can name these tables; ECDBCmdHandler, for example, queries
	 * TABLE_POINT to tell whether a volume is in a session.
	 */
	public static final String TABLE_PROPERTIES = "REPMGR.PROPERTIES";
	public static final String TABLE_SNMP_MANAGERS = "REPMGR.SNMPMANAGERS";
	public static final String TABLE_EMAIL_ADDRESSES = "REPMGR.EMAILADDRESSES";

	/**
	 * Keys of rows in the NAME/VALUE properties table.
	 */
	private static final String PROPERTY_HEARTBEAT = "heartbeat";
	private static final String PROPERTY_PST_COPIER = "pst_copier";
	private static final String PROPERTY_SMTP_SERVER = "smtpServer";
	private static final String PROPERTY_SMTP_PORT = "smtpPort";
	private static final String PROPERTY_REPLYTO = "replytoAddress";

	/**
	 * The table holds one row per name. setProperty chooses between the insert form and the update
	 * form by first running the find.
	 */
	private static final String SQL_FIND_PROPERTY = "select VALUE from " + TABLE_PROPERTIES + " where NAME = ?";
	private static final String SQL_INSERT_PROPERTY = "insert into " + TABLE_PROPERTIES + " (NAME, VALUE) values (?, ?)";
	private static final String SQL_UPDATE_PROPERTY = "update " + TABLE_PROPERTIES + " set VALUE = ? where NAME = ?";
	private static final String SQL_DELETE_PROPERTY = "delete from " + TABLE_PROPERTIES + " where NAME = ?";

	/**
	 * @return the value of the server property, or null if it is not set or cannot be read
	 */
	public static String findPropertySetting(String name) {
		// Opens a handler for this one read and always closes it, whether the read succeeds or
		// fails.
		SessionDBCmdHandler db = new SessionDBCmdHandler();
		try {
			return db.findProperty(name);
		} catch (CSMDBException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findPropertySetting", e);
			return null;
		} finally {
			closeQuietly(db);
		}
	}

	/**
	 * Returns VALUE from the first row with that name. A missing row and a stored NULL both give
	 * null, and setProperty treats null as not set.
	 */
	private String findProperty(String name) throws CSMDBException {
		ResultSet rs = query(SQL_FIND_PROPERTY, new Object[] { name });
		try {
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			throw handleSQLException(e);
		} finally {
			closeQuietly(rs);
		}
	}

	public void insertPropertySetting(String name, String value) throws CSMDBException {
		update(SQL_INSERT_PROPERTY, new Object[] { name, value });
	}

	public void updatePropertySetting(String name, String value) throws CSMDBException {
		// The bound values come in SQL order: the value first, then the name.
		update(SQL_UPDATE_PROPERTY, new Object[] { value, name });
	}

	/**
	 * Stores the property, inserting it when it is not set.
	 */
	private static void setProperty(String name, String value) throws CSMDBException {
		// The find decides between insert and update, so setting a name that already exists
		// rewrites its row rather than adding a second one.
		SessionDBCmdHandler db = new SessionDBCmdHandler();
		try {
			if (db.findProperty(name) == null) {
				db.insertPropertySetting(name, value);
			} else {
				db.updatePropertySetting(name, value);
			}
		} finally {
			closeQuietly(db);
		}
	}

	/**
	 * Deleting a name that is not set changes no row and raises no error.
	 */
	private static void removeProperty(String name) throws CSMDBException {
		SessionDBCmdHandler db = new SessionDBCmdHandler();
		try {
			db.update(SQL_DELETE_PROPERTY, new Object[] { name });
		} finally {
			closeQuietly(db);
		}
	}

	/**
	 * @return "on" or "off"; a heartbeat that was never set is off
	 */
	public static String findHeartbeatSetting() {
		// Example: with no heartbeat row, or when the read fails, this returns off; a stored on is
		// returned as it is.
		String value = findPropertySetting(PROPERTY_HEARTBEAT);
		return value == null ? "off" : value;
	}

	/**
	 * Writes the heartbeat setting again, so that a standby that was just synchronized gets it.
	 */
	public static boolean redoHeartbeatSetting() {
		return redoProperty(PROPERTY_HEARTBEAT);
	}

	/**
	 * Writes the PST copier setting again, so that a standby that was just synchronized gets it.
	 */
	public static boolean redoPSTCopierSetting() {
		return redoProperty(PROPERTY_PST_COPIER);
	}

	/**
	 * A property that is not set, or cannot be read, has nothing to write again and gives true.
	 * false comes only when the write itself fails.
	 */
	private static boolean redoProperty(String name) {
		String value = findPropertySetting(name);
		if (value == null) {
			return true;
		}
		try {
			setProperty(name, value);
			return true;
		} catch (CSMDBException e) {
			RMLog.log.exception("SessionDBCmdHandler", "redoProperty", e);
			return false;
		}
	}

	public void enablePSTCopier() throws CSMDBException {
		setPSTCopier("enabled");
	}

	public void disablePSTCopier() throws CSMDBException {
		setPSTCopier("disabled");
	}

	/**
	 * Runs on this handler, unlike the static setProperty. The stored values are enabled and
	 * disabled.
	 */
	private void setPSTCopier(String value) throws CSMDBException {
		if (findProperty(PROPERTY_PST_COPIER) == null) {
			insertPropertySetting(PROPERTY_PST_COPIER, value);
		} else {
			updatePropertySetting(PROPERTY_PST_COPIER, value);
		}
	}

	public void insertSnmpManager(String hostname, int port) throws CSMDBException {
		update("insert into " + TABLE_SNMP_MANAGERS + " (HOSTNAME, PORT) values (?, ?)",
				new Object[] { hostname, Integer.valueOf(port) });
	}

	public void deleteSnmpManager(String hostname, int port) throws CSMDBException {
		update("delete from " + TABLE_SNMP_MANAGERS + " where HOSTNAME = ? and PORT = ?",
				new Object[] { hostname, Integer.valueOf(port) });
	}

	/**
	 * @return the SNMP managers traps are sent to; none when they cannot be read
	 */
	public static Collection<HostPort> findSnmpManagers() {
		return queryListQuietly("select HOSTNAME, PORT from " + TABLE_SNMP_MANAGERS, null, new RowMapper<HostPort>() {
			public HostPort map(ResultSet rs) throws SQLException {
				return new HostPort(rs.getString(1), rs.getInt(2));
			}
		});
	}

	/**
	 * The two properties are written on separate handlers one after the other. getSmtpServer needs
	 * both, so until the port is written the server reads as not set.
	 */
	public static void insertSmtpServer(String server, int port) throws CSMDBException {
		setProperty(PROPERTY_SMTP_SERVER, server);
		setProperty(PROPERTY_SMTP_PORT, Integer.toString(port));
	}

	public static void removeSmtpServer() throws CSMDBException {
		removeProperty(PROPERTY_SMTP_SERVER);
		removeProperty(PROPERTY_SMTP_PORT);
	}

	/**
	 * @return the SMTP server, or null if none is set
	 */
	public static HostPort getSmtpServer() throws CSMDBException {
		SessionDBCmdHandler db = new SessionDBCmdHandler();
		try {
			String server = db.findProperty(PROPERTY_SMTP_SERVER);
			String port = db.findProperty(PROPERTY_SMTP_PORT);
			if (server == null || port == null) {
				return null;
			}
			// parseInt throws NumberFormatException when the stored port is not a whole number.
			return new HostPort(server, Integer.parseInt(port));
		} finally {
			closeQuietly(db);
		}
	}

	public static void setReplytoAddress(String address) throws CSMDBException {
		setProperty(PROPERTY_REPLYTO, address);
	}

	public static void removeReplytoAddress() throws CSMDBException {
		removeProperty(PROPERTY_REPLYTO);
	}

	public static String getReplytoAddress() throws CSMDBException {
		SessionDBCmdHandler db = new SessionDBCmdHandler();
		try {
			return db.findProperty(PROPERTY_REPLYTO);
		} finally {
			closeQuietly(db);
		}
	}

	/**
	 * Each address is inserted on its own. A failure stops the loop, and the addresses inserted
	 * before it stay.
	 */
	public static void addEmailAlertAddresses(Collection<String> addresses) throws CSMDBException {
		SessionDBCmdHandler db = new SessionDBCmdHandler();
		try {
			for (String address : addresses) {
				db.update("insert into " + TABLE_EMAIL_ADDRESSES + " (ADDRESS) values (?)", new Object[] { address });
			}
		} finally {
			closeQuietly(db);
		}
	}

	public static void removeEmailAlertAddress(String address) throws CSMDBException {
		SessionDBCmdHandler db = new SessionDBCmdHandler();
		try {
			db.update("delete from " + TABLE_EMAIL_ADDRESSES + " where ADDRESS = ?", new Object[] { address });
		} finally {
			closeQuietly(db);
		}
	}

	public static Collection<String> getEmailAlertAddresses() throws CSMDBException {
		SessionDBCmdHandler db = new SessionDBCmdHandler();
		ResultSet rs = null;
		try {
			List<String> addresses = new ArrayList<String>();
			rs = db.query("select ADDRESS from " + TABLE_EMAIL_ADDRESSES);
			while (rs.next()) {
				addresses.add(rs.getString(1));
			}
			return addresses;
		} catch (SQLException e) {
			throw handleSQLException(e);
		} finally {
			// The result set is closed before the handler it came from.
			closeQuietly(rs);
			closeQuietly(db);
		}
	}

	// ---------------------------------------------------------------- sessions and groups

	public static final String TABLE_SESSION = "REPMGR.SESSION";
	public static final String TABLE_SESSION_GROUP = "REPMGR.SESSIONGROUP";
	public static final String TABLE_SEQUENCE = "REPMGR.SEQUENCE";
	public static final String TABLE_DRIVER = "REPMGR.DRIVER";
	public static final String TABLE_COPYSET = "REPMGR.COPYSET";
	public static final String TABLE_POINT = "REPMGR.POINT";
	public static final String TABLE_PAIR = "REPMGR.PAIR";
	public static final String TABLE_SESSION_SITE_LOCATION = "REPMGR.SESSIONSITELOCATION";

	/**
	 * Each list serves both as the select list and as the insert column list. Its order must match
	 * the value arrays of the matching insert method.
	 */
	private static final String SESSION_COLUMNS = "SESSIONNAME, DESCRIPTION, COPYRULES, STATE, NUMACTIVEDRIVERS, INUSE, INGENERATE, CMDBEINGPROCESSED, PRODUCTIONROLE, GROUPNAME";
	private static final String DRIVER_COLUMNS = "DRIVERID, TYPE, ISSHADOWING, CONTROLCLASS, NUMBEROFPAIRS, CGINFO, SEQUENCENAME, SESSIONNAME, ISDEFINED, TIMESTAMP, INUSE, HWCGNAME, SECONDARYCGNAME, ISNEW";
	private static final String COPYSET_COLUMNS = "COPYSETID, COPYSETKEY, CONSISTENCYLEVEL, SESSIONNAME, INGAME, ISVALID, LASTRESULT, ISVERIFIED";
	private static final String POINT_COLUMNS = "POINTID, POINTNUMBER, SESSIONNAME, COPYSETID";
	private static final String PAIR_COLUMNS = "SOURCEID, TARGETID, COPYSETID, SESSIONNAME, SEQUENCENAME, DRIVERID, STATE, PENDINGSTATE, ISNEW, TIMESTAMP, ISSHADOWING, ISCONSISTENT, ISINHWCG, DIRECTION, PENDINGREASONCODE, LASTRESULT, CHECKMTFAILOVER";

	/**
	 * Builds one object from the current row of a result set.
	 */
	private interface RowMapper<T> {
		/**
		 * Called once per row, after rs.next has moved onto it. It must not move the cursor
		 * itself.
		 */
		T map(ResultSet rs) throws SQLException;
	}

	/**
	 * Runs the query on its own handler and maps every row.
	 */
	private static <T> List<T> queryList(String sql, Object[] args, RowMapper<T> mapper) throws CSMDBException {
		// Opens a handler, reads every row, and closes the handler in finally. A database error
		// reaches the caller as CSMDBException.
		SessionDBCmdHandler db = new SessionDBCmdHandler();
		try {
			return db.list(sql, args, mapper);
		} finally {
			closeQuietly(db);
		}
	}

	/**
	 * The result set is closed in finally, even when a mapper throws.
	 */
	private <T> List<T> list(String sql, Object[] args, RowMapper<T> mapper) throws CSMDBException {
		ResultSet rs = query(sql, args);
		try {
			List<T> result = new ArrayList<T>();
			while (rs.next()) {
				result.add(mapper.map(rs));
			}
			return result;
		} catch (SQLException e) {
			throw handleSQLException(e);
		} finally {
			closeQuietly(rs);
		}
	}

	/**
	 * As queryList, for the finders whose callers expect no database error: an error is logged
	 * and gives an empty list.
	 */
	private static <T> List<T> queryListQuietly(String sql, Object[] args, RowMapper<T> mapper) {
		try {
			return queryList(sql, args, mapper);
		} catch (CSMDBException e) {
			RMLog.log.exception("SessionDBCmdHandler", "queryListQuietly", e);
			return new ArrayList<T>();
		}
	}

	/**
	 * Reads column 1 as text. It also serves for count(*), whose text findNumCopysetsInSession
	 * parses.
	 */
	private static final RowMapper<String> FIRST_STRING = new RowMapper<String>() {
		public String map(ResultSet rs) throws SQLException {
			return rs.getString(1);
		}
	};

	private static String first(List<String> values) {
		return values.isEmpty() ? null : values.get(0);
	}

	/**
	 * Flags are stored as 1 and 0. The mappers read any nonzero value as true.
	 */
	private static int bool(boolean value) {
		return value ? 1 : 0;
	}

	/**
	 * Runs an update whose values may be null: the shared update binds no nulls, so each null is
	 * written as NULL in its parameter's place and the other values are bound.
	 */
	static int updateWithNulls(DBCmdHandler db, String sql, Object[] values) throws CSMDBException {
		// Rewrites the SQL: each null becomes the text NULL, and the other values are bound in
		// order. Example: update T set A = ?, B = ? where C = ? with values {null, 5, x} runs
		// update T set A = NULL, B = ? where C = ? bound to {5, x}.
		StringBuilder buf = new StringBuilder();
		List<Object> bound = new ArrayList<Object>();
		int index = 0;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '?') {
				// values must hold exactly one entry per '?' in order. Every '?' in the text
				// counts as a marker, so the SQL may hold no other '?'. Too few values throws
				// ArrayIndexOutOfBoundsException, and extra ones are never bound.
				Object value = values[index++];
				if (value == null) {
					buf.append("NULL");
				} else {
					buf.append('?');
					bound.add(value);
				}
			} else {
				buf.append(c);
			}
		}
		// Returns the row count that update reports.
		return db.update(buf.toString(), bound.toArray());
	}

	private static final RowMapper<SessionLocal> SESSION_MAPPER = new RowMapper<SessionLocal>() {
		public SessionLocal map(ResultSet rs) throws SQLException {
			// COPYRULES holds the serialized CopyRules that insertSession binds. bytesToObject
			// restores it before the cast.
			return new SessionLocal(rs.getString("SESSIONNAME"), rs.getString("DESCRIPTION"),
					(CopyRules) DBUtility.bytesToObject(rs.getBytes("COPYRULES")), rs.getString("STATE"),
					rs.getInt("NUMACTIVEDRIVERS"), rs.getInt("INUSE") != 0, rs.getInt("INGENERATE") != 0,
					rs.getString("CMDBEINGPROCESSED"), rs.getString("PRODUCTIONROLE"), rs.getString("GROUPNAME"));
		}
	};

	/**
	 * @return the stored session, or null if there is none with this name
	 */
	public static SessionLocal findSession(String sessionName) {
		// Errors give an empty list, so a session that cannot be read looks the same as one that
		// does not exist.
		List<SessionLocal> sessions = queryListQuietly("select " + SESSION_COLUMNS + " from " + TABLE_SESSION
				+ " where SESSIONNAME = ?", new Object[] { sessionName }, SESSION_MAPPER);
		return sessions.isEmpty() ? null : sessions.get(0);
	}

	public static List<SessionLocal> findAllSessions() throws CSMDBException {
		return queryList("select " + SESSION_COLUMNS + " from " + TABLE_SESSION, null, SESSION_MAPPER);
	}

	public void insertSession(SessionLocal session) throws CSMDBException {
		// The CopyRules object is bound as it is, while flags go through bool. A null description,
		// command, role or group is written as NULL.
		updateWithNulls(this, "insert into " + TABLE_SESSION + " (" + SESSION_COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { session.getSessionName(), session.getDescription(), session.getCopyRules(),
						session.getState(), session.getNumActiveDrivers(), bool(session.isInuse()),
						bool(session.isIngenerate()), session.getCmdBeingProcessed(), session.getProductionRole(),
						session.getGroup() });
	}

	/**
	 * Removes the session with its sequences, drivers, copy sets, points, pairs and site locations.
	 */
	public void deleteSession(String sessionName) throws CSMDBException {
		// The session row comes last, after the rows that carry its name in pairs, points, copy
		// sets, drivers, sequences and session site locations. A failure stops the loop, so the
		// tables after it keep their rows.
		Object[] args = new Object[] { sessionName };
		for (String table : new String[] { TABLE_PAIR, TABLE_POINT, TABLE_COPYSET, TABLE_DRIVER, TABLE_SEQUENCE,
				TABLE_SESSION_SITE_LOCATION, TABLE_SESSION }) {
			update("delete from " + table + " where SESSIONNAME = ?", args);
		}
	}

	public void updateSessionState(String sessionName, String state) throws CSMDBException {
		update("update " + TABLE_SESSION + " set STATE = ? where SESSIONNAME = ?", new Object[] { state, sessionName });
	}

	public void updateSessionProductionRole(String sessionName, String productionRole) throws CSMDBException {
		updateWithNulls(this, "update " + TABLE_SESSION + " set PRODUCTIONROLE = ? where SESSIONNAME = ?",
				new Object[] { productionRole, sessionName });
	}

	public void updateSessionCopyRules(String sessionName, CopyRules rules) throws CSMDBException {
		update("update " + TABLE_SESSION + " set COPYRULES = ? where SESSIONNAME = ?", new Object[] { rules, sessionName });
	}

	public void updateSessionDescription(String sessionName, String description) throws CSMDBException {
		updateWithNulls(this, "update " + TABLE_SESSION + " set DESCRIPTION = ? where SESSIONNAME = ?",
				new Object[] { description, sessionName });
	}

	public void updateSessionGroup(String sessionName, String group) throws CSMDBException {
		updateWithNulls(this, "update " + TABLE_SESSION + " set GROUPNAME = ? where SESSIONNAME = ?",
				new Object[] { group, sessionName });
	}

	public static void addSessionGroup(String group) throws CSMDBException {
		SessionDBCmdHandler db = new SessionDBCmdHandler();
		try {
			db.update("insert into " + TABLE_SESSION_GROUP + " (GROUPNAME) values (?)", new Object[] { group });
		} finally {
			closeQuietly(db);
		}
	}

	public static void removeSessionGroup(String group) throws CSMDBException {
		SessionDBCmdHandler db = new SessionDBCmdHandler();
		try {
			db.update("delete from " + TABLE_SESSION_GROUP + " where GROUPNAME = ?", new Object[] { group });
		} finally {
			closeQuietly(db);
		}
	}

	public static List<String> getAllSessionGroups() throws CSMDBException {
		return queryList("select GROUPNAME from " + TABLE_SESSION_GROUP, null, FIRST_STRING);
	}

	/**
	 * @return the groups that sessions are in, with the number of sessions in each
	 */
	public static Map<String, Integer> getAllSessionGroupsAndCounts() throws CSMDBException {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		// Sessions with a null or empty group are not counted. count(*) is read back as text and
		// parsed. Example: three sessions in g1 and one in no group give {g1=3}.
		List<String[]> rows = queryList("select GROUPNAME, count(*) from " + TABLE_SESSION
				+ " where GROUPNAME is not null and GROUPNAME <> '' group by GROUPNAME", null, new RowMapper<String[]>() {
					public String[] map(ResultSet rs) throws SQLException {
						return new String[] { rs.getString(1), rs.getString(2) };
					}
				});
		for (String[] row : rows) {
			counts.put(row[0], Integer.valueOf(row[1]));
		}
		return counts;
	}

	// ---------------------------------------------------------------- sequences

	public void insertSequence(String sessionName, String sequenceName, String copyType, boolean direction) throws CSMDBException {
		// A new sequence starts with GCONLYMODE and GMLEGSUSPENDED at 0, IOS load state TurnedOff,
		// and an empty user-defined CG name.
		update("insert into " + TABLE_SEQUENCE + " (SESSIONNAME, SEQUENCENAME, COPYTYPE, DIRECTION, GCONLYMODE, GMLEGSUSPENDED, IOSLOADSTATE, USERDEFINEDCGNAME)"
				+ " values (?, ?, ?, ?, 0, 0, ?, '')", new Object[] { sessionName, sequenceName, copyType, bool(direction),
						com.ibm.csm.common.results.query.SequenceInfo.IOSLoadState.TurnedOff.name() });
	}

	private static String findSequenceValue(String column, String sessionName, String sequenceName) throws CSMDBException {
		// The column name is joined into the SQL, so only the fixed names from this class's
		// methods are passed. A missing sequence gives null.
		return first(queryList("select " + column + " from " + TABLE_SEQUENCE + " where SESSIONNAME = ? and SEQUENCENAME = ?",
				new Object[] { sessionName, sequenceName }, FIRST_STRING));
	}

	private void updateSequenceValue(String column, String sessionName, String sequenceName, Object value) throws CSMDBException {
		update("update " + TABLE_SEQUENCE + " set " + column + " = ? where SESSIONNAME = ? and SEQUENCENAME = ?",
				new Object[] { value, sessionName, sequenceName });
	}

	public static String findCopyType(String sessionName, String sequenceName) throws CSMDBException {
		return findSequenceValue("COPYTYPE", sessionName, sequenceName);
	}

	public void updateCopyType(String sessionName, String sequenceName, String copyType) throws CSMDBException {
		updateSequenceValue("COPYTYPE", sessionName, sequenceName, copyType);
	}

	public static String findIOSLoadState(String sessionName, String sequenceName) throws CSMDBException {
		return findSequenceValue("IOSLOADSTATE", sessionName, sequenceName);
	}

	public void updateIOSLoadState(String sessionName, String sequenceName, String state) throws CSMDBException {
		updateSequenceValue("IOSLOADSTATE", sessionName, sequenceName, state);
	}

	/**
	 * @return true when the sequence copies from its source to its target role (the default)
	 */
	public static boolean findSequenceDirection(String sessionName, String sequenceName) throws CSMDBException {
		// Anything but the text 0 reads as true, including a missing sequence (null). Example: a
		// stored 1 or no row gives true, and a stored 0 gives false.
		return !"0".equals(findSequenceValue("DIRECTION", sessionName, sequenceName));
	}

	/**
	 * Takes the sequence name before the session name, the opposite order from insertSequence and
	 * updateSequenceValue.
	 */
	public void updateSequenceDirection(String sequenceName, String sessionName, boolean direction) throws CSMDBException {
		updateSequenceValue("DIRECTION", sessionName, sequenceName, bool(direction));
	}

	public static boolean findSequenceCGOnlyMode(String sessionName, String sequenceName) throws CSMDBException {
		// Only the text 1 reads as true, so a missing sequence reads as false.
		return "1".equals(findSequenceValue("GCONLYMODE", sessionName, sequenceName));
	}

	public void updateSequenceGCOnlyMode(String sequenceName, String sessionName, boolean gcOnlyMode) throws CSMDBException {
		updateSequenceValue("GCONLYMODE", sessionName, sequenceName, bool(gcOnlyMode));
	}

	public static boolean findSequenceGMLegSuspendedState(String sessionName, String sequenceName) throws CSMDBException {
		return "1".equals(findSequenceValue("GMLEGSUSPENDED", sessionName, sequenceName));
	}

	public void updateSequenceGMLegSuspended(String sequenceName, String sessionName, boolean suspended) throws CSMDBException {
		updateSequenceValue("GMLEGSUSPENDED", sessionName, sequenceName, bool(suspended));
	}

	public static String findUserDefinedCGName(String sessionName, String sequenceName) throws CSMDBException {
		return findSequenceValue("USERDEFINEDCGNAME", sessionName, sequenceName);
	}

	public void updateUserDefinedCGName(String sessionName, String sequenceName, String cgName) throws CSMDBException {
		// A null name is stored as empty text, as insertSequence does, and findUserDefinedCGName
		// returns it that way.
		updateSequenceValue("USERDEFINEDCGNAME", sessionName, sequenceName, cgName == null ? "" : cgName);
	}

	// ---------------------------------------------------------------- drivers

	/**
	 * @return every driver of every session, each with its control
	 */
	public static Set<DriverLocal> findEveryDriverOnServer() throws CSMDBException {
		// Collected into a HashSet, so drivers that DriverLocal.equals finds equal appear once.
		return new HashSet<DriverLocal>(queryList("select " + DRIVER_COLUMNS + " from " + TABLE_DRIVER, null,
				new RowMapper<DriverLocal>() {
					public DriverLocal map(ResultSet rs) throws SQLException {
						// CGINFO holds the serialized DriverControl that insertDriver or
						// updateDriverControl bound. A NULL column gives a driver with no control.
						DriverControl control = (DriverControl) DBUtility.bytesToObject(rs.getBytes("CGINFO"));
						DriverLocal driver = new DriverLocal(rs.getString("DRIVERID"), rs.getString("TYPE"),
								rs.getInt("ISSHADOWING") != 0, rs.getString("CONTROLCLASS"), rs.getInt("NUMBEROFPAIRS"),
								control, rs.getString("SEQUENCENAME"),
								rs.getString("SESSIONNAME"), rs.getInt("ISDEFINED") != 0, rs.getString("TIMESTAMP"),
								rs.getInt("INUSE") != 0, rs.getString("HWCGNAME"), rs.getString("SECONDARYCGNAME"),
								rs.getInt("ISNEW") != 0);
						if (control != null) {
							// Points the control back at its driver.
							driver.getCgInfo();
						}
						return driver;
					}
				}));
	}

	public void insertDriver(DriverLocal driver) throws CSMDBException {
		// Fourteen values in DRIVER_COLUMNS order. The control is bound as an object, and a null
		// control or CG name becomes NULL.
		updateWithNulls(this, "insert into " + TABLE_DRIVER + " (" + DRIVER_COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { driver.getDriverName(), driver.getType(), bool(driver.isShadowing()), driver.getControlClass(),
						driver.getNumberOfPairs(), driver.getCgInfo(), driver.getSequenceName(), driver.getSessionName(),
						bool(driver.isDefined()), driver.getTimestamp(), bool(driver.isInUse()),
						driver.getHwConsistencyGroupName(), driver.getSecondaryCGName(), bool(driver.isNew()) });
	}

	public void deleteDriver(String driverName, String sessionName, String sequenceName) throws CSMDBException {
		update("delete from " + TABLE_DRIVER + " where DRIVERID = ? and SESSIONNAME = ? and SEQUENCENAME = ?",
				new Object[] { driverName, sessionName, sequenceName });
	}

	public void deleteAllDrivers(String sessionName) throws CSMDBException {
		update("delete from " + TABLE_DRIVER + " where SESSIONNAME = ?", new Object[] { sessionName });
	}

	/**
	 * Stores the driver's control, the state the driver keeps between commands.
	 */
	public void updateDriverControl(DriverControl driver) throws CSMDBException {
		// The control object is the stored value and also supplies the three key columns of its
		// own row.
		update("update " + TABLE_DRIVER + " set CGINFO = ? where DRIVERID = ? and SESSIONNAME = ? and SEQUENCENAME = ?",
				new Object[] { driver, driver.getDriverName(), driver.getSessionName(), driver.getSequenceName() });
	}

	public static void updateDriverHWCGName(DBCmdHandler db, String driverID, String sessionName, String cgName,
			String sequenceName) throws CSMDBException {
		updateDriverColumn(db, "HWCGNAME", driverID, sessionName, cgName, sequenceName);
	}

	public static void updateDriverSecondaryCGName(DBCmdHandler db, String driverID, String sessionName, String cgName,
			String sequenceName) throws CSMDBException {
		updateDriverColumn(db, "SECONDARYCGNAME", driverID, sessionName, cgName, sequenceName);
	}

	private static void updateDriverColumn(DBCmdHandler db, String column, String driverID, String sessionName,
			String value, String sequenceName) throws CSMDBException {
		// The column name is joined into the SQL, so only the two fixed names from the methods
		// above are passed. A null value is written as NULL.
		updateWithNulls(db, "update " + TABLE_DRIVER + " set " + column + " = ? where DRIVERID = ? and SESSIONNAME = ? and SEQUENCENAME = ?",
				new Object[] { value, driverID, sessionName, sequenceName });
	}

	/**
	 * Renames the driver, and moves its pairs to the new name.
	 */
	public static void changeDriverName(DBCmdHandler db, String driverID, String newDriverName, String sessionName,
			String sequenceName) throws CSMDBException {
		// Both tables use the same key columns, so one argument array serves both updates. The
		// pairs are moved so they still name the driver after its rename. Both updates run on the
		// caller's handler.
		Object[] args = new Object[] { newDriverName, driverID, sessionName, sequenceName };
		db.update("update " + TABLE_DRIVER + " set DRIVERID = ? where DRIVERID = ? and SESSIONNAME = ? and SEQUENCENAME = ?", args);
		db.update("update " + TABLE_PAIR + " set DRIVERID = ? where DRIVERID = ? and SESSIONNAME = ? and SEQUENCENAME = ?", args);
	}

	// ---------------------------------------------------------------- copy sets and points

	private static final RowMapper<CopysetLocal> COPYSET_MAPPER = new RowMapper<CopysetLocal>() {
		public CopysetLocal map(ResultSet rs) throws SQLException {
			// LASTRESULT holds a serialized CmdResult.
			return new CopysetLocal(rs.getString("COPYSETID"), rs.getString("COPYSETKEY"), rs.getString("CONSISTENCYLEVEL"),
					rs.getString("SESSIONNAME"), rs.getInt("INGAME") != 0, rs.getInt("ISVALID") != 0,
					(CmdResult) DBUtility.bytesToObject(rs.getBytes("LASTRESULT")), rs.getInt("ISVERIFIED") != 0);
		}
	};

	private static final RowMapper<PointLocal> POINT_MAPPER = new RowMapper<PointLocal>() {
		public PointLocal map(ResultSet rs) throws SQLException {
			return new PointLocal(rs.getString("POINTID"), rs.getInt("POINTNUMBER"), rs.getString("SESSIONNAME"),
					rs.getString("COPYSETID"));
		}
	};

	public void insertCopyset(CopysetLocal copyset) throws CSMDBException {
		updateWithNulls(this, "insert into " + TABLE_COPYSET + " (" + COPYSET_COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { copyset.getCopysetID(), copyset.getCopysetKey(), copyset.getConsistencyLevel(),
						copyset.getSessionName(), bool(copyset.isInGame()), bool(copyset.isValid()),
						copyset.getLastResult(), bool(copyset.isVerified()) });
	}

	/**
	 * Removes the copy set with its points and pairs.
	 */
	public void deleteCopyset(String copysetID, String sessionName) throws CSMDBException {
		Object[] args = new Object[] { copysetID, sessionName };
		// Pairs and points go before the copy set row itself. A failure stops the loop, and the
		// later tables keep their rows.
		for (String table : new String[] { TABLE_PAIR, TABLE_POINT, TABLE_COPYSET }) {
			update("delete from " + table + " where COPYSETID = ? and SESSIONNAME = ?", args);
		}
	}

	public void insertPoint(PointLocal point) throws CSMDBException {
		// POINTNUMBER gives the point's place in the copy set, and findPointsByCopyset orders by
		// it.
		update("insert into " + TABLE_POINT + " (" + POINT_COLUMNS + ") values (?, ?, ?, ?)",
				new Object[] { point.getPointID(), point.getPointNumber(), point.getSessionID(), point.getCopysetID() });
	}

	public static List<CopysetLocal> findCopysetsInSession(String sessionName) throws CSMDBException {
		return queryList("select " + COPYSET_COLUMNS + " from " + TABLE_COPYSET + " where SESSIONNAME = ?",
				new Object[] { sessionName }, COPYSET_MAPPER);
	}

	/**
	 * @return the number of copy sets of the session; 0 when it cannot be read
	 */
	public static int findNumCopysetsInSession(String sessionName) {
		String count = first(queryListQuietly("select count(*) from " + TABLE_COPYSET + " where SESSIONNAME = ?",
				new Object[] { sessionName }, FIRST_STRING));
		// A failed read gives no row, which counts as 0. Otherwise the count text is parsed.
		// Example: a row reading 4 returns 4.
		return count == null ? 0 : Integer.parseInt(count);
	}

	/**
	 * @param pattern an SQL like pattern
	 * @return the copy set of the session whose ID matches the pattern, or null
	 */
	public static CopysetLocal findCopysetUsingWildcard(String pattern, String sessionName) {
		// The pattern is used as given, with no escaping, so '%' and '_' in it are wildcards. The
		// first matching copy set is returned.
		List<CopysetLocal> copysets = queryListQuietly("select " + COPYSET_COLUMNS + " from " + TABLE_COPYSET
				+ " where COPYSETID like ? and SESSIONNAME = ?", new Object[] { pattern, sessionName }, COPYSET_MAPPER);
		return copysets.isEmpty() ? null : copysets.get(0);
	}

	public static Collection<CopysetLocal> findCopysetsUsingWildcard(String pattern) throws CSMDBException {
		return queryList("select " + COPYSET_COLUMNS + " from " + TABLE_COPYSET + " where COPYSETID like ?",
				new Object[] { pattern }, COPYSET_MAPPER);
	}

	public static Collection<PointLocal> findPointsUsingWildcard(String pattern) throws CSMDBException {
		return queryList("select " + POINT_COLUMNS + " from " + TABLE_POINT + " where POINTID like ?",
				new Object[] { pattern }, POINT_MAPPER);
	}

	/**
	 * @return the points (in any session) on the volume
	 */
	public static Collection<PointLocal> findPoint(String pointID) {
		return queryListQuietly("select " + POINT_COLUMNS + " from " + TABLE_POINT + " where POINTID = ?",
				new Object[] { pointID }, POINT_MAPPER);
	}

	public static Collection<PointLocal> findPointsByCopyset(String copysetID, String sessionName) {
		// Ordered by POINTNUMBER, so callers get the volumes in role order.
		return queryListQuietly("select " + POINT_COLUMNS + " from " + TABLE_POINT + " where COPYSETID = ? and SESSIONNAME = ? order by POINTNUMBER",
				new Object[] { copysetID, sessionName }, POINT_MAPPER);
	}

	/**
	 * @return the volumes of the copy set in role order, as the element catalog has them (a volume
	 *         the catalog does not know comes with its ID only)
	 */
	public static List<Element> findPointsByCopysetAsElement(String copysetID, String sessionName) {
		List<Element> elements = new ArrayList<Element>();
		for (PointLocal point : findPointsByCopyset(copysetID, sessionName)) {
			// Each point is looked up with its own handler. An ID containing '%' would act as a
			// pattern there.
			Element e = ECDBCmdHandler.findElementByElementID(point.getPointID());
			// A volume the catalog does not have still takes its place in the list, so the list
			// keeps one entry per point.
			elements.add(e == null ? new Element(point.getPointID()) : e);
		}
		return elements;
	}

	/**
	 * @return for each of the volumes, the names of the sessions it is in (none: an empty list)
	 */
	public static Map<String, ArrayList<String>> findSessionsForPointIDs(String[] pointIDs) {
		Map<String, ArrayList<String>> sessions = new HashMap<String, ArrayList<String>>();
		// Every ID gets an entry, even one in no session. A session name is added once per ID,
		// however many point rows name it.
		for (String pointID : pointIDs) {
			ArrayList<String> names = new ArrayList<String>();
			sessions.put(pointID, names);
			for (PointLocal point : findPoint(pointID)) {
				if (!names.contains(point.getSessionID())) {
					names.add(point.getSessionID());
				}
			}
		}
		return sessions;
	}

	/**
	 * @return true when, for every sequence, the session holds a pair between two volumes of the
	 *         copy set, so that the copy set is already in the session
	 */
	public static boolean doesCopysetByPairsExistInSession(CopySet cs, String sessionName, Hashtable<String, Sequence> sequences) {
		Set<String> volumes = new HashSet<String>();
		for (Element e : cs.getElements()) {
			volumes.add(e.getElementID());
		}
		// Only the sequence names are used. With no sequences the loop does not run and the answer
		// is true. Example: with sequences H1-H2 and H2-H3, both need a pair whose two volumes are
		// in the copy set.
		for (String sequenceName : sequences.keySet()) {
			boolean found = false;
			for (PairLocal pair : queryListQuietly("select " + PAIR_COLUMNS + " from " + TABLE_PAIR + " where SESSIONNAME = ? and SEQUENCENAME = ?",
					new Object[] { sessionName, sequenceName }, PAIR_MAPPER)) {
				if (volumes.contains(pair.getSourceID()) && volumes.contains(pair.getTargetID())) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the specific hardware types (DS8000, SVC, XIV...) of the volumes of the session
	 */
	public static String[] findUniqueSpecificTypes(String sessionName) {
		// Joins points to catalog elements, so a volume the catalog does not have adds no type.
		// distinct removes repeats.
		List<String> types = queryListQuietly("select distinct e.SPECIFICTYPE1 from " + TABLE_POINT + " p, "
				+ ECDBCmdHandler.TABLE_ELEMENTS + " e where p.SESSIONNAME = ? and e.ELEMENTID = p.POINTID",
				new Object[] { sessionName }, FIRST_STRING);
		return types.toArray(new String[types.size()]);
	}

	/**
	 * Changes a volume or copy set ID wherever the session tables hold it.
	 */
	public static void changeVolumes(DBCmdHandler db, String oldID, String newID) throws CSMDBException {
		// Every column that can hold the old ID is updated, so one call serves a volume ID or a
		// copy set ID. Columns that do not hold it change no row.
		Object[] args = new Object[] { newID, oldID };
		db.update("update " + TABLE_POINT + " set POINTID = ? where POINTID = ?", args);
		db.update("update " + TABLE_POINT + " set COPYSETID = ? where COPYSETID = ?", args);
		db.update("update " + TABLE_PAIR + " set SOURCEID = ? where SOURCEID = ?", args);
		db.update("update " + TABLE_PAIR + " set TARGETID = ? where TARGETID = ?", args);
		db.update("update " + TABLE_PAIR + " set COPYSETID = ? where COPYSETID = ?", args);
		db.update("update " + TABLE_COPYSET + " set COPYSETID = ? where COPYSETID = ?", args);
	}

	// ---------------------------------------------------------------- pairs

	private static final RowMapper<PairLocal> PAIR_MAPPER = new RowMapper<PairLocal>() {
		public PairLocal map(ResultSet rs) throws SQLException {
			return new PairLocal(rs.getString("SOURCEID"), rs.getString("TARGETID"), rs.getString("COPYSETID"),
					rs.getString("SESSIONNAME"), rs.getString("SEQUENCENAME"), rs.getString("DRIVERID"), rs.getString("STATE"),
					rs.getString("PENDINGSTATE"), rs.getInt("ISNEW") != 0, rs.getString("TIMESTAMP"),
					rs.getInt("ISSHADOWING") != 0, rs.getInt("ISCONSISTENT") != 0, rs.getInt("ISINHWCG") != 0,
					rs.getInt("DIRECTION") != 0, rs.getInt("PENDINGREASONCODE"),
					(CmdResult) DBUtility.bytesToObject(rs.getBytes("LASTRESULT")), rs.getInt("CHECKMTFAILOVER") != 0);
		}
	};

	private static List<PairLocal> findPairs(String where, Object[] args) throws CSMDBException {
		// A null where clause reads every pair row.
		return queryList("select " + PAIR_COLUMNS + " from " + TABLE_PAIR + (where == null ? "" : " where " + where), args, PAIR_MAPPER);
	}

	/**
	 * @return every pair of every session
	 */
	public static List<PairLocal> findEveryPairOnServer() throws CSMDBException {
		return findPairs(null, null);
	}

	public static Collection<PairLocal> findPairsUsingWildcard(String pattern) throws CSMDBException {
		return findPairs("SOURCEID like ? or TARGETID like ?", new Object[] { pattern, pattern });
	}

	/**
	 * The order matches insertPair's column list and updatePair's set columns followed by its four
	 * key columns, so both statements share this array. A null driver ID becomes empty text and a
	 * null last result becomes a new CmdResult, so neither is bound as null.
	 */
	private static Object[] pairValues(PairLocal pair) {
		return new Object[] { pair.getCopysetID(), pair.getDriverID() == null ? "" : pair.getDriverID(), pair.getState(),
				pair.getPendingState(), bool(pair.getIsNew()), pair.getTimestamp(), bool(pair.getIsShadowing()),
				bool(pair.getIsConsistent()), bool(pair.getIsInHWConsistencyGroup()), bool(pair.getDirection()),
				pair.getPendingReasonCode(), pair.getLastResult() == null ? new CmdResult() : pair.getLastResult(),
				bool(pair.getCheckForMultiTargetFailover()), pair.getSourceID(), pair.getTargetID(), pair.getSessionName(),
				pair.getSequenceName() };
	}

	public void insertPair(PairLocal pair) throws CSMDBException {
		update("insert into " + TABLE_PAIR + " (COPYSETID, DRIVERID, STATE, PENDINGSTATE, ISNEW, TIMESTAMP, ISSHADOWING, ISCONSISTENT, ISINHWCG,"
				+ " DIRECTION, PENDINGREASONCODE, LASTRESULT, CHECKMTFAILOVER, SOURCEID, TARGETID, SESSIONNAME, SEQUENCENAME)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", pairValues(pair));
	}

	/**
	 * Stores every value of the pair.
	 */
	public void updatePair(PairLocal pair) throws CSMDBException {
		// The row is found by source, target, session and sequence. Those four identify the pair,
		// while its copy set, driver and state can change.
		update("update " + TABLE_PAIR + " set COPYSETID = ?, DRIVERID = ?, STATE = ?, PENDINGSTATE = ?, ISNEW = ?, TIMESTAMP = ?,"
				+ " ISSHADOWING = ?, ISCONSISTENT = ?, ISINHWCG = ?, DIRECTION = ?, PENDINGREASONCODE = ?, LASTRESULT = ?,"
				+ " CHECKMTFAILOVER = ? where SOURCEID = ? and TARGETID = ? and SESSIONNAME = ? and SEQUENCENAME = ?", pairValues(pair));
	}

	public void deletePair(PairLocal pair) throws CSMDBException {
		update("delete from " + TABLE_PAIR + " where SOURCEID = ? and TARGETID = ? and SESSIONNAME = ? and SEQUENCENAME = ?",
				new Object[] { pair.getSourceID(), pair.getTargetID(), pair.getSessionName(), pair.getSequenceName() });
	}

	public void deleteAllPairs(String sessionName) throws CSMDBException {
		update("delete from " + TABLE_PAIR + " where SESSIONNAME = ?", new Object[] { sessionName });
	}

	/**
	 * @return the source volumes of the pairs of the given sequences (index i of both arrays names
	 *         one sequence of one session), with the SSID of their LSS when it is known
	 */
	public static List<AsyncSourceInfo> findSourceVolumes(String[] sessionNames, String[] sequenceNames) {
		List<AsyncSourceInfo> sources = new ArrayList<AsyncSourceInfo>();
		for (int i = 0; i < sessionNames.length; i++) {
			for (PairLocal pair : queryListQuietly("select " + PAIR_COLUMNS + " from " + TABLE_PAIR + " where SESSIONNAME = ? and SEQUENCENAME = ?",
					new Object[] { sessionNames[i], sequenceNames[i] }, PAIR_MAPPER)) {
				// A false direction means the copying runs from the target, so the target ID is
				// taken as the source volume. Example: a pair A to B with direction false gives B.
				String id = pair.getDirection() ? pair.getSourceID() : pair.getTargetID();
				try {
					// An ID that does not parse as a volume logs a VolumeBuildException, and that
					// pair is skipped.
					ESSVolumeIdentification volume = new ESSVolumeIdentification(id);
					// When the repository knows the SSID for this box and LSS, the volume is
					// rebuilt with it; otherwise it stays as parsed.
					Integer ssid = Repository.element.findSSIDByBoxAndLSS(volume.getBoxName(), volume.getLss());
					if (ssid != null) {
						volume = new ESSVolumeIdentification(volume.getBoxName(), ssid.intValue(), volume.getLss(), volume.getVolumeID());
					}
					sources.add(new AsyncSourceInfo(sessionNames[i], sequenceNames[i], volume));
				} catch (VolumeBuildException e) {
					RMLog.log.exception("SessionDBCmdHandler", "findSourceVolumes", e);
				}
			}
		}
		return sources;
	}

	// ---------------------------------------------------------------- site locations of sessions

	public void insertSessionSiteLocation(String sessionName, String siteName, int siteLocationID) throws CSMDBException {
		update("insert into " + TABLE_SESSION_SITE_LOCATION + " (SESSIONNAME, SITENAME, SITELOCATIONID) values (?, ?, ?)",
				new Object[] { sessionName, siteName, siteLocationID });
	}

	/**
	 * @return the locations chosen for the site of the session, with their names
	 */
	public static Collection<SiteLocation> findLocationsForSessionSite(String sessionName, String siteName) throws CSMDBException {
		// The left outer join keeps a chosen location even when the site location table has no row
		// for its ID. Its name is then null.
		return queryList("select s.SITELOCATIONID, l.SITENAME from " + TABLE_SESSION_SITE_LOCATION + " s left outer join "
				+ ECDBCmdHandler.TABLE_SITE_LOCATION + " l on l.SITELOCATIONID = s.SITELOCATIONID where s.SESSIONNAME = ? and s.SITENAME = ?",
				new Object[] { sessionName, siteName }, new RowMapper<SiteLocation>() {
					public SiteLocation map(ResultSet rs) throws SQLException {
						return new SiteLocation(rs.getInt(1), rs.getString(2));
					}
				});
	}

	public static Collection<SessionSiteLocation> findSessionsUsingLocationID(int siteLocationID) throws CSMDBException {
		return queryList("select SITELOCATIONID, SITENAME, SESSIONNAME from " + TABLE_SESSION_SITE_LOCATION + " where SITELOCATIONID = ?",
				new Object[] { siteLocationID }, new RowMapper<SessionSiteLocation>() {
					public SessionSiteLocation map(ResultSet rs) throws SQLException {
						return new SessionSiteLocation(rs.getInt(1), rs.getString(2), rs.getString(3));
					}
				});
	}

	public void deleteLocationIDs(int siteLocationID) throws CSMDBException {
		update("delete from " + TABLE_SESSION_SITE_LOCATION + " where SITELOCATIONID = ?", new Object[] { siteLocationID });
	}

	/**
	 * A null result set is skipped. A close failure is logged and not thrown.
	 */
	protected static void closeQuietly(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				RMLog.log.exception("SessionDBCmdHandler", "closeQuietly", e);
			}
		}
	}

	/**
	 * Logs a close failure instead of throwing it, so it never replaces the result or exception of
	 * the code that opened the handler.
	 */
	protected static void closeQuietly(DBCmdHandler db) {
		try {
			db.close();
		} catch (CSMDBException e) {
			RMLog.log.exception("SessionDBCmdHandler", "closeQuietly", e);
		}
	}
}
