/*
 * Turns GUI servlet requests about users, groups, session access rights and LDAP settings into
 * calls on the shared system service. Every public handler takes the same four arguments and reads
 * named values from parms with getArg; most check the required ones first and return a
 * getErrorMessage result at the first one that is missing. Query handlers put the result's XML and
 * its long message into the caller's inserts table under ${data} and ${message}, then fill the
 * Response.xml template. Write handlers instead return the result's XML data itself, logged as a
 * command identifier. The LDAP handlers build a configuration with makeLDAPConfiguration and then
 * pass it through makeCertificateFile, which can attach a certificate and switch SSL on.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.ldap.LDAPConfiguration;
import com.ibm.csm.common.ldap.RawLDAPConfiguration;
import com.ibm.csm.common.security.roles.Administrator;
import com.ibm.csm.common.security.roles.Monitor;
import com.ibm.csm.common.security.roles.SessionOperator;
import com.ibm.csm.util.EncodingUtils;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.table.AllSessionsTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.Row;
import com.ibm.storage.csm.system.Session;
import com.ibm.storage.csm.system.User;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

public class AccessRequestHandler extends AbstractRequestHandler {

    /**
     * Request parameter name for the SSL flag read in makeLDAPConfiguration.
     */
    private static final String LDAP_SSL_ENABLED = "ssl"; //$NON-NLS-1$

    /**
     * The max check runs before the filter check, so a bad max is reported even when filter is
     * also missing. A max that does not parse as an integer gives IWNG5030E, and so does a null
     * one, because parseInt throws NumberFormatException on null as well.
     */
    public String getUsersAndGroups(Map<String, String[]> parms,
            String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        GUIXMLResult result = null;
        // this method gets either all avaliable users and groups or all users
        // and groups that match filter
        String filter = EncodingUtils.asciiToUnicode(getArg(parms, "filter"));
        int max = 0;
        // if you want to restrict the amount, then you can set max
        try {
            max = Integer.parseInt(getArg(parms, "max"));
        } catch (NumberFormatException nfe) {
            return getErrorMessage("IWNG5030E", null, client, "getUsersAndGroups"); //$NON-NLS-1$
        }

        // invalid max number defined.
        if (max < 0)
            return getErrorMessage("IWNG5030E", null, client, "getUsersAndGroups"); //$NON-NLS-1$

        if (filter == null)
            return getErrorMessage("IWNG5023E", null, client, "getUsersAndGroups"); //$NON-NLS-1$
        // Zero means no limit was asked for and falls back to 50. For example, max=0 queries 50
        // entries, max=20 queries 20, and max=-1 was already rejected above.
        if (max == 0)
            max = 50;
        log.debug("getUsersAndGroups", "getting Users and groups with filter " //$NON-NLS-1$ //$NON-NLS-2$
                + filter);
        result = system.getUsersAndGroups(client, filter, max);
        inserts.put("${data}", result.getXMLData()); //$NON-NLS-1$
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result)); //$NON-NLS-1$

        return xformat.getFormattedXML("Response.xml", inserts); //$NON-NLS-1$

    }

    /**
     * With a userName, the group flag is required and picks the lookup type. Without one, the
     * access rights of all users for all sessions are fetched, and group is not looked at.
     */
    public String getSessionsUserAccess(Map<String, String[]> parms,
            String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        GUIXMLResult result = null;
        // get the specified users information.
        String userName = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
        String group = getArg(parms, "group");
        if (userName != null) {
            log.debug("getSessionsUserAccess --> ", "User name = " + userName); //$NON-NLS-1$ //$NON-NLS-2$
            if (group == null)
                return getErrorMessage("IWNG6008E", null, client, "getSessionsUserAccess"); //$NON-NLS-1$
            int type;
            // Only "yes" in any case marks a group (type 1). Any other value, such as "no" or
            // "true", gives type 0, a single user.
            if (group.equalsIgnoreCase("yes"))
                type = 1;
            else
                type = 0;
            result = system.getSessionsUserAccess(client, userName, type);
        } else {

            // get ALL users for ALL sessions.
            log.debug("getSessionsUserAccess --> ", "No User name"); //$NON-NLS-1$ //$NON-NLS-2$
            result = system.getSessionsUserAccess(client);
        }
        inserts.put("${data}", result.getXMLData()); //$NON-NLS-1$
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result)); //$NON-NLS-1$

        return xformat.getFormattedXML("Response.xml", inserts); //$NON-NLS-1$
    }

    /**
     * The three values are passed to the system service as strings. The reply is the result's XML
     * data, not a Response.xml document, and inserts is left untouched.
     */
    public String setAccessRights(Map<String, String[]> parms,
            String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        String sessionTable = getArg(parms, "sessionTable");
        String userTable = getArg(parms, "userTable");
        String accessLevel = getArg(parms, "accessLevel");
        if (sessionTable == null)
            return getErrorMessage("IWNG6009E", null, client, "setAccessRights");
        if (userTable == null)
            return getErrorMessage("IWNG6010E", null, client, "setAccessRights");
        if (accessLevel == null)
            return getErrorMessage("IWNG6011E", null, client, "setAccessRights");
        // now call the system service
        String commandIdentifier = system.setAccessRights(client, accessLevel,
                userTable, sessionTable).getXMLData();
        log.info("setAccessRights()", "Setting Access Rights, command identifier is " //$NON-NLS-1$ //$NON-NLS-2$
                + commandIdentifier);
        return commandIdentifier;
    }

    /**
     * Same checks and reply form as setAccessRights, but the target is a single user or group
     * built from userName and the group flag.
     */
    public String setUserAccessRights(Map<String, String[]> parms,
            String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        String sessionTable = getArg(parms, "sessionTable");
        String userName = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
        String accessLevel = getArg(parms, "accessLevel");
        String group = getArg(parms, "group");
        if (userName == null)
            return getErrorMessage("IWNG6007E", null, client, "setUserAccessRights");
        if (group == null)
            return getErrorMessage("IWNG6008E", null, client, "setUserAccessRights");
        if (sessionTable == null)
            return getErrorMessage("IWNG6009E", null, client, "setUserAccessRights");
        if (accessLevel == null)
            return getErrorMessage("IWNG6011E", null, client, "setUserAccessRights");
        User user;
        // The group flag maps to the User type the same way it does in getSessionsUserAccess:
        // "yes" in any case gives 1, anything else 0.
        if (group.equalsIgnoreCase("yes"))
            user = new User(userName, 1);
        else
            user = new User(userName, 0);
        // now call the system service
        String commandIdentifier = system.setUserAccessRights(client,
                accessLevel, user, sessionTable).getXMLData();
        log.info("setUserAccessRights()", "Setting User Access Rights, command identifier is " //$NON-NLS-1$ //$NON-NLS-2$
                + commandIdentifier);
        return commandIdentifier;
    }

    /**
     * Checks username, password, access level and session table in that order. It then reads the
     * rows selected in the cached session table and maps the access level to a role before
     * creating the user.
     */
    public String createUser(Map<String, String[]> parms,
            String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        String username = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
        String accessLevel = getArg(parms, "accessLevel");
        String password = getArg(parms, "password");
        String sessionTable = getArg(parms, "sessionTable");
        if (username == null)
            return getErrorMessage("IWNG6007E", null, client, "createUser");
        if (password == null)
            return getErrorMessage("IWNG6016E", null, client, "createUser");
        if (accessLevel == null)
            return getErrorMessage("IWNG6011E", null, client, "createUser");
        if (sessionTable == null)
            return getErrorMessage("IWNG6009E", null, client, "createUser");
        // The cached table registered under this name is cast to AllSessionsTable, so a table of
        // any other type throws ClassCastException. This lookup happens before the access level is
        // checked, so an unknown level is only reported after the table has been read.
        AllSessionsTable sTable = (AllSessionsTable) CachedTableManager.getInstance()
                .getCachedTable(sessionTable);
        Row[] rows = sTable.getSelectedRows();
        String[] sessions = new String[rows.length];
        // Each selected row is expected to link a Session object, and its name is collected. The
        // names are gathered for every access level, but only the Operator role receives them.
        for (int i = 0; i < rows.length; i++)
            sessions[i] = ((Session) rows[i].getLinkedObject()).getSessionName(); // get
                                                                                  // session
                                                                                  // names
        CSMUserRole role;
        // Levels match without regard to case, so "operator" and "OPERATOR" both give a
        // SessionOperator limited to the selected sessions. Any level other than the three names
        // returns IWNG6017E.
        if (accessLevel.equalsIgnoreCase("Administrator"))
            role = new Administrator();
        else if (accessLevel.equalsIgnoreCase("Operator"))
            role = new SessionOperator(sessions);
        else if (accessLevel.equalsIgnoreCase("Monitor"))
            role = new Monitor();
        else
            return getErrorMessage("IWNG6017E", null, client, "createUser");
        String commandIdentifier = system.createUser(client, username, password, role)
                .getXMLData();
        log.info("createUser()", "Creating a new user, command identifier is " + commandIdentifier);
        return commandIdentifier;
    }

    /**
     * Both a missing current password and a missing new password give the same IWNG6016E, so the
     * reply does not say which one was absent.
     */
    public String changePassword(Map<String, String[]> parms,
            String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        String username = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
        String currPassword = getArg(parms, "currPassword");
        String newPassword = getArg(parms, "newPassword");
        if (username == null)
            return getErrorMessage("IWNG6007E", null, client, "changePassword");
        if (currPassword == null)
            return getErrorMessage("IWNG6016E", null, client, "changePassword");
        if (newPassword == null)
            return getErrorMessage("IWNG6016E", null, client, "changePassword");
        String commandIdentifier = system.changePassword(client, username, currPassword, newPassword)
                .getXMLData();
        log.info("changePassword()", "Changing password, command identifier is " //$NON-NLS-1$ //$NON-NLS-2$
                + commandIdentifier);
        return commandIdentifier;
    }

    /**
     * The group flag maps to type 1 or 0 as in the other handlers. Unlike the other lookups, the
     * system call here is made without the client.
     */
    public String getUserAccess(Map<String, String[]> parms,
            String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        String userName = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
        String group = getArg(parms, "group");
        if (userName == null)
            return getErrorMessage("IWNG6007E", null, client, "getUserAccess");
        if (group == null)
            return getErrorMessage("IWNG6008E", null, client, "getUserAccess");
        int type;
        if (group.equalsIgnoreCase("yes"))
            type = 1;
        else
            type = 0;
        GUIXMLResult result = system.getUserAccess(userName, type);
        inserts.put("${data}", result.getXMLData()); //$NON-NLS-1$
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result)); //$NON-NLS-1$
        return xformat.getFormattedXML("Response.xml", inserts); //$NON-NLS-1$
    }

    /**
     * Reads no request parameters; it only wraps the system's list of defined users in the
     * standard response.
     */
    public String getDefinedUsers(Map<String, String[]> parms,
            String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {

        GUIXMLResult result = system.getDefinedUsers(client);
        inserts.put("${data}", result.getXMLData()); //$NON-NLS-1$
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result)); //$NON-NLS-1$

        return xformat.getFormattedXML("Response.xml", inserts); //$NON-NLS-1$
    }

    /**
     * The group flag is handed on as the raw string, not turned into the 1/0 type used by the
     * lookup handlers.
     */
    public String removeUserAccess(Map<String, String[]> parms,
            String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        // first, get arguments (parameters)
        String userName = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
        String group = getArg(parms, "group");
        if (userName == null)
            return getErrorMessage("IWNG6007E", null, client, "removeUserAccess");
        if (group == null)
            return getErrorMessage("IWNG6008E", null, client, "removeUserAccess");
        String commandIdentifier = system.removeUserAccess(client, userName, group).getXMLData();
        log.info("removeUserAccess()", "Removing User Access Rights, command identifier is " //$NON-NLS-1$ //$NON-NLS-2$
                + commandIdentifier);
        return commandIdentifier;
    }

    /**
     * Unlike the other write handlers, this one checks no argument before the system call. Both
     * userName and isGroup go through asciiToUnicode, and isGroup is passed on as a string.
     */
    public String deleteUser(Map<String, String[]> parms, String additionalArgs,
            ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // first, get arguments (parameters)
        String userName = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
        String isGroup = EncodingUtils.asciiToUnicode(getArg(parms, "isGroup"));
        String commandIdentifier = system.deleteUser(client, userName, isGroup).getXMLData();
        log.info("deleteUser()", "Deleting user, command identifier is " //$NON-NLS-1$ //$NON-NLS-2$
                + commandIdentifier);
        return commandIdentifier;
    }

    /**
     * Takes no parameters and returns the stored LDAP configuration in the standard response form.
     */
    public String getLDAPConfig(Map<String, String[]> parms,
            String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        GUIXMLResult result = system.getLdapConfig(client);
        inserts.put("${data}", result.getXMLData()); //$NON-NLS-1$
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result)); //$NON-NLS-1$
        return xformat.getFormattedXML("Response.xml", inserts); //$NON-NLS-1$
    }

    /**
     * Builds the configuration first because makeCertificateFile changes it. A supplied
     * certificate forces SSL on, whatever the ssl parameter said.
     */
    public String testLDAPConfig(Map<String, String[]> parms,
            String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        // first, get arguments (parameters)
        String sslFile = getArg(parms, "sslFile"); //$NON-NLS-1$

        LDAPConfiguration ldapConfig = makeLDAPConfiguration(parms, additionalArgs);
        byte[] cert = makeCertificateFile(ldapConfig, sslFile);
        GUIXMLResult result = system.testLDAPConfig(client, ldapConfig, cert);

        inserts.put("${data}", result.getXMLData()); //$NON-NLS-1$
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result)); //$NON-NLS-1$

        // Besides the usual entries, the result's text form goes into ${detail} for the template.
        String msgStr = result.toString();
        inserts.put("${detail}", msgStr);

        return xformat.getFormattedXML("Response.xml", inserts); //$NON-NLS-1$

    }

    /**
     * Builds the configuration and certificate the same way as testLDAPConfig. The reply is
     * whatever string saveLDAPConfig returns, with no Response.xml formatting.
     */
    public String setLDAPConfig(Map<String, String[]> parms,
            String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        // first, get arguments (parameters)
        String sslFile = getArg(parms, "sslFile"); //$NON-NLS-1$
        LDAPConfiguration ldapConfig = makeLDAPConfiguration(parms, additionalArgs);
        byte[] cert = makeCertificateFile(ldapConfig, sslFile);
        return system.saveLDAPConfig(client, ldapConfig, cert);
    }

    /**
     * The three flags count as set only for the exact lowercase text "true", so "TRUE" or "1" read
     * as false. Advanced mode wins over activeDirectory, and in that mode the baseDN, bindDN,
     * password and hosts parameters are not used.
     */
    private LDAPConfiguration makeLDAPConfiguration(Map<String, String[]> parms,
            String additionalArgs) {
        boolean activeDirectory = "true".equals(getArg(parms, "activeDirectory")); //$NON-NLS-1$ //$NON-NLS-2$
        String baseDN = getArg(parms, "baseDN"); //$NON-NLS-1$
        String bindDN = getArg(parms, "bindDN"); //$NON-NLS-1$
        String password = getArg(parms, "password"); //$NON-NLS-1$
        boolean ssl = "true".equals(getArg(parms, LDAP_SSL_ENABLED)); //$NON-NLS-1$
        boolean advanced = "true".equals(getArg(parms, "advanced")); //$NON-NLS-1$

        log.info("makeLDAPConfiguration()", "active directory " + activeDirectory); //$NON-NLS-1$ //$NON-NLS-2$	

        String[] hostPairs = null;
        LDAPConfiguration ldapConfig = new LDAPConfiguration();

        // In advanced mode the client sends the whole configuration as URL-encoded XML. The raw
        // configuration keeps only the ssl flag from the other parameters and is returned straight
        // away.
        if (advanced == true) {
            // Stays empty if decoding raises UnsupportedEncodingException, so the raw
            // configuration is then built from an empty string.
            String rawXml = ""; //$NON-NLS-1$
            try {
                rawXml = URLDecoder.decode(getArg(parms, "rawXml"), "utf-8"); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (UnsupportedEncodingException e) {
            }

            RawLDAPConfiguration rawLdapConfig = new RawLDAPConfiguration(rawXml);
            rawLdapConfig.setSsl(ssl);
            return rawLdapConfig;
        } else if (activeDirectory == true) {
            ldapConfig.setActiveDirectory();
            // Hosts arrive as one string whose entries are separated by "%%". For example,
            // "ldap1@389%%ldap2@636" splits into "ldap1@389" and "ldap2@636".
            hostPairs = getArg(parms, "hosts").split("%%"); //$NON-NLS-1$
        } else {
            ldapConfig.setLdap();
            hostPairs = getArg(parms, "hosts").split("%%"); //$NON-NLS-1$
        }

        // All three values are decoded in one try block and every exception is swallowed. If one
        // decode fails, for example on a null value, the remaining ones keep their received,
        // still-encoded text.
        try {
            baseDN = URLDecoder.decode(baseDN, "utf-8"); //$NON-NLS-1$
            bindDN = URLDecoder.decode(bindDN, "utf-8"); //$NON-NLS-1$
            password = URLDecoder.decode(password, "utf-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
        } catch (Exception e) {
        }

        ldapConfig.setBaseDN(baseDN);
        ldapConfig.setBindDN(bindDN);
        ldapConfig.setPassword(password);
        ldapConfig.setSsl(ssl);

        // Null, blank and entries without an "@" are skipped. The "@" test runs on the
        // still-encoded entry, so an "@" that arrives only as "%40" makes the entry count as
        // having none.
        for (int i = 0; i < hostPairs.length; i++) {
            if (null != hostPairs[i] && !("".equals(hostPairs[i].trim())) //$NON-NLS-1$
                    && hostPairs[i].contains("@")) { //$NON-NLS-1$
                try {
                    // Splits on "@" after decoding: "ldap1@389" gives host "ldap1" and port 389.
                    // Only the first two parts are used, and a port that is not a number throws
                    // NumberFormatException, which is not caught here and reaches the caller.
                    String[] pairs = URLDecoder.decode(hostPairs[i], "utf-8").split("@"); //$NON-NLS-1$ //$NON-NLS-2$
                    ldapConfig.addHost(pairs[0], Integer.parseInt(pairs[1]));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return ldapConfig;
    }

    /**
     * A certificate is taken only when sslFile is non-null, not blank and not the literal text
     * "undefined". In that case SSL is forced on and the text is Base64-decoded into bytes;
     * otherwise the result is null and the ssl setting is left as it was.
     */
    private byte[] makeCertificateFile(LDAPConfiguration ldapConfig, String sslFile) {
        byte[] cert = null;
        if (null != sslFile && !("".equals(sslFile.trim())) //$NON-NLS-1$
                && !("undefined".equals(sslFile.trim()))) { //$NON-NLS-1$
            ldapConfig.setSsl(true);
            cert = DatatypeConverter.parseBase64Binary(sslFile);
        }
        return cert;
    }

    /**
     * Takes no parameters; it asks the system to remove the LDAP configuration and wraps the
     * outcome in the standard response.
     */
    public String removeLDAPConfig(Map<String, String[]> parms,
            String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        GUIXMLResult result = system.removeLDAPConfig(client);
        inserts.put("${data}", result.getXMLData()); //$NON-NLS-1$
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result)); //$NON-NLS-1$
        return xformat.getFormattedXML("Response.xml", inserts); //$NON-NLS-1$
    }
}
