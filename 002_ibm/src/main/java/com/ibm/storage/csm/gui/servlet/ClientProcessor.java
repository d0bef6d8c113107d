/*
 * Tracks one user's commands and per-user settings, and acts as a Principal so it can be found in
 * the current security Subject. Commands enter the running list through addCommand and move to the
 * completed list through completeCommand. getTasksAsXML renders both lists and drops completed
 * commands older than commandExpiration as it goes. Each list is guarded by its own monitor, and
 * no method holds both monitors at once.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.storage.csm.gui.tasks.Command;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.security.AccessController;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.security.auth.Subject;

public class ClientProcessor implements Principal
{
	private String username = "";

	private Locale locale = null;

	private String userAgent = null;

	/**
	 * Commands added but not yet completed, in the order they were added; every access
	 * synchronizes on the list itself.
	 */
	private ArrayList<Command> runningCommands = null;

	/**
	 * Filled by completeCommand and pruned in getTasksAsXML once entries expire.
	 */
	private ArrayList<Command> completedCommands = null;

	// number of milliseconds for commands to expire
	private int commandExpiration = 60000;

	public ClientProcessor(String username)
	{
		this.username = username;
		runningCommands = new ArrayList<Command>();
		completedCommands = new ArrayList<Command>();
	}

	public String getUsername()
	{
		return username;
	}

	@Override
	public String getName()
	{
		return getUsername();
	}

	public Locale getLocale()
	{
		return locale;
	}

	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}

	public void addCommand(Command cmd)
	{
		synchronized (runningCommands)
		{
			runningCommands.add(cmd);
		}
	}

	/**
	 * Only a command still in the running list is moved, so completing an unknown or already
	 * completed command changes nothing.
	 */
	public void completeCommand(Command cmd)
	{
		boolean addCompletedCommand = false;

		// Do not hold a lock on two synchronized blocks at once...
		// It seems non-productive and can cause deadlocks
		synchronized (runningCommands)
		{
			if (runningCommands.contains(cmd))
			{
				runningCommands.remove(cmd);
				addCompletedCommand = true;
			}
		}

		if (addCompletedCommand)
		{
			synchronized (completedCommands)
			{
				completedCommands.add(cmd);
			}
		}
	}

	public String getTasksAsXML()
	{
		StringBuffer xml = new StringBuffer();

		xml.append(XMLUtils.createOpenTag("commands"));

		xml.append(XMLUtils.createOpenTag("runningCommands"));
		synchronized (runningCommands)
		{
			// Walks backwards so the most recently added running command is written first.
			for (int i = runningCommands.size() - 1; i >= 0; i--)
			{
				xml.append(runningCommands.get(i).getCommandXML());
			}
		}
		xml.append(XMLUtils.createCloseTag("runningCommands"));

		xml.append(XMLUtils.createOpenTag("completedCommands"));
		synchronized (completedCommands)
		{
			for (int i = 0; i < completedCommands.size(); i++)
			{
				// Age is measured from the command's completion timestamp: with an expiration of
				// 60000, a command completed at time 1000 is still listed at 61000 but dropped at
				// 61001.
				if (System.currentTimeMillis()
						- completedCommands.get(i).getCompletedTimestamp() > commandExpiration)
				{
					completedCommands.remove(i);
					// Removal shifts later entries down by one, so the index steps back to examine
					// the entry that now sits at i.
					i--;
				}
				else
				{
					xml.append(completedCommands.get(i).getCommandXML());
				}
			}
		}
		xml.append(XMLUtils.createCloseTag("completedCommands"));

		xml.append(XMLUtils.createCloseTag("commands"));

		return xml.toString();
	}

	/**
	 * Searches the Subject bound to the caller's access control context and returns its first
	 * ClientProcessor principal, or null when it holds none.
	 */
	public static final ClientProcessor getCurrentClient()
	{
		Subject currSubject = Subject.getSubject(AccessController.getContext());
		Set<Principal> principals = currSubject.getPrincipals();

		Iterator<Principal> principalIterator = principals.iterator();
		while (principalIterator.hasNext())
		{
			Principal currentPrincipal = principalIterator.next();

			if (currentPrincipal instanceof ClientProcessor)
			{
				return (ClientProcessor) currentPrincipal;
			}
		}

		return null;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUserAgent()
	{
		return userAgent;
	}
}
