package com.ibm.csm.server.ws.registry;

import com.ibm.csm.server.ws.AdminConfig;

import java.io.IOException;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;

/**
 * This class represents an "unsupported" user registry type.  Because we're not
 * explicitly configuring this type of registry, we can pretty much ignore all config attributes.
 */
public class WSUnsupportedUserRegistry extends WSUserRegistry
{
	private UserRegistryType registryType = null;
	
	public WSUnsupportedUserRegistry(AdminConfig config, ObjectName userRegistry) throws InstanceNotFoundException, MBeanException, IOException
	{
		// A null type defers to a lookup from the registry's object name on first request.
		this(config, userRegistry, null);
	}	
	
	public WSUnsupportedUserRegistry(AdminConfig config, ObjectName userRegistry, UserRegistryType registryType) throws InstanceNotFoundException, MBeanException, IOException
	{
		super(config, userRegistry);
		this.registryType = registryType;		
	}	
	
	public UserRegistryType getUserRegistryType()
	{
		// The looked-up value, Unknown included, is kept, so the lookup runs at most once.
		if (registryType == null)
		{
			registryType = UserRegistryType.lookup(getUserRegistry());
		}
		return registryType;
	}
}
