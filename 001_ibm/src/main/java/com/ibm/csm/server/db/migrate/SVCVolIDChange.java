/*
 * Rewrites SVC volume element ids in the EC.ELEMENTS catalog and in the REPMGR columns that store
 * them, each run as one transaction on a single connection. migrate converts old-format volume ids
 * by dropping their fourth colon piece, while updateClusterID replaces the third colon piece of a
 * cluster's iogroup and volume ids with the new cluster's short name. Both first select the rows
 * to change, then apply the catalog update and the six REPMGR updates for each id through
 * updateID, committing at the end or rolling back on failure. ElementInfo carries each selected
 * id, internal name and optional parent id from the select phase to the update phase.
 */
package com.ibm.csm.server.db.migrate;

import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.DBService;
import com.ibm.csm.server.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * The id format for an svc volume changed. This class converts any volume ids that
 * reference an SVC into the new format, in the element catalog and in the REPMGR tables.
 */
public class SVCVolIDChange {

	/**
	 * Selects every SVC volume in the catalog; the SQL does not filter by format, and migrate
	 * keeps only ids with more than four colon pieces.
	 */
	private static final String sql = "SELECT ELEMENTID, INTERNALNAME FROM EC.ELEMENTS WHERE BASETYPE = 'VOL' AND SPECIFICTYPE1 = 'SVC'";
	/**
	 * Replaces both the id and the internal name of one catalog row, matched by its old id; the
	 * parameters are new id, new internal name, old id.
	 */
	private static final String sqlUpdateEC = "UPDATE EC.ELEMENTS SET ELEMENTID = ?, INTERNALNAME = ? WHERE ELEMENTID = ? ";
	/**
	 * Each statement rewrites one REPMGR column wherever it holds exactly the old id; all take the
	 * new id as parameter 1 and the old id as parameter 2, the order updateID binds them in.
	 */
	private static final String[] sqls = new String[] { //
			"UPDATE REPMGR.POINT SET POINTID = ? WHERE POINTID = ?"
			, "UPDATE REPMGR.POINT SET COPYSETID = ? WHERE COPYSETID = ?"
			, "UPDATE REPMGR.PAIR SET SOURCEID = ? WHERE SOURCEID = ?"
			, "UPDATE REPMGR.PAIR SET TARGETID = ? WHERE TARGETID = ?"
			, "UPDATE REPMGR.PAIR SET COPYSETID = ? WHERE COPYSETID = ?"
			, "UPDATE REPMGR.COPYSET SET COPYSETID = ? WHERE COPYSETID = ?" };
	
	/**
	 * Renames the cluster's own catalog row, changing its ELEMENTID from the old cluster name to
	 * the new one; its parent columns are left as they were.
	 */
	private static final String sqlUpdateClusterNameEC = "UPDATE EC.ELEMENTS SET ELEMENTID = ? WHERE ELEMENTID = ? ";
	/**
	 * Used for both iogroups and volumes: sets the rebuilt element id, its parent id and its
	 * super-parent id on the row matched by the old element id.
	 */
	private static final String sqlUpdateClusterNameinElementEC = "UPDATE EC.ELEMENTS SET ELEMENTID = ?, PARENTID = ?, SUPERPARENTID = ? WHERE ELEMENTID = ?";
	/**
	 * Finds the cluster's iogroups through SUPERPARENTID, which must still hold the old cluster
	 * name when this runs.
	 */
	private static final String sqlSelectIOGroupIDsForClusterNameChange =  "SELECT ELEMENTID, INTERNALNAME, PARENTID FROM EC.ELEMENTS WHERE BASETYPE = 'IOGROUP' AND SPECIFICTYPE1 = 'SVC' AND SUPERPARENTID = ?";
	/**
	 * Same lookup for the cluster's volumes; PARENTID is read so that it can be rebuilt with the
	 * new cluster name as well.
	 */
	private static final String sqlSelectVolsForClusterNameChange = "SELECT ELEMENTID, INTERNALNAME, PARENTID FROM EC.ELEMENTS WHERE BASETYPE = 'VOL' AND SPECIFICTYPE1 = 'SVC' AND SUPERPARENTID = ?";
	

