/*
 * Reads and writes two tables: server locations with their credentials and cluster settings, and
 * the storage system rows each location reaches. Every public method is static and synchronized on
 * the class, so calls from all threads run one at a time within this JVM. Reads go through query,
 * which opens its own DBCmdHandler, maps rows with a RowReader and always closes it; simple writes
 * go through update in the same way, while createServerLocation and updateServerLocation run on a
 * handler the caller owns. Text is stored empty instead of null by nz and read back as null by nn.
 * Storage system rows point to a location by name, and rows behind an HMC use location:box.
 */
package com.ibm.csm.server.hw.ess.db;

import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.DBUtility;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.hw.db.SiteLocationHelper;
import com.ibm.csm.server.log.HWLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Database helper of the ESS hardware layer: the server locations (connections to HMCs, z/OS hosts
 * and storage systems) with their credentials, and the storage systems each location reaches.
 */
public final class ServerMappingHelper extends SiteLocationHelper implements DBConstants
{
	/**
	 * LOCATION_READER reads these columns by index in this order, so adding or moving a column
	 * means changing the reader as well.
	 */
	private static final String SELECT_LOCATIONS = "SELECT SERVERLOCATION, USERNAME, PASSWORD, UNIQUENAME, NOTIFICATIONPORT, SERVERTYPE, "
			+ "HOSTNAMECLUSTER0, PORTNUMBERCLUSTER0, USERNAMECLUSTER0, PASSWORDCLUSTER0, HOSTNAMECLUSTER1, PORTNUMBERCLUSTER1, "
			+ "USERNAMECLUSTER1, PASSWORDCLUSTER1, SITELOCATIONID FROM " + TABLE_SERVER_LOCATION_MAPPING;

	/**
	 * ESS_READER reads these eight columns by index; column 3 comes back as bytes and is turned
	 * back into a String array.
	 */
	private static final String SELECT_ESS = "SELECT ESSNAME, SERVERLOCATION, SERVERINFORMATION, MANUFACTURER, MANUFACTUREPLANT, "
			+ "ADDEDTOPST, EXPORTABLECONFIGKNOWN, EXPORTABLECONFIGSUPPORTED FROM " + TABLE_ESS_SERVER_MAPPING;

	/**
	 * Overrides the superclass hook so that it works on the server location table.
	 */
	@Override
	protected String getHardwareMappingTableName()
	{
		return TABLE_SERVER_LOCATION_MAPPING;
	}

	/** Reads the rows of a query into objects. */
	private interface RowReader<T>
	{
		T read(ResultSet rs) throws SQLException;
	}

	/** The database takes no null values: an absent text is stored empty. */
	private static String nz(String value)
	{
		return value == null ? "" : value;
	}

	/** An empty text read back stands for an absent one. */
	private static String nn(String value)
	{
		return value == null || value.length() == 0 ? null : value;
	}

	/**
	 * Opens a fresh DBCmdHandler for each call and always closes it together with the result set.
	 * Any exception, from the query or from a reader, is logged and swallowed, and the list then
	 * holds only the rows read before the failure. Callers therefore get an empty or short list,
	 * never null. Pass null values for a statement without parameters.
	 */
	private static <T> List<T> query(String sql, Object[] values, RowReader<T> reader)
	{
		List<T> rows = new ArrayList<T>();
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		try
		{
			rs = db.query(sql, values);
			while (rs.next())
			{
				rows.add(reader.read(rs));
			}
		}
		catch (Exception ex)
		{
			HWLog.log.exception("ServerMappingHelper", "query(" + sql + ")", ex);
		}
		finally
		{
			close(db, rs);
		}
		return rows;
	}

	/**
	 * Returns true when DBCmdHandler.update returns normally and false when it throws
	 * CSMDBException. The number of rows changed is never looked at. The handler is closed in
	 * every case.
	 */
	private static boolean update(String sql, Object[] values)
	{
		DBCmdHandler db = new DBCmdHandler();
		try
		{
			db.update(sql, values);
			return true;
		}
		catch (CSMDBException ex)
		{
			HWLog.log.exception("ServerMappingHelper", "update(" + sql + ")", ex);
			return false;
		}
		finally
		{
			close(db, null);
		}
	}

	/**
	 * Closes the result set before the handler, each in its own try, so a failure to close the one
	 * is logged and the other is still closed.
	 */
	private static void close(DBCmdHandler db, ResultSet rs)
	{
		try
		{
			if (rs != null)
			{
				rs.close();
			}
		}
		catch (SQLException ex)
		{
			HWLog.log.exception("ServerMappingHelper", "close", ex);
		}
		try
		{
			db.close();
		}
		catch (CSMDBException ex)
		{
			HWLog.log.exception("ServerMappingHelper", "close", ex);
		}
	}

