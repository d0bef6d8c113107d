/*
 * Wraps a local operating system user registry; it adds nothing to the common attributes the base
 * class reads, and only fixes its type as LocalOS.
 */
package com.ibm.csm.server.ws.registry;

import com.ibm.csm.server.ws.AdminConfig;

import java.io.IOException;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;

public class WSLocalOSUserRegistry extends WSUserRegistry
{
	public WSLocalOSUserRegistry(AdminConfig config, ObjectName userRegistry) throws InstanceNotFoundException, MBeanException, IOException
	{
		super(config, userRegistry);
	}	
	
	public UserRegistryType getUserRegistryType()
	{
		return UserRegistryType.LocalOS;
	}
}
