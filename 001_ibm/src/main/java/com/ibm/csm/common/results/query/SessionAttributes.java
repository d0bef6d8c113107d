/*
 * Holds a session's hardware attributes in an EnumMap keyed by Attribute, each wrapped in a Value,
 * and renders them for JSON. put and get go straight to the map, and buildJSONMap walks it in enum
 * declaration order.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.Element;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Attributes of a session that come from its hardware: the consistency groups and pools of an XIV
 * session's host sites (h1CG, h1Pool, h2CG, h2Pool), or the consistency group of an SVC session
 * (hwCG).
 */
public class SessionAttributes implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static enum Attribute
	{
		h1CG, h1Pool, h2CG, h2Pool, hwCG
	}

	/**
	 * The value of an attribute (a name or an element); it may hold null.
	 */
	public static class Value implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final Serializable value;

		public Value(Serializable value)
		{
			this.value = value;
		}

		public Object getValue()
		{
			return value;
		}

		public String toString()
		{
			return String.valueOf(value);
		}
	}

	/**
	 * EnumMap keeps entries in the order the Attribute constants are declared and holds at most
	 * one value per attribute, so a second put replaces the first.
	 */
	private final EnumMap<Attribute, Value> values = new EnumMap<Attribute, Value>(Attribute.class);

	public void put(Attribute attribute, Value value)
	{
		values.put(attribute, value);
	}

	public Value get(Attribute attribute)
	{
		return values.get(attribute);
	}

	/**
	 * @return the attributes by name; an element value in its own JSON form
	 */
	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		for (Map.Entry<Attribute, Value> entry : values.entrySet())
		{
			Object value = entry.getValue().getValue();
			// Keys are the constant names, e.g. h1Pool. An Element is replaced by its own map, and
			// any other value, null included, goes in unchanged.
			map.put(entry.getKey().toString(), (value instanceof Element) ? ((Element) value).buildJSONMap() : value);
		}
		return map;
	}

	public String toString()
	{
		return values.toString();
	}
}
