/*
 * Keeps one ClientProcessor per id in a single shared instance; getClientProcessor returns the
 * stored processor, or creates, stores and returns a new one the first time an id is asked for.
 */
package com.ibm.storage.csm.gui.servlet;

import java.util.Hashtable;

public class ClientRegistry
{
	private static ClientRegistry instance = new ClientRegistry();

	private Hashtable<String, ClientProcessor> clientTable = new Hashtable<String, ClientProcessor>();

	// intentionally protected to enforce singleton pattern
	protected ClientRegistry()
	{}

	public static ClientRegistry getInstance()
	{
		return instance;
	}

	public ClientProcessor getClientProcessor(String id)
	{
		ClientProcessor client = clientTable.get(id);
		if (client == null)
		{
			client = new ClientProcessor(id);
			clientTable.put(id, client);
		}
		return client;
	}
}
