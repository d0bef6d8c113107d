/*
 * Counts the device-box elements at one site location in the element catalog table. It also makes
 * helper subclasses equal to each other based only on their hardware mapping table name.
 */
package com.ibm.csm.server.hw.db;

import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.ECLog;
import com.ibm.csm.server.log.RMLog;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class SiteLocationHelper
{
	public final int getSiteLocationCount(DBCmdHandler db,
		int siteLocationID)
	{
		// Location IDs below 1 return 0 without querying the database.
		if (siteLocationID < 1)
			return 0;
		ResultSet rs = null;
		try
		{
			String SQL = new StringBuffer("SELECT COUNT("
			).append("SITELOCATIONID"
			).append(") AS LOCATION_COUNT"
			).append(" FROM "
			).append("EC"
			).append("."
			).append("ELEMENTS"
			).append(" WHERE "
			).append("SITELOCATIONID"
			).append(" = ?"
			).append(" AND "
			).append("baseType"
			).append(" = ?"
			).toString();

			// Both values are bound as query parameters; the SQL text itself is built only from
			// constants.
			rs = db.query(SQL,new Object[]{new Integer(siteLocationID),ECConstants.deviceBoxConstant()});
			int ret = 0;
			// COUNT without GROUP BY yields one row, so the 0 default covers only an unexpected
			// empty result.
			if (rs.next())
				ret = rs.getInt("LOCATION_COUNT");
			return ret;
		}
		catch (SQLException sqle)
		{
			ECLog.log.exception("ECDBCmdHandler","getSiteLocationCount():SQLException",sqle);
			// A failed query is logged and reported as 0, which looks the same as a location with
			// no matches.
			return 0;
		}
		catch (CSMDBException e)
		{
			RMLog.log.exception("ECDBCmdHandler","getSiteLocationCount():CSMDBException",e);
			return 0;
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException sqle)
				{
					ECLog.log.exception("ECDBCmdHandler","getSiteLocationCount():rs.close()",sqle);
				}
			}
		}
	}

	protected abstract String getHardwareMappingTableName();

	// Helpers are compared by their hardware mapping table name only
	@Override
	public final int hashCode()
	{
		return this.getHardwareMappingTableName().hashCode();
	}
	
	@Override
	public final boolean equals(Object o)
	{
		// Two helpers with the same table name are equal even when they are different subclasses.
		if (!(o instanceof SiteLocationHelper))
			return false;
		else
			return this.getHardwareMappingTableName().equals(((SiteLocationHelper)o).getHardwareMappingTableName());
	}
}
