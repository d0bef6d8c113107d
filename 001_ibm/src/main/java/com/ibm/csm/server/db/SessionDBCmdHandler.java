package com.ibm.csm.server.db;

import com.ibm.csm.common.net.HostPort;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.RMLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The database commands of the session layer: server properties, alert notification settings,
 * sessions, sequences, drivers, copy sets, points and pairs (schema REPMGR).
 */
public class SessionDBCmdHandler extends DBCmdHandler {

	public static final String TABLE_PROPERTIES = "REPMGR.PROPERTIES";
	public static final String TABLE_SNMP_MANAGERS = "REPMGR.SNMPMANAGERS";
	public static final String TABLE_EMAIL_ADDRESSES = "REPMGR.EMAILADDRESSES";

	private static final String PROPERTY_HEARTBEAT = "heartbeat";
	private static final String PROPERTY_PST_COPIER = "pst_copier";
	private static final String PROPERTY_SMTP_SERVER = "smtpServer";
	private static final String PROPERTY_SMTP_PORT = "smtpPort";
	private static final String PROPERTY_REPLYTO = "replytoAddress";

	private static final String SQL_FIND_PROPERTY = "select VALUE from " + TABLE_PROPERTIES + " where NAME = ?";
	private static final String SQL_INSERT_PROPERTY = "insert into " + TABLE_PROPERTIES + " (NAME, VALUE) values (?, ?)";
	private static final String SQL_UPDATE_PROPERTY = "update " + TABLE_PROPERTIES + " set VALUE = ? where NAME = ?";
	private static final String SQL_DELETE_PROPERTY = "delete from " + TABLE_PROPERTIES + " where NAME = ?";

	/**
	 * @return the value of the server property, or null if it is not set or cannot be read
	 */
	public static String findPropertySetting(String name) {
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
		update(SQL_UPDATE_PROPERTY, new Object[] { value, name });
	}

	/**
	 * Stores the property, inserting it when it is not set.
	 */
	private static void setProperty(String name, String value) throws CSMDBException {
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

	public static Collection<HostPort> findSnmpManagers() throws CSMDBException {
		SessionDBCmdHandler db = new SessionDBCmdHandler();
		ResultSet rs = null;
		try {
			List<HostPort> managers = new ArrayList<HostPort>();
			rs = db.query("select HOSTNAME, PORT from " + TABLE_SNMP_MANAGERS);
			while (rs.next()) {
				managers.add(new HostPort(rs.getString(1), rs.getInt(2)));
			}
			return managers;
		} catch (SQLException e) {
			throw handleSQLException(e);
		} finally {
			closeQuietly(rs);
			closeQuietly(db);
		}
	}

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
			closeQuietly(rs);
			closeQuietly(db);
		}
	}

	protected static void closeQuietly(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				RMLog.log.exception("SessionDBCmdHandler", "closeQuietly", e);
			}
		}
	}

	protected static void closeQuietly(DBCmdHandler db) {
		try {
			db.close();
		} catch (CSMDBException e) {
			RMLog.log.exception("SessionDBCmdHandler", "closeQuietly", e);
		}
	}
}
