package com.ibm.csm.server.ws.registry;

import java.util.Arrays;
import java.util.List;

import javax.management.ObjectName;

/**
 * Enum of WebSphere user registry types.
 * 
 * This enhanced enum contains a few extra pieces of metadata:
 * 1.) The WebSphere name for the registry
 * 2.) A list of supported user registries
 */
public enum UserRegistryType 
{
	LocalOS("LocalOSUserRegistry"),
	LDAP("LDAPUserRegistry"),
	WIM("WIMUserRegistry"),
	Custom("CustomUserRegistry"),
	Unknown("Unknown");
	
	/**
	 * Custom and Unknown are left out, so isSupported returns false for them.
	 */
	public static final List<UserRegistryType> SUPPORTED_TYPES = Arrays.asList(LocalOS, LDAP, WIM);
	
	private String webSphereName = null;
	
	private UserRegistryType(String webSphereName)
	{
		this.webSphereName = webSphereName;
	}
	
	public String getWebSphereName()
	{
		return webSphereName;
	}
	
	public String toString()
	{
		return getWebSphereName();
	}
	
	/**
	 * Matches the config data type key of the name against each constant's WebSphere name.
	 */
	public static final UserRegistryType lookup(ObjectName objectName)
	{
		if (objectName == null)
			return Unknown;
		
		// A missing key gives null, which equals no webSphereName, so the loop falls through to
		// Unknown.
		String registryType = objectName.getKeyProperty("_Websphere_Config_Data_Type");
		
		for (UserRegistryType reg : values())
		{
			if (reg.webSphereName.equals(registryType))
			{
				return reg; 
			}
		}
		
		return Unknown;
	}
	
	public static boolean isSupported(UserRegistryType type)
	{
		if (type == null)
			return false;
		
		return SUPPORTED_TYPES.contains(type);
	}
}
