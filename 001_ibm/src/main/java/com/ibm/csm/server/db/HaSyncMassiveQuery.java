package com.ibm.csm.server.db;

import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.RMLog;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a whole table in blocks, numbering its rows with row_number() over the index column inside
 * a WITH subquery. The constructor reads row 1 only to learn the columns, and getNextResults then
 * returns successive blocks on the same connection.
 */
public class HaSyncMassiveQuery extends DBCmdHandler implements IHaSyncMassiveQuery
{

	public static final int MAX_HA_MASSIVE_QUERY_ROWS = 256;

	private boolean isValid = true;
	private int startRow = 1;
	/**
	 * The first block covers rows 1 to 256.
	 */
	private int endRow = MAX_HA_MASSIVE_QUERY_ROWS;

	private String sqlString = null;
	private String[] columnNames = null;
	private String[] columnTypeNames = null;

	private boolean moreResults = false;
	private int numColumns = 0;
	private static final String TABLE_COLUMNS = "select t.*, ";
	private static final String ALL_COLUMNS = "select * from objs ";
	private static final String STARTROW_WHERE_CLAUSE = "where rn between 1 and 1";
	private static final String ENDROW_WHERE_CLAUSE = "where rn between ";
	private static final String START_END_ROW_CLAUSE = " and ";
	private static final String ORDER_BY_CLAUSE = " order by rn";

        private static final String RN_CLAUSE = "row_number() over (order by t.";
	private static final String FROM_TABLE = "from ";

	private static final String FROM_TABLE_ALIAS = " as t";

	private static final String SUBQUERY_ALIAS = "with objs as (";
	private static final String SUBQUERY_ENDCLAUSE = ") ";

	@Override
	public String[] getColumnNames()
	{
		return columnNames;
	}

	@Override
	public boolean hasMoreResults()
	{
		return moreResults;
	}

	@Override
	public int getNumColumns()
	{
		return numColumns;
	}

	public HaSyncMassiveQuery(String tableName, String indexColumn) throws CSMDBException
	{
		try
		{
			setSqlQuery(tableName, indexColumn);
		}
		catch (CSMDBException e)
		{
			throw e;
		}
	}

