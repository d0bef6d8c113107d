/*
 * Handles GUI requests for alert settings: the global e-mail recipient list, the SMTP server and
 * SNMP managers. Each handler reads request parameters, URL-decodes the text values it needs as
 * UTF-8 and calls the matching method on the inherited system object. Get and test handlers render
 * the result's XML data and long message into Response.xml under ${data} and ${message}. Set and
 * remove handlers return the system's reply string directly. validEmail is the only filter applied
 * to e-mail lists before they are passed on.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.util.StringUtil;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

public class AlertRequestHandler extends AbstractRequestHandler
{

	/**
	 * Get Global Email Addresses
	 */
	public String getEmailRecipient(Map<String, String[]> params,
									String additionalArgs,
									ClientProcessor client,
									Hashtable<String, String> inserts) throws Exception
	{
		GUIXMLResult result = system.getEmailRecipient(client);

		inserts.put("${data}", result.getXMLData());

		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

		return AbstractRequestHandler.xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Set Global Email recipient
	 */
	public String setEmailRecipient(Map<String, String[]> params,
									String additionalArgs,
									ClientProcessor client,
									Hashtable<String, String> inserts) throws Exception
	{
		// The whole list is decoded once and then split on commas, so an encoded comma becomes a
		// separator. Each entry is trimmed and empty ones are dropped, so "a, ,b" becomes the two
		// entries a and b.
		String[] emails = URLDecoder.decode(AbstractRequestHandler.getArg(params, "globalAddress"), "utf-8").split(",");

		Collection<String> newEmails = new ArrayList<String>();

		for (String email : emails)
		{
			if (validEmail(email.trim()))
			{
				newEmails.add(email.trim());
			}
		}

		return system.setEmailRecipient(client, newEmails);
	};

	/**
	 * Remove Global Email Recipient
	 */
	public String removeEmailRecipient(Map<String, String[]> params,
									   String additionalArgs,
									   ClientProcessor client,
									   Hashtable<String, String> inserts) throws Exception
	{
		// Here the raw text is split first and each piece is decoded afterwards, so an encoded
		// comma stays inside one entry. Entries are not trimmed, and each piece is decoded twice,
		// once for the check and once for the list.
		String[] emails = AbstractRequestHandler.getArg(params, "globalAddress").split(",");

		Collection<String> emailsToDelete = new ArrayList<String>();

		for (String email : emails)
		{
			if (validEmail(URLDecoder.decode(email, "utf-8")))
			{
				emailsToDelete.add(URLDecoder.decode(email, "utf-8"));
			}
		}

		return system.removeEmailRecipient(client, emailsToDelete);
	}

	/**
	 * Get SMTP Server details
	 */
	public String getSmtpServer(Map<String, String[]> params,
								String additionalArgs,
								ClientProcessor client,
								Hashtable<String, String> inserts) throws Exception
	{
		GUIXMLResult result = system.getSmtpServer(client);

		inserts.put("${data}", result.getXMLData());

		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

		return AbstractRequestHandler.xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Set SMTP Server details
	 */
	public String setSmtpServer(Map<String, String[]> params,
								String additionalArgs,
								ClientProcessor client,
								Hashtable<String, String> inserts) throws Exception
	{
		String replyToAddress = AbstractRequestHandler.getArg(params, "replyToAddress");
		// The server name is trimmed after decoding; the port is decoded but passed on as text.
		String mailServer = URLDecoder.decode(AbstractRequestHandler.getArg(params, "mailServer"), "utf-8").trim();
		String port = URLDecoder.decode(AbstractRequestHandler.getArg(params, "port"), "utf-8");

		// A reply-to address that fails to decode, including a missing one that makes decode
		// throw, is replaced by an empty string instead of failing the request.
		try
		{
			replyToAddress = URLDecoder.decode(replyToAddress, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			replyToAddress = "";
		}
		catch (Exception e)
		{
			replyToAddress = "";
		}

		return system.setSmtpServer(client, replyToAddress, mailServer, port);
	}

	/**
	 * Test the SMTP Server e-mail functionality
	 */
	public String testSmtpServer(Map<String, String[]> params,
								 String additionalArgs,
								 ClientProcessor client,
								 Hashtable<String, String> inserts) throws Exception
	{
		GUIXMLResult result = system.testSmtpServer(client);

		inserts.put("${data}", result.getXMLData());

		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

		return AbstractRequestHandler.xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Remove SMTP Server from configuration
	 */
	public String removeSmtpServer(Map<String, String[]> params,
								   String additionalArgs,
								   ClientProcessor client,
								   Hashtable<String, String> inserts) throws Exception
	{
		return system.removeSmtpServer(client);
	}

	/**
	 * Get SNMP Manager details
	 */
	public String getSnmpManager(Map<String, String[]> params,
								 String additionalArgs,
								 ClientProcessor client,
								 Hashtable<String, String> inserts) throws Exception
	{
		GUIXMLResult result = system.getSnmpManager(client);

		inserts.put("${data}", result.getXMLData());

		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

		return AbstractRequestHandler.xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Set SNMP Manager
	 */
	public String setSnmpManager(Map<String, String[]> params, String additionalArgs, ClientProcessor client,
			Hashtable<String, String> inserts) throws Exception
	{
		// Only the host name is decoded; the port is passed exactly as received.
		String hostname = URLDecoder.decode(AbstractRequestHandler.getArg(params, "hostname"), "utf-8");
		String port = AbstractRequestHandler.getArg(params, "port");

		return system.setSnmpManager(client, hostname, port);
	}

	/**
	 * Remove SNMP Manager
	 */
	public String removeSnmpManager(Map<String, String[]> params,
									String additionalArgs,
									ClientProcessor client,
									Hashtable<String, String> inserts) throws Exception
	{
		// Host names are separated by "%%" and each one is decoded in place after the split, so
		// "hostA%%hostB" gives two names.
		String[] hosts = AbstractRequestHandler.getArg(params, "hosts").split("%%");

		for (int i = 0; i < hosts.length; i++)
		{
			hosts[i] = URLDecoder.decode(hosts[i], "utf-8");
		}

		return system.removeSnmpManager(client, hosts);
	}

	private boolean validEmail(String emailStr)
	{
		// Returns false only when StringUtil.isEmptyOrNull reports the string, and true for any
		// other text whatever its form.
		boolean valid = true;

		if (StringUtil.isEmptyOrNull(emailStr))
		{
			valid = false;
		}

		return valid;
	}
}
