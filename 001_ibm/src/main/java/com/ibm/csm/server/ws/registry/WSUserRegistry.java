/*
 * Base for the registry wrappers: the constructor stores the AdminConfig and the registry
 * ObjectName, then fills a private attribute map once through the overridable
 * initializeAttributes, which subclasses extend with their own keys. Readers get that map back as
 * a JMX AttributeList.
 */
package com.ibm.csm.server.ws.registry;

import com.ibm.csm.server.util.JMXUtils;
import com.ibm.csm.server.ws.AdminConfig;

import java.io.IOException;
import java.util.Map;

import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;

public abstract class WSUserRegistry 
{
	protected AdminConfig adminConfig = null;
	protected ObjectName userRegistry = null;
	private Map<String, Object> attributeMap = null;
	
	/**
	 * The two fields must be set before initialize(), since subclass overrides of
	 * initializeAttributes read them during this call.
	 */
	public WSUserRegistry(AdminConfig config, ObjectName userRegistry) throws InstanceNotFoundException, MBeanException, IOException
	{
		this.adminConfig = config;
		this.userRegistry = userRegistry;
		
		initialize();
	}
	
	private void initialize() throws InstanceNotFoundException, MBeanException, IOException
	{
		attributeMap = initializeAttributes();
	}
	
	protected Map<String, Object> initializeAttributes() throws InstanceNotFoundException, MBeanException, IOException
	{
		//Get the common attributes across all user registries
		String [] attributeNames = new String[]{"serverId", "serverPassword", "realm", "ignoreCase","primaryAdminId"};
		AttributeList attrs = adminConfig.getAttributes(userRegistry, attributeNames, false);
		Map<String, Object> attributeMap = JMXUtils.toMap(attrs);

		return attributeMap;
	}
	
	/**
	 * Builds a new AttributeList from the cached map on each call; nothing is fetched again from
	 * AdminConfig.
	 */
	public AttributeList getAttributes()
	{
		return JMXUtils.toAttributeList(attributeMap);
	}
	
	public AdminConfig getAdminConfig()
	{
		return adminConfig;
	}
	
	public ObjectName getUserRegistry()
	{
		return userRegistry;
	}
	
	public abstract UserRegistryType getUserRegistryType();
	
	public String toString()
	{
		return JMXUtils.toString(getAttributes());
	}
}
