/*
 * Names either a sysplex or a single system (the factories never set both), and NONE names
 * neither; the option never has a sequence, so its key is just its name.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The z/OS sysplex or system whose connection manages the session's HyperSwap, or NONE.
 */
public class ZOSSysplexOrSystemName extends Options
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "ZOSSysplexOrSystemName";

	public static final ZOSSysplexOrSystemName NONE = new ZOSSysplexOrSystemName(null, null);

	private final String sysplexName;
	private final String systemName;

	/**
	 * Private, so other code goes through NONE and the two factories; Jackson can still call it
	 * and may set both names.
	 */
	@JsonCreator
	private ZOSSysplexOrSystemName(@JsonProperty("sysplexName") String sysplexName, @JsonProperty("systemName") String systemName)
	{
		super(NAME, null);
		this.sysplexName = sysplexName;
		this.systemName = systemName;
	}

	public static ZOSSysplexOrSystemName ZOSSysplexName(String sysplexName)
	{
		return new ZOSSysplexOrSystemName(sysplexName, null);
	}

	public static ZOSSysplexOrSystemName ZOSSystemName(String systemName)
	{
		return new ZOSSysplexOrSystemName(null, systemName);
	}

	/**
	 * Both queries are false for NONE, because both names are null.
	 */
	public boolean isSysplex()
	{
		return sysplexName != null;
	}

	public boolean isSystem()
	{
		return systemName != null;
	}

	public String getSysplexName()
	{
		return sysplexName;
	}

	public String getSystemName()
	{
		return systemName;
	}
}