	private void setSqlQuery(String tableName, String indexColumn) throws CSMDBException
	{
		// Example with table TBL and index column ID: "select t.*, row_number() over (order by
		// t.ID) as rn from TBL as t". rn becomes the last column.
		sqlString = new StringBuffer(TABLE_COLUMNS)
				.append(RN_CLAUSE)
				.append(indexColumn).append(") as rn ")
				.append(FROM_TABLE)
				.append(tableName)
				.append(FROM_TABLE_ALIAS)
				.toString();

		ResultSet rs = null;
		try
		{
			// set the transaction isolation to read uncommitted
			setTransactionIsolation(1);
		}
		catch (CSMDBException e1)
		{
			RMLog.log.exception(this, "setSqlQuery - error changing isolation level", e1);
			// if this fails, stop processing
			throw e1;
		}
		try
		{
			// Example: "with objs as (<sqlString>) select * from objs where rn between 1 and 1
			// order by rn".
			String query = new StringBuffer(SUBQUERY_ALIAS).append(sqlString).append(SUBQUERY_ENDCLAUSE).append(ALL_COLUMNS).append(STARTROW_WHERE_CLAUSE).append(ORDER_BY_CLAUSE).toString();
			rs = query(query);
			if (rs.next())
			// read the first row to build the column names from the meta data
			{
				buildColumnNameArray(rs);
				moreResults = true;
			}
			else
			{
				// An empty table leaves the object invalid; the connection is closed below and
				// getNextResults returns null.
				isValid = false;
			}
		}
		catch (SQLException sqle)
		{
			RMLog.log.exception(this, "setSqlQuery - sqlexception", sqle);
			// set this to invalid so that there won't be any more attempts to
			// retrieve results
			isValid = false;
			throw handleSQLException(sqle);
		}
		catch (CSMDBException e)
		{
			RMLog.log.exception(this, "setSqlQuery - csmdbexception", e);
			// set this to invalid so that there won't be any more attempts to
			// retrieve results
			isValid = false;
			throw e;
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e2)
				{
					RMLog.log.exception(this, "setSqlQuery - closing ResultSet", e2);
				}
			}
			// While valid, the connection stays open because later blocks reuse it. It is released
			// only after an error or an empty block.
			if (!isValid)
			{
				try
				{
					// release the db connection
					close();
				}
				catch (CSMDBException e)
				{
					RMLog.log.exception(this, "setSqlQuery - closing connection", e);
				}
			}
		}
	}

	@Override
	public List getNextResults()
	{
		// build the query and return the results
		if (sqlString != null && isValid)
		{
			List objectList = new ArrayList();
			ResultSet rs = null;
			// initialize moreResults
			moreResults = false;
			try
			{
				// The range asks for one row beyond endRow to detect whether more data exists.
				// First call: between 1 and 257; rows 1–256 are kept and row 257 only sets
				// moreResults. Then startRow becomes 257 and endRow becomes 513, so row 257 is
				// returned in the next block.
				String query = new StringBuffer(SUBQUERY_ALIAS).append(sqlString).append(SUBQUERY_ENDCLAUSE).append(ALL_COLUMNS).append(ENDROW_WHERE_CLAUSE).append(startRow).append(START_END_ROW_CLAUSE).append(endRow + 1).append(ORDER_BY_CLAUSE).toString();
				rs = query(query);
				// count tracks rn of the current row; this relies on the order by rn with
				// consecutive numbers.
				int count = startRow - 1;
				while (rs.next())
				{
					count++;
					Object[] obj = buildObjectArray(rs);
					if (obj != null)
					{
						if (count >= (endRow + 1)) // if there is an (endRow +
													// 1)th row , set
													// moreResults=true;
						{
							moreResults = true;
							continue;
						}
						objectList.add(obj);
					}
				}
				// An empty block ends the query: it returns null, and every later call also
				// returns null.
				if (objectList.size() == 0)
				{
					moreResults = false;
					isValid = false;
					objectList = null;
				}
				// update the startRow and endRow with the row numbers that
				// should be returned from the next query
				startRow = endRow + 1;
				endRow = endRow + 1 + MAX_HA_MASSIVE_QUERY_ROWS;
			}
			catch (SQLException sqle)
			{
				RMLog.log.exception(this, "setSqlQuery - sqlexception", sqle);
				// set this to invalid so that there won't be any more attempts
				// to retrieve results
				isValid = false;
				objectList = null;
			}
			catch (CSMDBException e)
			{
				RMLog.log.exception(this, "setSqlQuery - csmdbexception", e);
				// set this to invalid so that there won't be any more attempts
				// to retrieve results
				isValid = false;
				objectList = null;
			}
			finally
			{
				if (rs != null)
				{
					try
					{
						rs.close();
					}
					catch (SQLException e2)
					{
						RMLog.log.exception(this, "setSqlQuery - closing ResultSet", e2);
					}
				}
				if (!isValid)
				{
					try
					{
						// release the db connection
						close();
					}
					catch (CSMDBException e)
					{
						RMLog.log.exception(this, "setSqlQuery - closing connection", e);
					}
				}
			}
			return objectList;
		}
		return null;
	}

	/**
	 * The last column is rn, so it is dropped and only the table's own columns are kept. If the
	 * metadata read fails, columnNames is reset to null.
	 */
	private final void buildColumnNameArray(ResultSet rs) throws SQLException
	{
		ResultSetMetaData md = null;
		try
		{
			md = rs.getMetaData();
                        // Need to account for the filter column (row number)
                        numColumns = md.getColumnCount() - 1;
			columnNames = new String[numColumns];
			columnTypeNames = new String[numColumns];
			for (int i = 0; i < numColumns; i++)
			{
				columnNames[i] = md.getColumnName(i + 1);
				columnTypeNames[i] = md.getColumnTypeName(i + 1); // used to
																	// pick a
																	// default
																	// if the
																	// value is
																	// null
			}
		}
		catch (SQLException e)
		{
			columnNames = null;
			throw e;
		}
	}

	/**
	 * Reads only the table's own columns. A null VARCHAR becomes "", and a null SMALLINT, INTEGER
	 * or BIGINT becomes Integer 0. Other nulls stay null and are logged. Blob values are converted
	 * through DBUtility.blobToObject.
	 */
	private final Object[] buildObjectArray(ResultSet rs) throws SQLException
	{
		Object[] retval = null;
		try
		{
			retval = new Object[numColumns];
			for (int i = 0; i < numColumns; i++)
			{
				retval[i] = rs.getObject(i + 1);
				if (retval[i] == null)
				{
					// substitute default values for null entries of known types
					if (columnTypeNames[i].equals("VARCHAR"))
					{
						retval[i] = "";
					}
					else if (columnTypeNames[i].equals("SMALLINT"))
					{
						retval[i] = new Integer(0);
					}
					else if (columnTypeNames[i].equals("INTEGER"))
					{
						retval[i] = new Integer(0);
					}
					else if (columnTypeNames[i].equals("BIGINT"))
					{
						retval[i] = new Integer(0);
					}
					else
					{
						RMLog.log.error(this, "buildObjectArray", new StringBuffer("Column entry is NULL for ").append(columnNames[i]).append(": type=").append(columnTypeNames[i]).toString());
					}
				}
				else if (retval[i] instanceof java.sql.Blob)
				{
					retval[i] = DBUtility.blobToObject((Blob) retval[i]);
				}
			}
		}
		catch (SQLException e)
		{
			throw e;
		}
		return retval;
	}

}