	// ------------------------------------------------------------------ server locations

	private static final RowReader<ServerLocationMapping> LOCATION_READER = new RowReader<ServerLocationMapping>() {
		// Reads by column index in the order of SELECT_LOCATIONS. Column 1, the location name, is
		// kept as read, while all other text goes through nn. Numbers come through getInt and
		// getShort, which give 0 for SQL NULL.
		public ServerLocationMapping read(ResultSet rs) throws SQLException
		{
			return new ServerLocationMapping(rs.getString(1), nn(rs.getString(2)), nn(rs.getString(3)), nn(rs.getString(4)),
					rs.getInt(5), rs.getShort(6), nn(rs.getString(7)), rs.getInt(8), nn(rs.getString(9)), nn(rs.getString(10)),
					nn(rs.getString(11)), rs.getInt(12), nn(rs.getString(13)), nn(rs.getString(14)), rs.getInt(15));
		}
	};

	/**
	 * Values in the column order of both the INSERT and the UPDATE of a location. The server
	 * location comes last, so in the UPDATE it fills the WHERE parameter and in the INSERT the
	 * last column. Text goes through nz so that no null reaches the database.
	 */
	private static Object[] locationValues(ServerLocationMapping loc)
	{
		return new Object[] { nz(loc.getUsername()), nz(loc.getPassword()), nz(loc.getUniqueName()),
				Integer.valueOf(loc.getNotificationPort()), Integer.valueOf(loc.getServerType()), nz(loc.getHostnameCluster0()),
				Integer.valueOf(loc.getPortNumberCluster0()), nz(loc.getUsernameCluster0()), nz(loc.getPasswordCluster0()),
				nz(loc.getHostnameCluster1()), Integer.valueOf(loc.getPortNumberCluster1()), nz(loc.getUsernameCluster1()),
				nz(loc.getPasswordCluster1()), Integer.valueOf(loc.getSiteLocationID()), loc.getServerLocation() };
	}

	/**
	 * @return every stored server location; empty if the database cannot be read
	 */
	public static synchronized Collection<ServerLocationMapping> getAllServerLocations()
	{
		return query(SELECT_LOCATIONS, null, LOCATION_READER);
	}

