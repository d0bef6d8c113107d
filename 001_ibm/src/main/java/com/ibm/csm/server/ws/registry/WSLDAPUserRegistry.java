/*
 * Loads an LDAP user registry's settings: the common registry attributes plus LDAP-specific ones,
 * with each host entry cut down to host and port; its type is always LDAP.
 */
package com.ibm.csm.server.ws.registry;

import com.ibm.csm.server.util.JMXUtils;
import com.ibm.csm.server.ws.AdminConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;

public class WSLDAPUserRegistry extends WSUserRegistry
{
	public WSLDAPUserRegistry(AdminConfig adminConfig, ObjectName userRegistry) throws InstanceNotFoundException, MBeanException, IOException
	{
		super(adminConfig, userRegistry);
	}
	
	/**
	 * Called from the base constructor before this constructor's body, so only the inherited
	 * adminConfig and userRegistry may be used here.
	 */
	protected Map<String, Object> initializeAttributes() throws InstanceNotFoundException, MBeanException, IOException
	{
		Map<String, Object> attributeMap = super.initializeAttributes();

		String[] ldapAttributes = new String[] {"hosts", "type", "sslEnabled", "sslConfig", "baseDN", "bindDN", "bindPassword", "searchTimeout", "reuseConnection", "searchFilter"};

		AttributeList attributes = adminConfig.getAttributes(userRegistry, ldapAttributes, true);
		Map<String, Object> ldapAttributeMap = JMXUtils.toMap(attributes);
		
		// Example: a host entry holding host, port and one other attribute is rebuilt holding only
		// host and port, in the same order and at the same index.
		ArrayList<AttributeList> hosts = (ArrayList<AttributeList>)ldapAttributeMap.get("hosts");
		
		for (int i = 0; i < hosts.size(); i++)
		{
			AttributeList newAttributeList = new AttributeList();
			AttributeList currAttributeList = hosts.get(i);
			
			for (int j = 0; j < currAttributeList.size(); j++)
			{
				Attribute attr = (Attribute)currAttributeList.get(j);
				if ("host".equals(attr.getName()) || "port".equals(attr.getName()))
				{
					newAttributeList.add(attr);
				}
			}
			
			hosts.set(i, newAttributeList);			
		}
		
		// On a name clash the LDAP value replaces the common one.
		attributeMap.putAll(ldapAttributeMap);
		
		return attributeMap;
	}	
	
	public UserRegistryType getUserRegistryType()
	{
		return UserRegistryType.LDAP;
	}
}
