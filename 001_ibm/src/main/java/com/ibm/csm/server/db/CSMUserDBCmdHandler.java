/*
 * Reads and writes rows of REPMGR.CSMUSER, each pairing a principal name and type code with a
 * permission class name, resource, actions and an LDAP flag. The write methods build literal SQL
 * text by concatenation, passing string values through quote, and run it through the inherited
 * update with no parameters. getAccessControlList reads every row back, turns the type code into a
 * principal subclass, and recreates each permission by reflection from its stored class name. It
 * then groups the permissions into one list per principal. Class names are written with
 * getClass().getName() so that buildPermission can load them again with Class.forName.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.common.permission.RMBasicPermission;
import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.CSMTrustedClientPrincipal;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.security.CSMPrincipalMap;

import java.lang.reflect.Constructor;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CSMUserDBCmdHandler extends DBCmdHandler {
    /**
     * These are the column names of REPMGR.CSMUSER, used both to build SQL and to read result
     * columns by name.
     */
    public static final String NAME = "NAME";
    public static final String TYPE = "TYPE";
    public static final String PERMISSION = "PERMISSION";
    public static final String RESOURCE = "RESOURCE";
    public static final String ACTIONS = "ACTIONS";
    public static final String ISLDAP = "ISLDAP";

    // Doubles single quotes so the value can be embedded in an SQL string literal.
    private static String quote(String value) {
        // For example, O'Brien becomes O''Brien; a null stays null, and StringBuffer then appends
        // it as the text null.
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Inserts a single row. The type is the principal kind code that getAccessControlList reads
     * back: 1 for a group, 2 for a trusted client, and anything else for a plain principal.
     */
    public void grantPermission(String user, RMPermission permission, int type, int isLDAP) throws CSMDBException {
        StringBuffer insert = new StringBuffer();                
        
        insert.append("INSERT INTO REPMGR.CSMUSER (")
        .append(NAME).append(", ")
        .append(TYPE).append(", ")
        .append(ISLDAP).append(",")
        .append(PERMISSION).append(", ")
        .append(RESOURCE).append(", ")
        .append(ACTIONS)
        .append(") values('")
        .append(quote(user)).append("', ")
        .append(type).append(", ")
        .append(isLDAP).append(", '")
        .append(permission.getClass().getName()).append("', '")
        .append(quote(permission.getName())).append("', '")
        .append(quote(permission.getActions())).append("')");
        
        update(insert.toString(), null, false);
    }
    
    
    /**
     * Changes only ACTIONS and ISLDAP, on rows matching name, type, permission class and resource.
     * If no row matches, nothing is changed and no row is inserted.
     */
    public void updatePermission(String user, RMPermission permission, int type, int isLDAP) throws CSMDBException {
        StringBuffer update = new StringBuffer();
        
        update.append("UPDATE REPMGR.CSMUSER")
        .append(" SET ").append(ACTIONS).append(" = '").append(quote(permission.getActions())).append("'")
        .append(", ").append(ISLDAP).append(" = ").append(isLDAP)
        .append(" WHERE ").append(NAME).append(" = '").append(quote(user)).append("' AND ")
        .append(TYPE).append(" = ").append(type).append(" AND ")
        .append(PERMISSION).append(" = '").append(permission.getClass().getName()).append("' AND ")
        .append(RESOURCE).append(" = '").append(quote(permission.getName())).append("' ");
        update(update.toString(), null, false);
    }    
    
    /**
     * Sets the flag on every row with exactly this name, whatever its type or permission. The
     * match is case-sensitive, unlike the one in revokeAllPermissions.
     */
    public void updateIsLDAP(String user, int isLDAP) throws CSMDBException {
        StringBuffer update = new StringBuffer();
        
        update.append("UPDATE REPMGR.CSMUSER")
        .append(" SET ").append(ISLDAP).append(" = ").append(isLDAP)
        .append(" WHERE ").append(NAME).append(" = '").append(quote(user)).append("' ");
        
        update(update.toString(), null, false);
    }
    
    /**
     * TYPE is not part of the match, so a group and a user with the same name both lose this
     * permission.
     */
    public void revokePermission(String user, RMPermission permission) throws CSMDBException {
        StringBuffer del = new StringBuffer();

        del.append("DELETE FROM REPMGR.CSMUSER WHERE ")
        .append(NAME).append(" = '").append(quote(user)).append("' AND ")
        .append(PERMISSION).append(" = '").append(permission.getClass().getName()).append("' AND ")
        .append(RESOURCE).append(" = '").append(quote(permission.getName())).append("'");
        
        update(del.toString(), null, false);
    }
    

    /**
     * The query call may throw CSMDBException, but an SQLException while reading rows is only
     * logged, and the map built so far is returned.
     */
    public CSMPrincipalMap<List<RMPermission>> getAccessControlList() throws CSMDBException {
        
        StringBuffer queryStr = new StringBuffer();
        
        queryStr.append("SELECT * from REPMGR.CSMUSER");        
        
        
        CSMPrincipalMap<List<RMPermission>> map = new CSMPrincipalMap<List<RMPermission>>();
        
        try {
            ResultSet rs = query(queryStr.toString());
        
        
        // Each row is one principal-permission pair, and rows for the same principal are merged
        // into one list.
        while (rs.next()) {
            String name = rs.getString(NAME);
            int type = rs.getInt(TYPE);
            String permissionClassName = rs.getString(PERMISSION);
            String resource = rs.getString(RESOURCE);
            String actions = rs.getString(ACTIONS);
            int isLdap = rs.getInt(ISLDAP);

            
            CSMPrincipal principal;
            
            // For example, a row with TYPE 1 and name admins becomes CSMGroupPrincipal("admins");
            // any value other than 1 or 2, including 0, gives a plain CSMPrincipal.
            switch (type) {
                case 1: // group
                    principal = new CSMGroupPrincipal(name);
                    break;
                    
                case 2: // trusted client
                    principal = new CSMTrustedClientPrincipal(name);
                    break;
                    
                default:
                    principal = new CSMPrincipal(name);
                    break;
            }
            
            principal.setLDAP(isLdap);
            principal.setCaseSensitive(!CSMAccessController.systemIsCaseInsensitive());
            
            RMPermission permission = buildPermission(permissionClassName, resource, actions);    

            // The key is a newly built principal, so rows merge only when CSMPrincipalMap treats
            // separately built principals with the same name as the same key.
            List<RMPermission> permissions = map.get(principal);
            
            // The list is stored even when the permission could not be built, so a principal whose
            // rows all fail still appears with an empty list.
            if (permissions == null) {
                permissions = new ArrayList<RMPermission>();
                map.put(principal, permissions);
            }
            
            if (permission != null)
                permissions.add(permission);
        }
        } catch (SQLException sqle) {
            RMLog.log.error(this, "getAccessControlList", "Error occurred while processing result set.");
        }
        
        return map;
    }
    
    
    /**
     * Returns null after logging on any failure, such as an unknown class, a missing public
     * constructor, an exception from the constructor or a failed cast. The trim strips whitespace
     * around the stored class name.
     */
    private RMPermission buildPermission(String permissionClassName, String resource, String actions) {
        RMPermission permission = null;
        try {
            @SuppressWarnings("rawtypes")
            Class permissionClass = Class.forName(permissionClassName.trim());
            @SuppressWarnings("rawtypes")
            Constructor constructor = null;
            // RMBasicPermission subclasses are built with their no-argument constructor, and the
            // stored resource and actions are ignored for them. Other classes need a public
            // (String, String) constructor, which receives the resource and actions.
            if (RMBasicPermission.class.isAssignableFrom(permissionClass)) {
                constructor = permissionClass.getConstructor();
                permission = (RMPermission)constructor.newInstance();
            } else {
                constructor = permissionClass.getConstructor(new Class[] {String.class, String.class});
                permission = (RMPermission)constructor.newInstance(new Object[] {resource, actions});
            }
        } catch (Exception e) {
            RMLog.log.exception(this, "buildPermission", e);
        }
        
        return permission;
    }

    /**
     * Removes the permission from every principal, matching only the permission class and
     * resource.
     */
    public void revokeFromAll(SessionPermission permission) throws CSMDBException {
        
        StringBuffer del = new StringBuffer();

        del.append("DELETE FROM REPMGR.CSMUSER WHERE ")
        .append(PERMISSION).append(" = '").append(permission.getClass().getName()).append("' AND ")
        .append(RESOURCE).append(" = '").append(quote(permission.getName())).append("'");
        
        update(del.toString(), null, false);
    }

    /**
     * Rows are matched by the name in upper case and by the principal's type code, so Admin also
     * removes rows named ADMIN or admin with that type.
     */
    public void revokeAllPermissions(CSMPrincipal principal) throws CSMDBException {
        StringBuffer del = new StringBuffer();

        // Case insensitive match on the name.

        del.append("DELETE FROM REPMGR.CSMUSER WHERE ")
        .append("UCASE(").append(NAME).append(")")
        .append("=UCASE(")
        .append("'").append(quote(principal.getName())).append("')")
        .append(" AND TYPE=").append(principal.getType());
        
        update(del.toString(), null, false);
    }
    
    /**
     * Deletes all rows of the user table.
     * @throws CSMDBException 
     */
    public void clearUserTable() throws CSMDBException {
        // Without a WHERE clause, every principal loses every stored permission and LDAP flag.
        String sql = "DELETE FROM REPMGR.CSMUSER";

        update(sql, null, false);
    }
}