	/**
	 * @return the server location of the name, or null
	 */
	public static synchronized ServerLocationMapping getServerLocation(String serverLocation)
	{
		// The name match ignores case, so 'Host1' finds 'host1'; when several rows match, only the
		// first one returned is used.
		List<ServerLocationMapping> rows = query(SELECT_LOCATIONS + " WHERE lower(SERVERLOCATION) = lower(?)",
				new Object[] { serverLocation }, LOCATION_READER);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * Runs on the caller's handler and never closes it; closing is left to the caller. A
	 * CSMDBException is logged and reported as false rather than thrown.
	 */
	public static synchronized boolean createServerLocation(DBCmdHandler db, ServerLocationMapping serverLoc)
	{
		try
		{
			db.update("INSERT INTO " + TABLE_SERVER_LOCATION_MAPPING + " (USERNAME, PASSWORD, UNIQUENAME, NOTIFICATIONPORT, SERVERTYPE, "
					+ "HOSTNAMECLUSTER0, PORTNUMBERCLUSTER0, USERNAMECLUSTER0, PASSWORDCLUSTER0, HOSTNAMECLUSTER1, PORTNUMBERCLUSTER1, "
					+ "USERNAMECLUSTER1, PASSWORDCLUSTER1, SITELOCATIONID, SERVERLOCATION) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					locationValues(serverLoc), new int[] { 1, 8, 12 });
			return true;
		}
		catch (CSMDBException ex)
		{
			HWLog.log.exception("ServerMappingHelper", "createServerLocation(DBCmdHandler,ServerLocationMapping)", ex);
			return false;
		}
	}

	/**
	 * Every column except the name is overwritten from the object, passwords included, so fields
	 * left null are stored empty. The row is found by name with case ignored, and the count of
	 * changed rows is not checked.
	 */
	public static synchronized boolean updateServerLocation(DBCmdHandler db, ServerLocationMapping serverLoc)
	{
		try
		{
			db.update("UPDATE " + TABLE_SERVER_LOCATION_MAPPING + " SET USERNAME = ?, PASSWORD = ?, UNIQUENAME = ?, NOTIFICATIONPORT = ?, "
					+ "SERVERTYPE = ?, HOSTNAMECLUSTER0 = ?, PORTNUMBERCLUSTER0 = ?, USERNAMECLUSTER0 = ?, PASSWORDCLUSTER0 = ?, "
					+ "HOSTNAMECLUSTER1 = ?, PORTNUMBERCLUSTER1 = ?, USERNAMECLUSTER1 = ?, PASSWORDCLUSTER1 = ?, SITELOCATIONID = ? "
					+ "WHERE lower(SERVERLOCATION) = lower(?)", locationValues(serverLoc), new int[] { 1, 8, 12 });
			return true;
		}
		catch (CSMDBException ex)
		{
			HWLog.log.exception("ServerMappingHelper", "updateServerLocation(DBCmdHandler,ServerLocationMapping)", ex);
			return false;
		}
	}

	/**
	 * Gives a server location a new name; the rows of its storage systems keep theirs.
	 */
	public static synchronized boolean updateServerLocationName(String oldServerLocation, String newServerLocation)
	{
		// The old name is matched ignoring case; the new name is stored exactly as given.
		return update("UPDATE " + TABLE_SERVER_LOCATION_MAPPING + " SET SERVERLOCATION = ? WHERE lower(SERVERLOCATION) = lower(?)",
				new Object[] { newServerLocation, oldServerLocation });
	}

	/** Matches the rows of a location and of the boxes reached through it (location:box). */
	private static final String AT_LOCATION = "(lower(SERVERLOCATION) = lower(?) OR lower(SERVERLOCATION) LIKE lower(?))";

	/**
	 * Supplies both parameters of AT_LOCATION in its order, the exact name and then the name
	 * followed by ':%'. For 'hmc1' the clause matches 'HMC1' and 'hmc1:box7' but not 'hmc10'. A
	 * '%' or '_' inside a location name acts as a LIKE wildcard in the second test.
	 */
	private static Object[] atLocation(String serverLocation)
	{
		return new Object[] { serverLocation, serverLocation + ":%" };
	}

	/**
	 * Removes a server location and the storage system rows of it.
	 */
	public static synchronized boolean removeServerLocation(String serverLocation)
	{
		// Storage system rows are deleted first, then the location row. The single '&' runs both
		// deletes even when the first one fails, and the result is true only when both succeeded.
		return update("DELETE FROM " + TABLE_ESS_SERVER_MAPPING + " WHERE " + AT_LOCATION, atLocation(serverLocation))
				& update("DELETE FROM " + TABLE_SERVER_LOCATION_MAPPING + " WHERE lower(SERVERLOCATION) = lower(?)",
						new Object[] { serverLocation });
	}

	// ------------------------------------------------------------------ storage systems

	private static final RowReader<ESSServerMapping> ESS_READER = new RowReader<ESSServerMapping>() {
		// Column 3 goes through DBUtility.bytesToObject and a cast to String[]; a null column
		// gives a null array. The three flag columns map any non-zero value to true. Name and
		// location, columns 1 and 2, are kept as read.
		public ESSServerMapping read(ResultSet rs) throws SQLException
		{
			byte[] information = rs.getBytes(3);
			String[] essInformation = information == null ? null : (String[]) DBUtility.bytesToObject(information);
			return new ESSServerMapping(rs.getString(1), rs.getString(2), essInformation, nn(rs.getString(4)), nn(rs.getString(5)),
					rs.getInt(6) != 0, rs.getInt(7) != 0, rs.getInt(8) != 0);
		}
	};

	/**
	 * @return the ESS information to store: the given array, or an empty one
	 */
	private static String[] information(String[] essInformation)
	{
		// Both the insert and the update branch of updateESSLocation call this, so
		// SERVERINFORMATION is never written as null.
		return essInformation == null ? new String[0] : essInformation;
	}

	/**
	 * @return the rows of the storage system, one per location that reaches it
	 */
	public static synchronized List<ESSServerMapping> getLocationFromESSName(String essName)
	{
		// The name is compared ignoring case; an unknown system or a failed read both give an
		// empty list.
		return query(SELECT_ESS + " WHERE lower(ESSNAME) = lower(?)", new Object[] { essName }, ESS_READER);
	}

	/**
	 * @return the storage systems reached through a server location; the rows of the systems
	 *         behind an HMC carry the location of the HMC followed by ':' and the system
	 */
	public static synchronized List<ESSServerMapping> getESSFromServerLocation(String serverLocation)
	{
		// Through AT_LOCATION this returns the rows of the location itself and of every box behind
		// it in one list.
		return query(SELECT_ESS + " WHERE " + AT_LOCATION, atLocation(serverLocation), ESS_READER);
	}

	/**
	 * @return the storage systems whose location starts with the prefix
	 */
	public static synchronized List<ESSServerMapping> getAllESSServerMappingsLike(String serverLocationPrefix)
	{
		// Unlike the other lookups, this LIKE is case-sensitive and adds no ':', so the prefix
		// 'hmc1' also matches 'hmc10'.
		return query(SELECT_ESS + " WHERE SERVERLOCATION LIKE ?", new Object[] { serverLocationPrefix + "%" }, ESS_READER);
	}

	/**
	 * @return the storage systems the PST copier serves
	 */
	public static synchronized List<ESSServerMapping> getPSTEnabledLocations()
	{
		// Any non-zero ADDEDTOPST counts, which matches how ESS_READER turns the flag into true.
		return query(SELECT_ESS + " WHERE ADDEDTOPST <> 0", null, ESS_READER);
	}

	public static synchronized boolean enablePSTCopier(String serverLocation)
	{
		// Matches only the exact location name, ignoring case, and not the location:box rows
		// behind it. It sets the flag on every system row with that name.
		return update("UPDATE " + TABLE_ESS_SERVER_MAPPING + " SET ADDEDTOPST = 1 WHERE lower(SERVERLOCATION) = lower(?)",
				new Object[] { serverLocation });
	}

	public static synchronized boolean disablePSTCopier(String serverLocation)
	{
		// Uses the same matching as enablePSTCopier and sets the flag to 0.
		return update("UPDATE " + TABLE_ESS_SERVER_MAPPING + " SET ADDEDTOPST = 0 WHERE lower(SERVERLOCATION) = lower(?)",
				new Object[] { serverLocation });
	}

	/**
	 * Moves the storage system rows of a location to a new location name.
	 */
	public static synchronized boolean updateEssMappingServerLocation(String oldServerLocation, String newServerLocation)
	{
		// The old name is matched exactly, case included, and rows named location:box are not
		// moved.
		return update("UPDATE " + TABLE_ESS_SERVER_MAPPING + " SET SERVERLOCATION = ? WHERE SERVERLOCATION = ?", new Object[] {
				newServerLocation, oldServerLocation });
	}

	/**
	 * Stores what a location reports of a storage system: the row is created, or updated when the
	 * location already reaches the system.
	 */
	public static synchronized boolean updateESSLocation(String essName, String serverLocation, String[] essInformation,
			String manufacturePlant)
	{
		// The existence check compares the system name exactly and the location ignoring case.
		// Because the select and the following write run under the class lock, two calls into this
		// class cannot both insert the same pair.
		List<ESSServerMapping> rows = query(SELECT_ESS + " WHERE ESSNAME = ? AND lower(SERVERLOCATION) = lower(?)", new Object[] {
				essName, serverLocation }, ESS_READER);
		if (rows.isEmpty())
		{
			// A new row starts with all three flags at 0 and the manufacturer set to IBM.
			// Afterwards the update branch changes only the information and the plant.
			return update("INSERT INTO " + TABLE_ESS_SERVER_MAPPING + " (ESSNAME, SERVERLOCATION, SERVERINFORMATION, MANUFACTURER, "
					+ "MANUFACTUREPLANT, ADDEDTOPST, EXPORTABLECONFIGKNOWN, EXPORTABLECONFIGSUPPORTED) VALUES (?, ?, ?, ?, ?, 0, 0, 0)",
					new Object[] { essName, serverLocation, information(essInformation), "IBM", nz(manufacturePlant) });
		}
		return update("UPDATE " + TABLE_ESS_SERVER_MAPPING + " SET SERVERINFORMATION = ?, MANUFACTUREPLANT = ? "
				+ "WHERE ESSNAME = ? AND lower(SERVERLOCATION) = lower(?)", new Object[] { information(essInformation), nz(manufacturePlant),
				essName, serverLocation });
	}

	/**
	 * Removes the row of a storage system at a location.
	 * 
	 * @return false when there is no such row or it could not be removed
	 */
	public static synchronized boolean removeESSLocation(String essName, String serverLocation)
	{
		// One array serves both statements because both take the same three parameters in the same
		// order: the name, then the two parameters of AT_LOCATION.
		Object[] values = new Object[] { essName, serverLocation, serverLocation + ":%" };
		// The '&&' runs the delete only when the select found a row, so an unknown pair returns
		// false without writing. A failed read also comes back empty and therefore gives false as
		// well.
		return !query(SELECT_ESS + " WHERE ESSNAME = ? AND " + AT_LOCATION, values, ESS_READER).isEmpty()
				&& update("DELETE FROM " + TABLE_ESS_SERVER_MAPPING + " WHERE ESSNAME = ? AND " + AT_LOCATION, values);
	}
}