	/**
	 * Takes its own connection from the given DataSource and closes it before returning; SQL and
	 * null-pointer failures are logged, not thrown.
	 */
	public void migrate(DataSource ds) {
		final String METHOD = "migrate";
		Log.entry(this, METHOD);

		Connection conn = null;
		List<ElementInfo> idsToChange = new ArrayList<ElementInfo>();

		try {
			// Get a list of the ids
			conn = ds.getConnection();
			// With auto-commit off, the catalog and REPMGR updates for all volumes form one
			// transaction, committed at the end or rolled back together on an SQLException.
			conn.setAutoCommit(false);

			PreparedStatement stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				String id = rs.getString("ELEMENTID");

				//
				// Ids with more than four : delimited pieces are still
				// in the old format and need to be converted.
				//
				String[] parts = id.split(":");
				// Example: "a:b:c:d:e" has five pieces and becomes "a:b:c:e"; that result has four
				// pieces, so a second run skips ids that are already converted.
				if (parts.length > 4) {
					String internalName = rs.getString("INTERNALNAME");
					ElementInfo info = new ElementInfo(id, internalName);
					idsToChange.add(info);
				}
			}

			Log.trace(this, METHOD, "Going to convert " + idsToChange.size() + " SVC ids");
			// Counts REPMGR statements executed, six per volume, not rows changed: three converted
			// volumes log 18.
			int count = 0;

			for (ElementInfo info : idsToChange) {
				String newID = info.getNewID();
				String oldID = info.id;
				String newInternalName = info.getNewInternalName();

				// Update the EC first
				PreparedStatement updateStmt = conn.prepareStatement(sqlUpdateEC);
				updateStmt.setString(1, newID);
				updateStmt.setString(2, newInternalName);
				updateStmt.setString(3, oldID);
				updateStmt.execute();
				updateStmt.close();

				for (String theSQL : sqls) {
					updateID(conn, theSQL, oldID, newID);
					count++;
				}
			}

			// Reached only when every update succeeded; nothing from this run is committed before
			// this point.
			conn.commit();

			Log.trace(this, METHOD, "Updated " + count + " SVC volume ID instances.");
		} catch (NullPointerException npe) {
			Log.exception(this, METHOD, npe);
		} catch (SQLException sqle) {
			Log.exception(this, METHOD, sqle);
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e) {
					Log.exception(this, METHOD, e);
				}
			}
		} finally {
			// Runs on every path, including exceptions not caught above, such as one thrown by
			// newFormat.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					Log.exception(this, METHOD, e);
				}
			}
		}

		Log.exit(this, METHOD);
	}
	
	/**
	 * Updates the element catalog and the REPMGR tables after an SVC cluster name change.
	 * @param newClusterName
	 * @param oldClusterName
	 */
	public static void updateClusterID(String newClusterName, String oldClusterName){
        // oldClusterName is matched against ELEMENTID and SUPERPARENTID values; only the third
        // colon piece of newClusterName is copied into iogroup and volume ids, while the cluster
        // row and the iogroup parent columns take newClusterName whole.
        final String METHOD = "updateClusterID";
        Log.entry("SVCVolIDChange", METHOD );
 
       Connection conn = null;  // Database connection
       
       List<ElementInfo> volIDsToChangeInSessions = new ArrayList<ElementInfo>();
       List<ElementInfo> ioGroupsToChange = new ArrayList<ElementInfo>();

       try {
           // Takes a connection from DBService rather than from a passed-in DataSource; it is
           // closed in the finally block.
           conn = DBService.getConnection();           
           
           conn.setAutoCommit(false);
           
           //------------------
           //SELECT THE VOLUMES
           //------------------
              // Get a list of the volumes within the svc cluster that is having it's name changed
          Log.trace("SVCVolIDChange",METHOD, "Going to find volumes that need to change "); 
           
       	   // Both selects run before any update because they match on SUPERPARENTID =
       	   // oldClusterName, the value the later updates replace; selecting afterwards would find
       	   // no rows.
       	   PreparedStatement stmt = conn.prepareStatement(sqlSelectVolsForClusterNameChange);
       	   stmt.setString(1, oldClusterName);
           ResultSet rs = stmt.executeQuery();

           while (rs.next()) {
               String id = rs.getString("ELEMENTID");               
               String internalName = rs.getString("INTERNALNAME");       
               String parentName = rs.getString("PARENTID");
               
               ElementInfo info = new ElementInfo(id, internalName, parentName);
               volIDsToChangeInSessions.add(info);
           }
          Log.trace("SVCVolIDChange",METHOD, "Found " + volIDsToChangeInSessions.size() + " volumes that will need to be updated");
           
          Log.trace("SVCVolIDChange",METHOD, "Going to find iogroups that need to change ");   
    	  PreparedStatement ioGroupSelectStmt = conn.prepareStatement(sqlSelectIOGroupIDsForClusterNameChange);
          ioGroupSelectStmt.setString(1, oldClusterName);
    	  ResultSet rsIOGGroup = ioGroupSelectStmt.executeQuery();
           
          while (rsIOGGroup.next()) {
              String id = rsIOGGroup.getString("ELEMENTID");               
              String internalName = rsIOGGroup.getString("INTERNALNAME");       
              String parentName = rsIOGGroup.getString("PARENTID");
              
              ElementInfo info = new ElementInfo(id, internalName, parentName);
              ioGroupsToChange.add(info);
          }
          Log.trace("SVCVolIDChange",METHOD, "Found " + ioGroupsToChange.size() + " iogroups that will need to be updated");

    	  //------------------
    	  // UPDATE THE ELEMENT CATALOG
    	  //------------------
          // Update the element catalog with the new cluster name
          Log.trace("SVCVolIDChange",METHOD, "Update element catalog cluster name");
          // Changes only the row whose ELEMENTID is exactly oldClusterName; child rows keep the
          // old name until the loops below run.
          PreparedStatement udpateClusterNameStmt = conn.prepareStatement(sqlUpdateClusterNameEC);
          udpateClusterNameStmt.setString(1, newClusterName);
          udpateClusterNameStmt.setString(2, oldClusterName);
          udpateClusterNameStmt.execute();
          Log.trace("SVCVolIDChange",METHOD, "Updated " + udpateClusterNameStmt.getUpdateCount() + " elements");
          
          //-----------------------
          //UPDATE EC - IOGROUP (cluster member)
          //-----------------------
          for (ElementInfo ioGroup : ioGroupsToChange) {
              Log.trace("SVCVolIDChange",METHOD, "Update element catalog iogroup name " +  ioGroup.getOldID());
              PreparedStatement udpateIOGroupNameStmt = conn.prepareStatement(sqlUpdateClusterNameinElementEC);
              // Example with new cluster "p:q:NEW" and iogroup "p:q:OLD:1": the third piece is
              // replaced, giving "p:q:NEW:1".
              udpateIOGroupNameStmt.setString(1, buildNewElementNameFromNewClusterName(newClusterName, ioGroup.getOldID()));
              udpateIOGroupNameStmt.setString(2, newClusterName);
              // The PARENTID read for iogroups is not used here; both parent columns are set to
              // newClusterName.
              udpateIOGroupNameStmt.setString(3, newClusterName);
              udpateIOGroupNameStmt.setString(4, ioGroup.getOldID());    
              udpateIOGroupNameStmt.execute();
              Log.trace("SVCVolIDChange",METHOD, "Updated " + udpateIOGroupNameStmt.getUpdateCount() + " elements");
              udpateIOGroupNameStmt.close();
          }
          
          //-----------------------
          //UPDATE EC - VOL 
          //-----------------------
          // Update the element catalog w/ the correct cluster name in the
          // the vol names in the element table
          //-----------------------
          for (ElementInfo info : volIDsToChangeInSessions) {
        	  String oldVolID = info.getOldID();
              String newVolID = buildNewElementNameFromNewClusterName(newClusterName, oldVolID);
              // The parent id is rebuilt with the same function, so when it equals an iogroup's
              // old id it matches the new id written for that iogroup above.
              String newParentID = buildNewElementNameFromNewClusterName(newClusterName, info.getParentName());
              
              Log.trace("SVCVolIDChange",METHOD, "Update element catalog volume name " +  oldVolID);
              PreparedStatement udpateVolumeStmt = conn.prepareStatement(sqlUpdateClusterNameinElementEC);
              udpateVolumeStmt.setString(1, newVolID);
              udpateVolumeStmt.setString(2, newParentID);
              udpateVolumeStmt.setString(3, newClusterName);
              udpateVolumeStmt.setString(4, oldVolID);
              udpateVolumeStmt.execute();
              Log.trace("SVCVolIDChange",METHOD, "Updated " + udpateVolumeStmt.getUpdateCount() + " elements");
              udpateVolumeStmt.close();
              
              Log.trace("SVCVolIDChange",METHOD, "Update volume in REPMGR tables ");
              // The REPMGR columns get the same old-to-new volume id mapping as the catalog,
              // inside the same transaction.
              for (String theSQL : sqls) {
            	  updateID(conn, theSQL, oldVolID, newVolID);            	  
              }
          }
          
          conn.commit();
                    
           Log.trace("SVCVolIDChange", METHOD, "Initializing pair repository...");
           // Runs only after the commit succeeded; if anything above throws, this is skipped and
           // the changes are rolled back.
           Repository.pair.initialize();
                     
       }catch(Exception sqle) {
           Log.exception("SVCVolIDChange", METHOD, sqle);
           if(conn != null) {
               try{
                   conn.rollback();
               }catch(SQLException e) {
                   Log.exception("SVCVolIDChange", METHOD, e);
               }
           }
       } finally {
           if(conn != null) {
               try { conn.close(); }
               catch(SQLException e) { Log.exception("SVCVolIDChange", METHOD, e); }
           }
       }
        
        Log.exit("SVCVolIDChange", METHOD);
	}

	/**
	 * Replaces the third colon piece of oldElementName with the third piece of newClusterName and
	 * keeps the others. If newClusterName has fewer than three pieces, or either argument is null,
	 * the exception is logged and oldElementName is returned unchanged. String.split drops
	 * trailing empty pieces, so "a:b:" comes back as "a:b".
	 */
	public static String buildNewElementNameFromNewClusterName(String newClusterName, String oldElementName){
		final String METHOD = "buildNewElementNameFromNewClusterName";
        Log.entry("SVCVolIDChange", METHOD, "newClusterName: " + newClusterName + " oldElementName: " + oldElementName);
        String newElementName = oldElementName;

        try{
        	String[] clusterStr = newClusterName.split(":");
        	String newClusterNameShort = clusterStr[2];
        	            	
        	String[] splitStr = oldElementName.split(":");
        	
        	// Rebuild the colon delimited element name, replacing the third part
        	// with the short name of the new cluster
        	StringBuilder strBldr = new StringBuilder();        	
        	int i = 0;
        	for ( String grpPart : splitStr ){
        		if ( i == 2 )
        			strBldr.append(newClusterNameShort);
        		else
        			strBldr.append(grpPart);

        		// The counter advances before the separator check, so a colon goes between pieces
        		// but never after the last one.
        		i++;        		
        		
        		if (i < splitStr.length)
        			strBldr.append(":");
        	}
        	newElementName = strBldr.toString(); 
        }catch(Exception sqle) {
            Log.exception("SVCVolIDChange", METHOD, sqle);         
        }

        Log.exit("SVCVolIDChange", METHOD, newElementName);
        return newElementName;


	}

	/**
	 * Binds newID to parameter 1 and oldID to parameter 2, matching every statement in sqls; the
	 * statement is closed even when execute fails, and the SQLException reaches the caller, which
	 * rolls back.
	 */
	private static void updateID(Connection conn, String sql, String oldID, String newID) throws SQLException {
		// Replace the old id with the new one using the given statement
		PreparedStatement updateStmt = conn.prepareStatement(sql);
		try {
			updateStmt.setString(1, newID);
			updateStmt.setString(2, oldID);
			updateStmt.execute();
		} finally {
			updateStmt.close();
		}
	}

	/**
	 * Holds one selected catalog row from the select phase to the update phase; parentName is null
	 * when migrate builds it with the two-argument constructor.
	 */
	private static class ElementInfo {
		final String id;
		final String internalName;
		final String parentName;
		
		public ElementInfo(String id, String internalName) {
			this.id = id;
			this.internalName = internalName;
			this.parentName = null;
		}
		public ElementInfo(String id, String internalName, String parentName) {
			this.id = id;
			this.internalName = internalName;
			this.parentName = parentName;
		}

		public String getNewID() {
			return newFormat(id);
		}

		public String getNewInternalName() {
			return newFormat(internalName);
		}

		/**
		 * Keeps pieces 0, 1, 2 and 4 and drops piece 3 along with anything after piece 4, so
		 * "a:b:c:d:e:f" becomes "a:b:c:e". Input with fewer than five pieces throws
		 * ArrayIndexOutOfBoundsException, which migrate does not catch.
		 */
		private String newFormat(String oldFormat) {
			String[] parts = oldFormat.split(":");
			return parts[0] + ":" + parts[1] + ":" + parts[2] + ":" + parts[4];
		}
		
		public String getParentName(){
			return parentName;
		}
		
		public String getOldID() {
			return id;
		}
	}

}
