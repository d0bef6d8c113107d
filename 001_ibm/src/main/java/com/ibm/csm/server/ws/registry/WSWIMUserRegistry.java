/*
 * Wraps a WIM user registry: after the common attributes it reads registryClassName from the same
 * registry object and merges it into the map, and it reports WIM as its type.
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

public class WSWIMUserRegistry extends WSUserRegistry
{
	public WSWIMUserRegistry(AdminConfig config, ObjectName userRegistry) throws InstanceNotFoundException, MBeanException, IOException
	{
		super(config, userRegistry);
	}
	
	public UserRegistryType getUserRegistryType()
	{
		return UserRegistryType.WIM;
	}
	
	/**
	 * Runs inside the base constructor, so only the inherited adminConfig and userRegistry may be
	 * used here.
	 */
	protected Map<String, Object> initializeAttributes() throws InstanceNotFoundException, MBeanException, IOException
	{
		Map<String, Object> attributeMap = super.initializeAttributes();

		String[] wimAttributes = new String[] {"registryClassName"};
		
		AttributeList attributes = adminConfig.getAttributes(userRegistry, wimAttributes, true);
		Map<String, Object> wimAttributeMap = JMXUtils.toMap(attributes);
		
		attributeMap.putAll(wimAttributeMap);
		
		return attributeMap;
	}
}
