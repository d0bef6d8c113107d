/*
 * Handles GUI requests about users, groups, session access rights and the LDAP login
 * configuration. Each public handler reads named values from the request parameter map and checks
 * the ones it requires, returning an IWNG error message from getErrorMessage when one is missing;
 * it then calls the matching method on the inherited system object. Query handlers put the
 * result's XML data under ${data} and its long message under ${message}, then render Response.xml.
 * Change handlers return the result's XML data, a command identifier, directly. The LDAP test and
 * save handlers both call makeLDAPConfiguration before makeCertificateFile, and that order matters
 * because the second can switch SSL on in the configuration the first built.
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

/**
 * Process requests for users, access rights and the LDAP configuration.
 *
 */
public class AccessRequestHandler extends AbstractRequestHandler
{

	/**
	 * Request parameter whose exact value "true" turns SSL on in makeLDAPConfiguration; any other
	 * value, null included, leaves it off.
	 */
	private static final String LDAP_SSL_ENABLED = "ssl";

	/**
	 * Get filtered list of users and groups.
	 */
	public String getUsersAndGroups(Map<String, String[]> parms,
									String additionalArgs,
									ClientProcessor client,
									Hashtable<String, String> inserts) throws Exception
	{
		GUIXMLResult result = null;

		String filter = EncodingUtils.asciiToUnicode(AbstractRequestHandler.getArg(parms, "filter"));

		int max = 0;
		// Integer.parseInt throws NumberFormatException for null as well as for non-numeric text,
		// so a missing max gets the same IWNG5030E as a malformed one. This runs before the filter
		// check, so a bad max is reported even when the filter is also missing.
		try
		{
			max = Integer.parseInt(AbstractRequestHandler.getArg(parms, "max"));
		}
		catch (NumberFormatException nfe)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG5030E", null, client,
														  "getUsersAndGroups");
		}

		if (max < 0)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG5030E", null, client,
														  "getUsersAndGroups");
		}

		if (filter == null)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG5023E", null, client,
														  "getUsersAndGroups");
		}

		// Zero falls back to a limit of 50, so max=0 passes 50 to the system while max=10 passes
		// 10.
		if (max == 0)
		{
			max = 50;
		}

		log.debug("getUsersAndGroups", "getting Users and groups with filter " + filter);

		result = system.getUsersAndGroups(client, filter, max);

		inserts.put("${data}", result.getXMLData());
		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

		return AbstractRequestHandler.xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Get list of sessions and user access
	 */
	public String getSessionsUserAccess(Map<String, String[]> parms,
										String additionalArgs,
										ClientProcessor client,
										Hashtable<String, String> inserts) throws Exception
	{
		GUIXMLResult result = null;

		String userName = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
		String group = getArg(parms, "group");

		// Without a userName the handler asks for access across all users, and the group flag is
		// then not needed; with a name, the group flag is required.
		if (userName != null)
		{
			log.debug("getSessionsUserAccess --> ", "User name = " + userName);

			if (group == null)
			{
				return AbstractRequestHandler.getErrorMessage("IWNG6008E", null, client,
															  "getSessionsUserAccess");
			}

			int type;

			// 1 marks a group, 0 a single user
			if (group.equalsIgnoreCase("yes"))
			{
				type = 1;
			}
			else
			{
				type = 0;
			}

			result = system.getSessionsUserAccess(client, userName, type);
		}
		else
		{
			log.debug("getSessionsUserAccess --> ", "No User name");
			result = system.getSessionsUserAccess(client);
		}

		inserts.put("${data}", result.getXMLData());
		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

		return AbstractRequestHandler.xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Set access rights for several sessions
	 */
	public String setAccessRights(Map<String, String[]> parms,
								  String additionalArgs,
								  ClientProcessor client,
								  Hashtable<String, String> inserts) throws Exception
	{
		String sessionTable = getArg(parms, "sessionTable");
		String userTable = getArg(parms, "userTable");
		String accessLevel = getArg(parms, "accessLevel");

		// The checks run in this order, so when several values are missing only the first one is
		// reported.
		if (sessionTable == null)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG6009E", null, client,
														  "setAccessRights");
		}
		else if (userTable == null)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG6010E", null, client,
														  "setAccessRights");
		}
		else if (accessLevel == null)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG6011E", null, client,
														  "setAccessRights");
		}

		// The tables are passed as their request identifiers. The result's XML data is returned
		// raw as the command identifier rather than wrapped in Response.xml.
		String commandIdentifier = system.setAccessRights(client,
														  accessLevel,
														  userTable,
														  sessionTable).getXMLData();

		log.info("setAccessRights()",
				 "Setting Access Rights, command identifier is " + commandIdentifier);

		return commandIdentifier;
	}

	/**
	* Set access rights for a user
	*/
	public String setUserAccessRights(Map<String, String[]> parms,
									  String additionalArgs,
									  ClientProcessor client,
									  Hashtable<String, String> inserts) throws Exception
	{
		String sessionTable = getArg(parms, "sessionTable");
		String userName = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
		String accessLevel = getArg(parms, "accessLevel");
		String group = getArg(parms, "group");

		User user;

		if (userName == null)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG6007E", null, client,
														  "setUserAccessRights");
		}
		else if (group == null)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG6008E", null, client,
														  "setUserAccessRights");
		}
		else if (sessionTable == null)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG6009E", null, client,
														  "setUserAccessRights");
		}
		else if (accessLevel == null)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG6011E", null, client,
														  "setUserAccessRights");
		}

		// 1 marks a group, 0 a single user
		if (group.equalsIgnoreCase("yes"))
		{
			user = new User(userName, 1);
		}
		else
		{
			user = new User(userName, 0);
		}

		String commandIdentifier = system.setUserAccessRights(client,
															  accessLevel,
															  user,
															  sessionTable).getXMLData();

		log.info("setUserAccessRights()",
				 "Setting User Access Rights, command identifier is " + commandIdentifier);

		return commandIdentifier;
	}

	/**
	 * Create a new user
	 */
	public String createUser(Map<String, String[]> parms,
							 String additionalArgs,
							 ClientProcessor client,
							 Hashtable<String, String> inserts) throws Exception
	{
		String username = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
		String accessLevel = getArg(parms, "accessLevel");
		String password = getArg(parms, "password");
		String sessionTable = getArg(parms, "sessionTable");

		if (username == null)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG6007E", null, client, "createUser");
		}
		else if (password == null)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG6016E", null, client, "createUser");
		}
		else if (accessLevel == null)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG6011E", null, client, "createUser");
		}
		else if (sessionTable == null)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG6009E", null, client, "createUser");
		}

		// The session table identifier names a table held by CachedTableManager, and the cast
		// requires it to be an AllSessionsTable. Its selected rows are read before the access
		// level is checked, so an unknown level still performs this lookup.
		AllSessionsTable sTable =
			(AllSessionsTable) CachedTableManager.getInstance().getCachedTable(sessionTable);
		Row[] rows = sTable.getSelectedRows();
		String[] sessions = new String[rows.length];
		// Each selected row's linked object is a Session whose name is collected, so two selected
		// rows give a two-element array. Only the Operator role uses this list.
		for (int i = 0; i < rows.length; i++)
		{
			sessions[i] = ((Session) rows[i].getLinkedObject()).getSessionName();
		}

		CSMUserRole role;
		// Level names match without regard to case, so "operator" selects SessionOperator. Any
		// other text returns IWNG6017E and creates no user.
		if (accessLevel.equalsIgnoreCase("Administrator"))
		{
			role = new Administrator();
		}
		else if (accessLevel.equalsIgnoreCase("Operator"))
		{
			role = new SessionOperator(sessions);
		}
		else if (accessLevel.equalsIgnoreCase("Monitor"))
		{
			role = new Monitor();
		}
		else
		{
			return AbstractRequestHandler.getErrorMessage("IWNG6017E", null, client, "createUser");
		}

		String commandIdentifier = system.createUser(client,
													 username,
													 password,
													 role).getXMLData();

		log.info("createUser()", "Creating a new user, command identifier is " + commandIdentifier);

		return commandIdentifier;
	}

	/**
	 * Change password
	 */
	public String changePassword(Map<String, String[]> parms,
								 String additionalArgs,
								 ClientProcessor client,
								 Hashtable<String, String> inserts) throws Exception
	{
		String username = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
		String currPassword = getArg(parms, "currPassword");
		String newPassword = getArg(parms, "newPassword");

		// A missing current password and a missing new password produce the same IWNG6016E
		// message.
		if (username == null)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG6007E", null, client,
														  "changePassword");
		}
		else if (currPassword == null)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG6016E", null, client,
														  "changePassword");
		}
		else if (newPassword == null)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG6016E", null, client,
														  "changePassword");
		}

		String commandIdentifier = system.changePassword(client,
														 username,
														 currPassword,
														 newPassword).getXMLData();

		log.info("changePassword()", "Changing password, command identifier is " + commandIdentifier);

		return commandIdentifier;
	}

	/**
	 * Get user access
	 */
	public String getUserAccess(Map<String, String[]> parms,
								String additionalArgs,
								ClientProcessor client,
								Hashtable<String, String> inserts) throws Exception
	{
		String userName = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
		String group = getArg(parms, "group");

		int type;

		if (userName == null)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG6007E", null, client,
														  "getUserAccess");
		}
		else if (group == null)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG6008E", null, client,
														  "getUserAccess");
		}

		// 1 marks a group, 0 a single user
		if (group.equalsIgnoreCase("yes"))
		{
			type = 1;
		}
		else
		{
			type = 0;
		}

		// Unlike the other calls, getUserAccess is not given the client; here the client is used
		// only to build the message.
		GUIXMLResult result = system.getUserAccess(userName, type);

		inserts.put("${data}", result.getXMLData());
		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

		return AbstractRequestHandler.xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Get defined users
	 */
	public String getDefinedUsers(Map<String, String[]> parms,
								  String additionalArgs,
								  ClientProcessor client,
								  Hashtable<String, String> inserts) throws Exception
	{
		GUIXMLResult result = system.getDefinedUsers(client);

		inserts.put("${data}", result.getXMLData());
		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

		return AbstractRequestHandler.xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Remove user access
	 */
	public String removeUserAccess(Map<String, String[]> parms,
								   String additionalArgs,
								   ClientProcessor client,
								   Hashtable<String, String> inserts) throws Exception
	{
		String userName = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
		String group = getArg(parms, "group");

		if (userName == null)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG6007E", null, client,
														  "removeUserAccess");
		}
		else if (group == null)
		{
			return AbstractRequestHandler.getErrorMessage("IWNG6008E", null, client,
														  "removeUserAccess");
		}

		// The group flag is passed as raw text, not turned into 1 or 0 as in setUserAccessRights
		// and getUserAccess.
		String commandIdentifier = system.removeUserAccess(client, userName, group).getXMLData();

		log.info("removeUserAccess()",
				 "Removing User Access Rights, command identifier is " + commandIdentifier);

		return commandIdentifier;
	}

	/**
	 * delete user
	 */
	public String deleteUser(Map<String, String[]> parms,
							 String additionalArgs,
							 ClientProcessor client,
							 Hashtable<String, String> inserts) throws Exception
	{
		String userName = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
		String isGroup = EncodingUtils.asciiToUnicode(getArg(parms, "isGroup"));

		// Neither parameter is checked for null before the call.
		String commandIdentifier = system.deleteUser(client, userName, isGroup).getXMLData();

		log.info("deleteUser()", "Deleting user, command identifier is " + commandIdentifier);

		return commandIdentifier;
	}

	/**
	 *  Get the current defined ldap configuration.
	 */
	public String getLDAPConfig(Map<String, String[]> parms,
								String additionalArgs,
								ClientProcessor client,
								Hashtable<String, String> inserts) throws Exception
	{
		GUIXMLResult result = system.getLdapConfig(client);

		inserts.put("${data}", result.getXMLData());

		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

		return AbstractRequestHandler.xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 *  Test the Ldap Details
	 */
	public String testLDAPConfig(Map<String, String[]> parms,
								 String additionalArgs,
								 ClientProcessor client,
								 Hashtable<String, String> inserts) throws Exception
	{
		String sslFile = getArg(parms, "sslFile");

		LDAPConfiguration ldapConfig = makeLDAPConfiguration(parms, additionalArgs);

		byte[] cert = makeCertificateFile(ldapConfig, sslFile);

		GUIXMLResult result = system.testLDAPConfig(client, ldapConfig, cert);

		inserts.put("${data}", result.getXMLData());

		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

		// The result's string form is also supplied under ${detail}, which no other handler in
		// this class sets.
		String msgStr = result.toString();

		inserts.put("${detail}", msgStr);

		return AbstractRequestHandler.xformat.getFormattedXML("Response.xml", inserts);
	}

	public String setLDAPConfig(Map<String, String[]> parms,
								String additionalArgs,
								ClientProcessor client,
								Hashtable<String, String> inserts) throws Exception
	{
		// Builds the configuration exactly as testLDAPConfig does but saves it. It returns the
		// system's reply string without Response.xml formatting.
		String sslFile = getArg(parms, "sslFile");

		LDAPConfiguration ldapConfig = makeLDAPConfiguration(parms, additionalArgs);

		byte[] cert = makeCertificateFile(ldapConfig, sslFile);

		return system.saveLDAPConfig(client, ldapConfig, cert);
	}

	private LDAPConfiguration makeLDAPConfiguration(Map<String, String[]> parms,
													String additionalArgs)
	{
		// A flag is true only for the exact text "true"; "TRUE", "yes" or a missing value all give
		// false.
		boolean activeDirectory = "true".equals(getArg(parms, "activeDirectory"));

		String baseDN = getArg(parms, "baseDN");
		String bindDN = getArg(parms, "bindDN");
		String password = getArg(parms, "password");
		boolean ssl = "true".equals(getArg(parms, LDAP_SSL_ENABLED));
		boolean advanced = "true".equals(getArg(parms, "advanced"));

		log.info("makeLDAPConfiguration()", "active directory " + activeDirectory);

		String[] hostPairs = null;
		LDAPConfiguration ldapConfig = new LDAPConfiguration();

		// In advanced mode the raw XML alone defines the configuration. The baseDN, bindDN,
		// password and hosts values are ignored, and only the ssl flag is applied to the
		// RawLDAPConfiguration, which is returned early.
		if (advanced)
		{
			String rawXml = "";
			try
			{
				// If decoding throws UnsupportedEncodingException, rawXml stays empty and the
				// RawLDAPConfiguration is built from an empty string.
				rawXml = URLDecoder.decode(getArg(parms, "rawXml"), "utf-8");
			}
			catch (UnsupportedEncodingException uee)
			{}

			RawLDAPConfiguration rawLdapConfig = new RawLDAPConfiguration(rawXml);

			rawLdapConfig.setSsl(ssl);

			return rawLdapConfig;
		}
		else
		{
			// Both branches read hosts the same way; the flag only chooses the directory type
			// recorded on the configuration.
			if (activeDirectory)
			{
				ldapConfig.setActiveDirectory();
				hostPairs = getArg(parms, "hosts").split("%%");
			}
			else
			{
				ldapConfig.setLdap();
				hostPairs = getArg(parms, "hosts").split("%%");

			}
		}

		// The values are decoded one after another. If one call throws, for example on a null
		// value, that value and the ones after it stay undecoded, and the exception is swallowed.
		try
		{
			baseDN = URLDecoder.decode(baseDN, "utf-8");
			bindDN = URLDecoder.decode(bindDN, "utf-8");
			password = URLDecoder.decode(password, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{}
		catch (Exception e)
		{}

		ldapConfig.setBaseDN(baseDN);
		ldapConfig.setBindDN(bindDN);
		ldapConfig.setPassword(password);
		ldapConfig.setSsl(ssl);

		// each host entry has the form host@port
		for (int i = 0; i < hostPairs.length; i++)
		{

			// Null entries, blank entries and entries without a literal '@' are skipped. The check
			// runs before decoding, so an @ written as %40 does not count. For example, hosts
			// "hostA@389%%hostB@636" splits into two entries and adds hostA on port 389 and hostB
			// on port 636.
			if ((null != hostPairs[i]) &&
				!"".equals(hostPairs[i].trim()) &&
				hostPairs[i].contains("@"))
			{
				try
				{
					String[] pairs = URLDecoder.decode(hostPairs[i], "utf-8").split("@");
					// A port that is not a number throws NumberFormatException. Only
					// UnsupportedEncodingException is caught here, so that exception leaves the
					// method.
					ldapConfig.addHost(pairs[0], Integer.parseInt(pairs[1]));
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
		}

		return ldapConfig;
	}

	private byte[] makeCertificateFile(LDAPConfiguration ldapConfig, String sslFile)
	{
		byte[] cert = null;

		// Blank text and the literal "undefined" both mean no certificate was sent, and null is
		// returned with SSL left as the ssl parameter set it. When a certificate is present, SSL
		// is forced on even if the ssl parameter was false, and the text is decoded from Base64
		// into the bytes passed to the system.
		if ((null != sslFile) && !"".equals(sslFile.trim()) && !"undefined".equals(sslFile.trim()))
		{
			ldapConfig.setSsl(true);

			cert = DatatypeConverter.parseBase64Binary(sslFile);
		}

		return cert;
	}

	/**
	 *  Remove the current host providing an LDAP service
	 */
	public String removeLDAPConfig(Map<String, String[]> parms,
								   String additionalArgs,
								   ClientProcessor client,
								   Hashtable<String, String> inserts) throws Exception
	{
		// Removes the stored LDAP configuration and reports the outcome through Response.xml, as
		// the query handlers do.
		GUIXMLResult result = system.removeLDAPConfig(client);

		inserts.put("${data}", result.getXMLData());

		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

		return AbstractRequestHandler.xformat.getFormattedXML("Response.xml", inserts);
	};
}
