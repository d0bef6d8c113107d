/*
 * Lists the capacity units with their size in bytes, which Capacity multiplies by and divides by
 * to convert between units. fromString matches either the display name or the enum constant name,
 * ignoring case.
 */
package com.ibm.csm.common.hw.base;

/**
 * Units of a capacity. toString gives the name that elements store as their capacity type.
 */
public enum CapacityType
{
	BYTES("Bytes", 1L),
	BLOCKS("Blocks", 512L),
	KIB("KiB", 1024L),
	MIB("MiB", 1024L * 1024L),
	GIB("GiB", 1024L * 1024L * 1024L),
	TIB("TiB", 1024L * 1024L * 1024L * 1024L),
	/**
	 * One cylinder is 15 tracks, so its byte size is 15 times that of TRACKS.
	 */
	CYLINDERS("Cylinders", 15L * 56664L),
	TRACKS("Tracks", 56664L);

	private final String name;
	private final long bytes;

	private CapacityType(String name, long bytes)
	{
		this.name = name;
		this.bytes = bytes;
	}

	/**
	 * @return the number of bytes of one unit
	 */
	public long getBytes()
	{
		return bytes;
	}

	@Override
	public String toString()
	{
		return name;
	}

	/**
	 * Finds the type of a stored capacity type name, ignoring case.
	 *
	 * @param type the stored name
	 * @param identifier the element the capacity belongs to, named in the error
	 * @return the capacity type
	 * @throws IllegalArgumentException if the name is unknown
	 */
	public static CapacityType fromString(String type, String identifier)
	{
		for (CapacityType t : values())
		{
			// A null type matches no constant, because equalsIgnoreCase returns false for null, so
			// it reaches the exception.
			if (t.name.equalsIgnoreCase(type) || t.name().equalsIgnoreCase(type))
			{
				return t;
			}
		}
		throw new IllegalArgumentException("Unknown capacity type " + type + " for " + identifier);
	}
}
