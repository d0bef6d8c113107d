/*
 * Stores, changes, deletes and reads rows of the REPMGR.HA_STATUS table, one row per server keyed
 * by host name plus IP address, holding role, state, a timestamp, server port and GUI HTTPS port.
 * The static methods each create their own DBCmdHandler, run one statement and close the handler
 * in finally, where close failures are only logged. All of them except
 * deleteAllHaConfigEntriesExceptLocalServer log a CSMDBException and rethrow it, and wrap any
 * other Throwable in UnsupportedDatabaseException. Rows read back become HAServerInfo objects
 * through buildHAServerInfo.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.common.HAConstants;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.UnsupportedDatabaseException;
import com.ibm.csm.server.log.RMLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public final class HaDBCmdHandler extends DBCmdHandler
{
	public static final String HA_SCHEMA_NAME  = "REPMGR";
	public static final String HA_TABLE_HA_STATUS  = HA_SCHEMA_NAME + "." + "HA_STATUS";
	public static final String HA_FIELD_HA_STATUS_HOSTNAME  = "HOSTNAME";
	public static final String HA_FIELD_HA_STATUS_IPADDRESS  = "IPADDRESS";
	public static final String HA_FIELD_HA_STATUS_ROLE  = "ROLE";
	public static final String HA_FIELD_HA_STATUS_STATE  = "STATE";
	public static final String HA_FIELD_HA_STATUS_TIME_STAMP  = "TIME_STAMP";
	public static final String HA_FIELD_HA_STATUS_PORT = "PORT";
	public static final String HA_FIELD_GUI_HTTPS_PORT = "GUI_HTTPS_PORT";
	/**
	 * The column order here must match the Object array built in createHaConfig: hostname, IP
	 * address, role, state, timestamp, port, GUI HTTPS port.
	 */
	private static final String SQL_HA_STATUS_INSERT  = new StringBuffer("INSERT INTO ").append(HA_TABLE_HA_STATUS).append(" (").append(HA_FIELD_HA_STATUS_HOSTNAME).append(", ").append(HA_FIELD_HA_STATUS_IPADDRESS).append(", ").append(HA_FIELD_HA_STATUS_ROLE).append(", ").append(HA_FIELD_HA_STATUS_STATE).append(", ").append(HA_FIELD_HA_STATUS_TIME_STAMP).append(", ").append(HA_FIELD_HA_STATUS_PORT).append(", ").append(HA_FIELD_GUI_HTTPS_PORT).append(") VALUES (?, ?, ?, ?, ?, ?, ?)").toString();
	/**
	 * The SET placeholders come before the WHERE key pair, so updateHaConfig passes hostname and
	 * IP address last.
	 */
	private static final String SQL_HA_STATUS_UPDATE  = new StringBuffer("update ").append(HA_TABLE_HA_STATUS).append(" set ")
	.append(HA_FIELD_HA_STATUS_ROLE).append(" = ?, ").append(HA_FIELD_HA_STATUS_STATE).append(" = ?, ").append(HA_FIELD_HA_STATUS_TIME_STAMP).append(" = ?, ").append(HA_FIELD_HA_STATUS_PORT).append(" = ?, ").append(HA_FIELD_GUI_HTTPS_PORT).append(" = ? where ").append(HA_FIELD_HA_STATUS_HOSTNAME).append(" = ? and ").append(HA_FIELD_HA_STATUS_IPADDRESS).append(" = ?").toString();
	private static final String SQL_HA_STATUS_DELETE  = new StringBuffer("delete from ").append(HA_TABLE_HA_STATUS).append(" where ").append(HA_FIELD_HA_STATUS_HOSTNAME).append(" = ? and ").append(HA_FIELD_HA_STATUS_IPADDRESS).append(" = ?").toString();
	/**
	 * The literal is written into the SQL with no placeholder. Under SQL comparison rules, rows
	 * whose HOSTNAME is NULL do not satisfy the condition and are kept along with the localhost
	 * row.
	 */
	private static final String SQL_HA_STATUS_DELETE_ALL_EXCEPT_LOCAL_SERVER  = new StringBuilder().append("delete from ").append(HA_TABLE_HA_STATUS).append(" where ").append(HA_FIELD_HA_STATUS_HOSTNAME).append(" <> '").append("localhost").append("'").toString();
	private static final String SQL_HA_STATUS_QUERY  = new StringBuffer("select * from ").append(HA_TABLE_HA_STATUS).append(" where ").append(HA_FIELD_HA_STATUS_HOSTNAME).append(" = ? and ").append(HA_FIELD_HA_STATUS_IPADDRESS).append(" = ?").toString();
	private static final String SQL_HA_STATUS_QUERY_ALL  = new StringBuffer("select * from ").append(HA_TABLE_HA_STATUS).toString();
	/**
	 * Runs sql with obj as bound values through the inherited update, passing false as the static
	 * methods also do, and returns its int result unchanged.
	 */
	public final int haUpdate(String sql, Object[] obj) throws CSMDBException
	{
		return super.update(sql, obj, false);
	}
	public final void runSqlUpdate(String sql) throws CSMDBException
	{
		runSqlUpdate(sql, null);
	}
	public final void runSqlUpdate(String sql, Object[] obj) throws CSMDBException
	{
		outputSql(sql, obj);
		if (obj != null)
		{
			int arrLen = obj.length;
			for (int i = 0; i < arrLen; i++)
			{
				// Values are put into the text, not bound: each toString replaces the next
				// remaining '?' in order, with no quoting added. For example, "update T set A = ?"
				// with {5} becomes "update T set A = 5". Every element must be non-null.
				sql = sql.replaceFirst("\\?", obj[i].toString());
			}
		}
		RMLog.log.debug(this, "runSqlUpdate()", sql);
		// No values are passed because they are already in the SQL text.
		execute(sql, null);
	}
	/**
	 * Logs the SQL and then each value on its own debug line. Elements must be non-null, since
	 * toString is called on each.
	 */
	public void outputSql(String sql, Object[] arr)
	{
		RMLog.log.debug(this, "outputSql", sql);
		if (arr != null)
		{
			for (int i = 0; i < arr.length; i++)
			{
				RMLog.log.debug(this, "outputSql", arr[i].toString());
			}
		}
	}
	/**
	 * Inserts a new row for the server and stamps it with the current time. The row is built from
	 * the HAServerInfo getters.
	 */
	public static final void createHaConfig(HAServerInfo serverInfo) throws CSMDBException
	{
		DBCmdHandler db = new DBCmdHandler();
		try
		{
			db.update(SQL_HA_STATUS_INSERT, new Object[]
					{
							serverInfo.getServerHostName(), 
							serverInfo.getServerIpAddress(), 
							serverInfo.getServerRoleInteger(), 
							serverInfo.getHaState(), 
							new Timestamp(System.currentTimeMillis()),
							serverInfo.getServerPort(),
							serverInfo.getGuiHTTPSPort()
					}, false);
		}
		catch (CSMDBException ex)
		{
			RMLog.log.exception("HaDBCmdHandler", "createHaConfig(HAServerInfo):CSMDBException", ex);
			// fillInStackTrace resets the trace to this point and returns the same object. The
			// cast is needed because that method is declared to return Throwable.
			throw (CSMDBException) ex.fillInStackTrace();
		}
		catch (Throwable ex)
		{
			RMLog.log.exception("HaDBCmdHandler", "createHaConfig(HAServerInfo):Unsupported Exception", ex);
			// Catches everything else, including runtime errors and errors, so callers only ever
			// see CSMDBException types.
			throw new UnsupportedDatabaseException(ex.getMessage(), ex);
		}
		finally
		{
			try
			{
				// Closing in finally releases the handler on success and on failure. Catching here
				// keeps a close error from hiding the exception already being thrown.
				db.close();
			}
			catch (Throwable ex)
			{
				RMLog.log.exception("HaDBCmdHandler", "createHaConfig(HAServerInfo):close()", ex);
			}
		}
	}
	/**
	 * Rewrites role, state, timestamp and both ports for the row matching hostname and IP address.
	 * The int returned by update is discarded, so if no row matches, nothing is changed and no
	 * error is raised.
	 */
	public static final void updateHaConfig(HAServerInfo serverInfo) throws CSMDBException
	{
		DBCmdHandler db = new DBCmdHandler();
		try
		{
			db.update(SQL_HA_STATUS_UPDATE, new Object[]
					{
							serverInfo.getServerRoleInteger(), 
							serverInfo.getHaState(), 
							new Timestamp(System.currentTimeMillis()), 
							serverInfo.getServerPort(), 
							serverInfo.getGuiHTTPSPort(),
							serverInfo.getServerHostName(),
							serverInfo.getServerIpAddress()
					}, false);
		}
		catch (CSMDBException ex)
		{
			RMLog.log.exception("HaDBCmdHandler", "updateHaConfig(HAServerInfo):CSMDBException", ex);
			throw (CSMDBException) ex.fillInStackTrace();
		}
		catch (Throwable ex)
		{
			RMLog.log.exception("HaDBCmdHandler", "updateHaConfig(HAServerInfo):Unsupported Exception", ex);
			throw new UnsupportedDatabaseException(ex.getMessage(), ex);
		}
		finally
		{
			try
			{
				db.close();
			}
			catch (Throwable ex)
			{
				RMLog.log.exception("HaDBCmdHandler", "updateHaConfig(HAServerInfo):close()", ex);
			}
		}
	}
	public static final void deleteHaConfig(HAServerInfo serverInfo) throws CSMDBException
	{
		DBCmdHandler db = new DBCmdHandler();
	    try
	    {
	        // set the transaction isolation to read uncommitted
	        db.setTransactionIsolation(1);
	    }
	    catch (CSMDBException e1)
	    {
	        // If changing the isolation level fails, the failure is only logged and the delete
	        // still runs.
	        RMLog.log.exception("SessionDBCmdHandler", "findAllRowsAsObjectArrays - error changing isolation level", e1);
	    }
		try
		{
			db.update(SQL_HA_STATUS_DELETE, new Object[]
					{
							serverInfo.getServerHostName(),
							serverInfo.getServerIpAddress()
					}, false);
		}
		catch (CSMDBException ex)
		{
			RMLog.log.exception("HaDBCmdHandler", "deleteHaConfig(HAServerInfo):CSMDBException", ex);
			throw (CSMDBException) ex.fillInStackTrace();
		}
		catch (Throwable ex)
		{
			RMLog.log.exception("HaDBCmdHandler", "deleteHaConfig(HAServerInfo):Unsupported Exception", ex);
			throw new UnsupportedDatabaseException(ex.getMessage(), ex);
		}
		finally
		{
			try
			{
				db.close();
			}
			catch (Throwable ex)
			{
				RMLog.log.exception("HaDBCmdHandler", "deleteHaConfig(HAServerInfo):close()", ex);
			}
		}
	}	
	/**
	 * Has no catch clauses, so an exception from update propagates unlogged and unwrapped. Only
	 * errors from close are logged.
	 */
	public static final void deleteAllHaConfigEntriesExceptLocalServer() throws CSMDBException
	{
		final String METHOD_NAME = "deleteAllHaConfigurations";
		DBCmdHandler db = new DBCmdHandler();
		try
		{
			db.update(SQL_HA_STATUS_DELETE_ALL_EXCEPT_LOCAL_SERVER, null, false);
		}
		finally
		{
			try
			{
				db.close();
			}
			catch (Throwable ex)
			{
				RMLog.log.exception(HaDBCmdHandler.class.getSimpleName(), METHOD_NAME, ex);
			}
		}
	}
	/**
	 * Returns the first row matching both hostname and IP address, or null when none matches. Only
	 * one call to next is made, so any further matching rows are ignored.
	 */
	public static final HAServerInfo queryHaConfig(String hostname, String ipAddress) throws CSMDBException
	{
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		try
		{
			rs = db.query(SQL_HA_STATUS_QUERY, new Object[]
					{
							hostname,
							ipAddress
					});
			if (rs.next())
			{
				return buildHAServerInfo(rs);
			}
			else
			{
				return null;
			}
		}
		catch (CSMDBException ex)
		{
			RMLog.log.exception("HaDBCmdHandler", "queryHaConfig(String,String):CSMDBException", ex);
			throw (CSMDBException) ex.fillInStackTrace();
		}
		catch (Throwable ex)
		{
			RMLog.log.exception("HaDBCmdHandler", "queryHaConfig(String,String):Unsupported Exception", ex);
			throw new UnsupportedDatabaseException(ex.getMessage(), ex);
		}
		finally
		{
			// rs is still null here when the query itself threw, so only a result set that was
			// actually opened is closed.
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Throwable ex)
				{
					RMLog.log.exception("HaDBCmdHandler", "queryHaConfig(String,String):ResultSet.close()", ex);
				}
			}
			try
			{
				db.close();
			}
			catch (Throwable ex)
			{
				RMLog.log.exception("HaDBCmdHandler", "queryHaConfig(String,String):DBCmdHandler.close()", ex);
			}
		}
	}
	/**
	 * Returns every row at read-uncommitted isolation when the level change succeeds. The result
	 * is an empty list, never null, when the table has no rows.
	 */
	public static final List<HAServerInfo> queryAllHaConfig() throws CSMDBException
	{
		DBCmdHandler db = new DBCmdHandler();
	    try
	    {
	        // set the transaction isolation to read uncommitted
	        db.setTransactionIsolation(1);
	    }
	    catch (CSMDBException e1)
	    {
	        RMLog.log.exception("SessionDBCmdHandler", "findAllRowsAsObjectArrays - error changing isolation level", e1);
	    }
	    
		ResultSet rs = null;
		try
		{
			// An empty array is passed because the statement has no placeholders.
			rs = db.query(SQL_HA_STATUS_QUERY_ALL, new Object[0]);
			List<HAServerInfo> configList = new ArrayList<HAServerInfo>();
			while (rs.next())
			{
				configList.add(buildHAServerInfo(rs));
			}
			return configList;
		}
		catch (CSMDBException ex)
		{
			RMLog.log.exception("HaDBCmdHandler", "queryAllHaConfig():CSMDBException", ex);
			throw (CSMDBException) ex.fillInStackTrace();
		}
		catch (Throwable ex)
		{
			RMLog.log.exception("HaDBCmdHandler", "queryAllHaConfig():Unsupported Exception", ex);
			throw new UnsupportedDatabaseException(ex.getMessage(), ex);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Throwable ex)
				{
					RMLog.log.exception("HaDBCmdHandler", "queryAllHaConfig():ResultSet.close()", ex);
				}
			}
			try
			{
				db.close();
			}
			catch (Throwable ex)
			{
				RMLog.log.exception("HaDBCmdHandler", "queryAllHaConfig():DBCmdHandler.close()", ex);
			}
		}
	}
	/**
	 * Expects rs to be positioned on a row. The stored ROLE integer is used as an index into
	 * SERVER_ROLE_STRING_ARRAY: a stored 1 becomes element 1. A value outside the array's range
	 * throws ArrayIndexOutOfBoundsException, which the calling methods wrap as
	 * UnsupportedDatabaseException. TIME_STAMP is not read.
	 */
	private static final HAServerInfo buildHAServerInfo(ResultSet rs) throws SQLException
	{
		HAServerInfo serverInfo = new HAServerInfo(
				rs.getString(HA_FIELD_HA_STATUS_HOSTNAME), 
				rs.getString(HA_FIELD_HA_STATUS_IPADDRESS), 
				HAConstants.SERVER_ROLE_STRING_ARRAY[rs.getInt(HA_FIELD_HA_STATUS_ROLE)], 
				rs.getInt(HA_FIELD_HA_STATUS_PORT), 
				rs.getInt(HA_FIELD_GUI_HTTPS_PORT)
		);
		// STATE is not a constructor argument, so it is applied afterwards through the setter.
		serverInfo.setHaState(rs.getInt(HA_FIELD_HA_STATUS_STATE));
		return serverInfo;
	}
}
