/*
 * Base of every session option: holds the option name and the sequence it applies to, and derives
 * the table key from them. Subclasses add their values as fields, which buildJSONMap finds by
 * reflection, and override validateOptions to report problems.
 */
package com.ibm.csm.common.options;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A session option. The copy rules keep a session's options in a table keyed by the option name
 * followed by the sequence (role pair) the option is for, e.g. "FREEZE_POLICYH1-H2", or by the name
 * alone for an option of the whole session.
 */
public abstract class Options implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String optionsName;
	private final String sequenceName;

	protected Options(String optionsName, String sequenceName)
	{
		this.optionsName = optionsName;
		this.sequenceName = sequenceName;
	}

	public String getOptionsName()
	{
		return optionsName;
	}

	/**
	 * @return the sequence the option is for, or null when it is for the whole session
	 */
	public String getSequenceName()
	{
		return sequenceName;
	}

	/**
	 * @return the key of this option in the session's option table
	 */
	public String getKey()
	{
		// With name RPO and sequence H1-H2 the key is RPOH1-H2, and with no sequence it is RPO, so
		// both kinds of the same option can sit in one table.
		return sequenceName == null ? optionsName : optionsName + sequenceName;
	}

	/**
	 * @return whether the values are in range and fit together; valid unless a subclass says not
	 */
	public OptionsValidity validateOptions()
	{
		return new OptionsValidity();
	}

	/**
	 * @return the name, the sequence and every value of the option, for the REST clients
	 */
	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("name", optionsName);
		map.put("sequence", sequenceName);
		// Stops before Options, whose two fields appear only as name and sequence; for example, an
		// RPOOption of 300 gives name RPO, a null sequence, value 300, min 0 and max 65535.
		for (Class<?> c = getClass(); c != Options.class; c = c.getSuperclass())
		{
			for (Field field : c.getDeclaredFields())
			{
				if (Modifier.isStatic(field.getModifiers()))
					continue;
				try
				{
					field.setAccessible(true);
					Object value = field.get(this);
					// Numbers, booleans and null are kept as they are; anything else, such as a
					// list or an enum, becomes its toString text.
					map.put(field.getName(), (value == null || value instanceof Number || value instanceof Boolean) ? value : value.toString());
				}
				catch (Exception e)
				{
					// a value that cannot be read is left out
				}
			}
		}
		return map;
	}

	public String toString()
	{
		return getClass().getSimpleName() + "[" + getKey() + "]";
	}
}
