/*
 * Holds a capacity as a count of one CapacityType unit and converts it to bytes or to a localized
 * figure in another unit. fromElement reads an element's stored count and unit name and resolves
 * the name through CapacityType.fromString. The formatting methods first convert the count to
 * bytes and then divide by the byte size of the target unit, so any unit can be shown in any
 * other.
 */
package com.ibm.csm.common.hw.base;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

import com.ibm.csm.common.Element;

/**
 * A capacity: a value in a unit.
 */
public class Capacity implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final CapacityType type;
	private final long value;

	public Capacity(CapacityType type, long value)
	{
		this.type = type;
		this.value = value;
	}

	/**
	 * Builds the capacity of an element from its capacity and capacity type.
	 *
	 * @return the capacity, or null when the element carries none
	 */
	public static Capacity fromElement(Element element)
	{
		// A null unit name or a negative count gives null instead of a Capacity; a count of zero
		// still gives a Capacity of zero.
		if (element.getCapacityType() == null || element.getCapacity() < 0)
		{
			return null;
		}
		return new Capacity(CapacityType.fromString(element.getCapacityType(), element.getElementID()), element.getCapacity());
	}

	public CapacityType getType()
	{
		return type;
	}

	public long getValue()
	{
		return value;
	}

	/**
	 * @return the capacity in bytes
	 */
	public long getBytes()
	{
		// Multiplies the count by the unit's byte size; for example 3 BLOCKS gives 3 * 512 = 1536
		// bytes.
		return value * type.getBytes();
	}

	/**
	 * @return the name of the units the capacity is shown in by default
	 */
	public String getDefaultUnits()
	{
		return CapacityType.GIB.toString();
	}

	/**
	 * @return the unit name the capacity was given in
	 */
	public String getSpecificType()
	{
		return type.toString();
	}

	/**
	 * The capacity in the given units, formatted for the locale, without the unit name.
	 *
	 * @param units a unit name (see CapacityType); null gives the default units
	 */
	public String localizedStringNoUnits(Locale locale, String units)
	{
		// An unknown unit name throws IllegalArgumentException from fromString, with "capacity" as
		// the identifier in its message.
		CapacityType target = CapacityType.fromString(units == null ? getDefaultUnits() : units, "capacity");
		NumberFormat format = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
		format.setMaximumFractionDigits(2);
		// Bytes show no decimals when the value is whole, and every other unit always shows two;
		// for example 3 GiB asked for in MiB is 3221225472 / 1048576 = 3072, shown as 3,072.00 in
		// an English locale.
		format.setMinimumFractionDigits(target == CapacityType.BYTES ? 0 : 2);
		return format.format((double) getBytes() / target.getBytes());
	}

	/**
	 * The capacity in the given units, formatted for the locale, followed by the unit name.
	 */
	public String localizedString(Locale locale, String units)
	{
		// The label is the unit text exactly as the caller passed it, not the canonical name, so
		// asking for "gib" shows "gib".
		return localizedStringNoUnits(locale, units) + " " + (units == null ? getDefaultUnits() : units);
	}

	@Override
	public String toString()
	{
		return value + " " + type;
	}
}
