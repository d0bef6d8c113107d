/*
 * Builds the set of sessions that must be frozen together with a given session and sequence, by
 * walking the driver and sequence tables in the repmgr database. Starting from the requested
 * session, it reads that session's driver ids. It then finds other sessions whose drivers share
 * those ids with a matching direction, or share the swapped ids with the opposite direction. It
 * keeps only those whose state manager passes the freeze checks, and repeats from each newly kept
 * session. One session-to-sequence map is shared through the whole recursion and also serves as
 * the visited set.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class OverlappingSessionFinder
{
   private static final String REPMGR_ESS_CONTROL_CLASS = "ESSMM";
   
   /**
    * Protected so the lookup used for the direction and freeze checks can be replaced, for example
    * in a subclass.
    */
   protected StateMgr getStateMgr(String sessionName) {
      return StateMgr.getStateMgr(sessionName);
   }
   
   /**
    * Returns null for a null or blank session name; otherwise the map always holds the starting
    * session with its sequence. Any failure, including a null sequenceName rejected by
    * Hashtable.put, becomes RMException IWNR2999E, so callers never get a partial map.
    */
   public final Map<String, String> getMapOfFreezeAffectedSessions(String sessionName, String sequenceName) throws RMException
   {
      if (sessionName == null || sessionName.trim().length() == 0) {
         return null;
      }

      final String METHOD_NAME = "getMapOfFreezeAffectedSessions";
      RMLog.log.entry(this, METHOD_NAME, new StringBuffer("Entering method with sessionName=").append(sessionName).toString());
      
      Map<String, String> sessionNameToSequenceNameMap = new Hashtable<String, String>();
      SessionDBCmdHandler cmdHandler = null;
      try {
         // Initialize the database handler
         cmdHandler = new SessionDBCmdHandler();

         // Seeding the start session first means that, when other sessions lead back to it, the
         // containsKey check in addNewSessionsToContainer skips it.
         sessionNameToSequenceNameMap.put(sessionName, sequenceName);
         RMLog.log.trace(this,METHOD_NAME, new StringBuffer("SessionNames: ").append(sessionName).toString());
         
         addAllFreezeAffectedSessionsToContainer(cmdHandler, sessionName, sequenceName, sessionNameToSequenceNameMap);
      }
      catch (Exception dbe2) {
         RMLog.log.exception(this    ,METHOD_NAME, dbe2);
         // a partial map would freeze fewer sessions than the ones affected
         throw new RMException("IWNR2999E", new String[0]);
      }
      finally {
         // Close the database handler
         if (cmdHandler != null) {
            try {
               // Closing in finally releases the handler on success and on failure; close errors
               // are only logged so they cannot hide the real result or exception.
               cmdHandler.close();
            }
            catch (Exception e) {
               RMLog.log.exception(this, METHOD_NAME + " exception closing handler", e); 
            }
         }
      }
      int numberSessions = sessionNameToSequenceNameMap.size();
      RMLog.log.exit(this, METHOD_NAME, new StringBuffer("Exiting method with ").append(numberSessions).append(" sessions for sessionName=").append(sessionName).toString());
      return sessionNameToSequenceNameMap;
   }
   
   /**
    * Adds to sessionNameMap every qualifying session reachable from this session and sequence,
    * then recurses through the sessions it added.
    */
   private void addAllFreezeAffectedSessionsToContainer(SessionDBCmdHandler dbLayer, String sessionName, String sequenceName, Map<String, String> sessionNameMap)
         throws SQLException, CSMDBException
   {
      // Argument checking
      if (sessionName == null || sessionNameMap == null || sessionName.trim().length() == 0) {
         return;
      }

      String driverSqlQuery = new StringBuffer("select repmgr.driver.driverid from repmgr.driver where ")
              .append("repmgr.driver.controlClass = '").append(REPMGR_ESS_CONTROL_CLASS).append("' and ")
              .append("repmgr.driver.sessionName = '").append(escapeSqlLiteral(sessionName)).append("' and ")
              .append("repmgr.driver.sequenceName = '").append(escapeSqlLiteral(sequenceName)).append("'")
              .toString();

      // A session with no matching drivers ends this branch of the walk.
      String[] driverIds = getDriverIdsForTheSession(dbLayer, driverSqlQuery);
      if (driverIds == null || driverIds.length == 0) {
         return;
      }
      String standardDriverIds = formatStandardDriverIdString(driverIds);
      // Each "a::b" id is matched a second time as "b::a", so a driver recorded from the other end
      // of the pair is also found.
      String reversedDriverIds = formatReversedDriverIdString(driverIds);
      
      // Standard ids match sequences with direction 1 and swapped ids match direction 0. If this
      // session's sequence reports direction false, the two are exchanged. Without a state manager
      // the defaults stay.
      String stdIdDirection = "1";
      String revIdDirection = "0";
      StateMgr sm = getStateMgr(sessionName);
      if (sm != null) {
         SequenceInfo seqInfo = sm.getSequenceInfo(sequenceName);
         if (seqInfo.getSeqDirection() == false) {
            stdIdDirection = "0";
            revIdDirection = "1";
         }
      }
      // Only the current session is excluded in SQL; sessions already collected are filtered row
      // by row afterwards.
      String sqlQuery = new StringBuffer("select repmgr.driver.sessionName, repmgr.driver.sequenceName from repmgr.driver ")
                  .append("JOIN repmgr.sequence on (repmgr.driver.sessionname=repmgr.sequence.sessionname and repmgr.driver.sequencename=repmgr.sequence.sequencename)")
                  .append("where ((repmgr.driver.driverid in (").append(standardDriverIds).append(") AND repmgr.sequence.direction=").append(stdIdDirection).append(")")
                     .append("or (repmgr.driver.driverid in (").append(reversedDriverIds).append(") AND repmgr.sequence.direction=").append(revIdDirection).append("))")
                  .append("and repmgr.driver.sessionName not in ('").append(escapeSqlLiteral(sessionName)).append("')")
                  .toString();

      Map<String, String> moreSessionNames = addNewSessionsToContainer(dbLayer, sqlQuery, sessionNameMap);
      RMLog.log.trace(this, "allAllFreezeAffectedSessionsToContainer", new StringBuffer("SessionNames: ").append(moreSessionNames.toString()).toString());
      // The recursion ends because each session enters the shared map before it is visited, and
      // only sessions not yet in the map are returned for the next level.
      addAllFreezeAffectedSessionsToContainer(dbLayer, moreSessionNames, sessionNameMap);
   }

   // Doubles single quotes so the value can be placed inside a quoted SQL literal
   private static String escapeSqlLiteral(String value)
   {
      // Example: O'Brien becomes O''Brien.
      return value == null ? null : value.replace("'", "''");
   }
   
   private void addAllFreezeAffectedSessionsToContainer(SessionDBCmdHandler dbLayer, Map<String, String> sessionMap, Map<String, String> sessionNameMap) throws SQLException, CSMDBException
   {
      Iterator<Entry<String,String>> iter = sessionMap.entrySet().iterator();
      while (iter.hasNext()) {
         Entry<String,String> session = iter.next();
         addAllFreezeAffectedSessionsToContainer(dbLayer, session.getKey(), session.getValue(), sessionNameMap);
      }
   }

   /**
    * Returns an empty array when the query has no rows; the result set is closed whether reading
    * succeeds or throws.
    */
   private String[] getDriverIdsForTheSession(SessionDBCmdHandler dbLayer, String sqlQuery)
         throws SQLException, CSMDBException
   {
      ArrayList<String> idList = new ArrayList<String>();
      ResultSet rs = dbLayer.query(sqlQuery);
      try {
         while (rs.next()) {
            idList.add(rs.getString("DRIVERID"));
         }
         return idList.toArray(new String[idList.size()]);
      }
      finally {
         try {
            if (rs != null) {
               rs.close();
            }
         }
         catch (Exception e) {
            RMLog.log.exception(this,"getDriverIdsForTheSession:rs.close", e);
         }
      }
   }
   
   /**
    * Example: ids x and y become 'x','y', ready for an SQL IN list; an empty array gives an empty
    * string.
    */
   private String formatStandardDriverIdString(String[] ids)
   {
      StringBuffer buf = new StringBuffer();
      if (ids.length <= 0) {
         return "";
      }
      buf.append("'").append(ids[0]).append("'");
      for (int i=1; i<ids.length; i++) {
         buf.append(",'").append(ids[i]).append("'");
      }
      return buf.toString();
   }

   // Swaps the two halves of each "a::b" driver id into "b::a"
   private String formatReversedDriverIdString(String[] ids)
   {
      StringBuffer buf = new StringBuffer();
      if (ids.length <= 0) {
         return "";
      }

      // Every id must contain "::". Without it pieces[1] throws ArrayIndexOutOfBoundsException,
      // which the public method turns into RMException. Anything after a second "::" is dropped.
      String[] pieces = ids[0].split("::");
      buf.append("'").append(pieces[1]).append("::").append(pieces[0]).append("'");
      for (int i=1; i<ids.length; i++) {
         pieces = ids[i].split("::");
         buf.append(",'").append(pieces[1]).append("::").append(pieces[0]).append("'");
      }
      return buf.toString();
   }

   private Map<String, String> addNewSessionsToContainer(SessionDBCmdHandler dbLayer, String sqlQuery, Map<String, String> sessionNameMap)
         throws SQLException, CSMDBException
   {
      Hashtable<String, String> newOverlappedSessions = new Hashtable<String, String>();
      ResultSet rs = dbLayer.query(sqlQuery);

      try {
         while (rs.next()) {
            String sessionName = rs.getString("SESSIONNAME");

            // If one session appears in several rows, it is added from the first row whose
            // sequence passes the checks; later rows for it are skipped.
            if (!sessionNameMap.containsKey(sessionName)) {
               String sequenceName = rs.getString("SEQUENCENAME");
               StateMgr sm = getStateMgr(sessionName);
               // A session is kept only when its state manager exists, its status is not -1, and
               // its copy rules' short name starts with MM or MGM. Its copy rules must also allow
               // freeze, and the row's sequence must be one of its participating sequences.
               if ((sm != null) && (sm.getStatus() != -1) &&
                     ((sm.getCopyRules().getShortName().startsWith("MM")) || 
                         (sm.getCopyRules().getShortName().startsWith("MGM"))) &&
                           sm.getCopyRules().isAllowfreeze() && sm.getSessionInfo().getParticipatingSequences().contains(sequenceName)) {
                  
                  // The shared map records the session as visited; the local map drives the next
                  // recursion level.
                  sessionNameMap.put(sessionName, sequenceName);
                  newOverlappedSessions.put(sessionName, sequenceName);
               }
            }
         }
      }
      finally {
         try {
            rs.close();
         }
         catch (Exception e) {
            RMLog.log.exception("QuerySessionsEffectedByDriverName","addNewSessionsToContainer:rs.close", e);
         }
      }

      // An empty map here means no new sessions, which ends the recursion from this point.
      return newOverlappedSessions;
   }
}
