/*
 * Carries the catalog attributes of one storage element as a mutable bean and exposes it in three
 * forms: a JSON-ready map, a fixed ':'-separated key for the GUI cache, and an ordering by ID. The
 * children array lets a whole subtree travel in one object. The locked and modified states each
 * have a setter taking the enum and one taking a boolean, and the getters return the stored values
 * as they are.
 */
package com.ibm.csm.common;

import java.util.HashMap;
import java.util.Map;

/**
 * An element of the element catalog: a storage system, an LSS, an I/O group, a pool or a volume.
 * Elements form a tree through their parent ID; the super parent ID names the storage system at
 * the top of the tree. Elements sort by their IDs.
 */
public class Element implements Entity, Comparable<Element>
{
	private static final long serialVersionUID = 1L;

	/** Whether a volume is space efficient: extent (ESE), track (TSE), not at all, or unknown. */
	public enum SpaceEfficientType { NONE, ESE, TSE, UNK }

	/** Whether a volume (snapshot) is locked against host writes. */
	public enum LockedType { LOCKED, UNLOCKED, UNKNOWN }

	/** Whether a volume (snapshot) has been written to since it was taken. */
	public enum ModifiedType { MODIFIED, UNMODIFIED, UNKNOWN }

	/**
	 * Primary key; compareTo needs it non-null on both sides, and pktoString returns it as it is.
	 */
	private String elementID;
	/**
	 * The parent's element ID; these links build the tree.
	 */
	private String parentID;
	private String nickname;
	private String baseType;
	private String specificType;
	private boolean isAlive;
	/**
	 * Its unit is given by capacityType, not fixed here.
	 */
	private long capacity;
	private String capacityType;
	/**
	 * Set separately from parentID and never derived from it here.
	 */
	private String superParentID;
	private String elementType;
	private String internalName;
	private String manufacturer;
	/**
	 * -1 until a site is set.
	 */
	private int siteLocationID = -1;
	/**
	 * NONE until set; the enum setter turns null into UNK, while the boolean setter only ever
	 * gives ESE or NONE.
	 */
	private SpaceEfficientType spaceEfficientType = SpaceEfficientType.NONE;
	/**
	 * -1 until set.
	 */
	private int grainsize = -1;
	private boolean zAttached;
	private boolean isProtected;
	/**
	 * UNKNOWN until a setter runs; the enum setter also stores null, which the JSON map then shows
	 * as the text null.
	 */
	private LockedType locked = LockedType.UNKNOWN;
	private ModifiedType modified = ModifiedType.UNKNOWN;
	/**
	 * Never null: it starts empty and setChildren replaces null with an empty array.
	 */
	private Element[] children = new Element[0];

	public Element()
	{
	}

	public Element(String elementID)
	{
		this.elementID = elementID;
	}

	/**
	 * Leaves children empty and every other field at its default.
	 */
	public Element(String elementID, String parentID, String nickname, String baseType, String specificType,
			boolean isAlive, long capacity, String capacityType)
	{
		this.elementID = elementID;
		this.parentID = parentID;
		this.nickname = nickname;
		this.baseType = baseType;
		this.specificType = specificType;
		this.isAlive = isAlive;
		this.capacity = capacity;
		this.capacityType = capacityType;
	}

	public Element(String elementID, String parentID, String nickname, String baseType, String specificType,
			boolean isAlive, long capacity, String capacityType, Element[] children, String superParentID,
			String elementType, String internalName)
	{
		// Sets the shared fields through the shorter constructor, then passes children through
		// setChildren so a null array becomes empty.
		this(elementID, parentID, nickname, baseType, specificType, isAlive, capacity, capacityType);
		setChildren(children);
		this.superParentID = superParentID;
		this.elementType = elementType;
		this.internalName = internalName;
	}

	public String getElementID() { return elementID; }
	public void setElementID(String elementID) { this.elementID = elementID; }

	public String getParentID() { return parentID; }
	public void setParentID(String parentID) { this.parentID = parentID; }

	public String getNickname() { return nickname; }
	public void setNickname(String nickname) { this.nickname = nickname; }

	public String getBaseType() { return baseType; }
	public void setBaseType(String baseType) { this.baseType = baseType; }

	public String getSpecificType() { return specificType; }
	public void setSpecificType(String specificType) { this.specificType = specificType; }

	public boolean getIsAlive() { return isAlive; }
	public void setIsAlive(boolean isAlive) { this.isAlive = isAlive; }

	public long getCapacity() { return capacity; }
	public void setCapacity(long capacity) { this.capacity = capacity; }

	public String getCapacityType() { return capacityType; }
	public void setCapacityType(String capacityType) { this.capacityType = capacityType; }

	public String getSuperParentID() { return superParentID; }
	public void setSuperParentID(String superParentID) { this.superParentID = superParentID; }

	public String getElementType() { return elementType; }
	public void setElementType(String elementType) { this.elementType = elementType; }

	public String getInternalName() { return internalName; }
	public void setInternalName(String internalName) { this.internalName = internalName; }

	public String getManufacturer() { return manufacturer; }
	public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }

	public int getSiteLocationID() { return siteLocationID; }
	public void setSiteLocationID(int siteLocationID) { this.siteLocationID = siteLocationID; }

	public SpaceEfficientType getSpaceEfficientType() { return spaceEfficientType; }
	/**
	 * A null type is stored as UNK, not NONE, so an unknown type stays distinct from "not space
	 * efficient".
	 */
	public void setSpaceEfficientType(SpaceEfficientType type) { this.spaceEfficientType = type == null ? SpaceEfficientType.UNK : type; }

	/** A space efficient volume without a finer type is taken as extent space efficient. */
	public void setSpaceEfficient(boolean spaceEfficient)
	{
		this.spaceEfficientType = spaceEfficient ? SpaceEfficientType.ESE : SpaceEfficientType.NONE;
	}

	public int getGrainsize() { return grainsize; }
	public void setGrainsize(int grainsize) { this.grainsize = grainsize; }

	public boolean isZAttached() { return zAttached; }
	public void setZAttached(boolean zAttached) { this.zAttached = zAttached; }

	public boolean isProtected() { return isProtected; }
	public void setProtected(boolean isProtected) { this.isProtected = isProtected; }

	public LockedType getLocked() { return locked; }
	public void setLocked(LockedType locked) { this.locked = locked; }
	/**
	 * The boolean form never gives UNKNOWN.
	 */
	public void setLocked(boolean locked) { this.locked = locked ? LockedType.LOCKED : LockedType.UNLOCKED; }

	public ModifiedType getModified() { return modified; }
	public void setModified(ModifiedType modified) { this.modified = modified; }
	/**
	 * The boolean form never gives UNKNOWN.
	 */
	public void setModified(boolean modified) { this.modified = modified ? ModifiedType.MODIFIED : ModifiedType.UNMODIFIED; }

	/** @return the elements to be created below this one, never null */
	public Element[] getChildren() { return children; }
	/**
	 * A non-null array is stored as passed, not copied.
	 */
	public void setChildren(Element[] children) { this.children = children == null ? new Element[0] : children; }

	public int compareTo(Element other)
	{
		// String.compareTo compares character by character, so V10 sorts before V9.
		return elementID.compareTo(other.elementID);
	}

	/** @return the primary key of the element, as the catalog's messages name it */
	public String pktoString()
	{
		return elementID;
	}

	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("elementid", elementID);
		map.put("parentid", parentID);
		map.put("superparentid", superParentID);
		map.put("nickname", nickname);
		map.put("basetype", baseType);
		map.put("specifictype", specificType);
		map.put("elementtype", elementType);
		map.put("internalname", internalName);
		// Booleans and numbers keep their Java types in the map; only the enums below are turned
		// into text.
		map.put("isalive", isAlive);
		map.put("capacity", capacity);
		map.put("capacitytype", capacityType);
		map.put("manufacturer", manufacturer);
		map.put("sitelocationid", siteLocationID);
		// Enums are stored by name, such as ESE; a null enum becomes the text null.
		map.put("spaceefficient", String.valueOf(spaceEfficientType));
		map.put("grainsize", grainsize);
		map.put("iszattached", zAttached);
		map.put("isprotected", isProtected);
		map.put("locked", String.valueOf(locked));
		map.put("modified", String.valueOf(modified));
		return map;
	}

	/**
	 * The GUI's cache stores elements under this key and finds them with regular expressions over
	 * its eleven ':' separated slots, so the order of the slots must not change.
	 */
	@Override
	public String toString()
	{
		// Example: ID V1, parent L1, and every other field null, false or 0 give
		// element:V1:L1:null:null:null:false:0:null:null:null:null. A ':' inside any value would
		// shift the slots after it. Manufacturer, site and the volume flags are not part of the
		// key.
		return "element:" + elementID + ":" + parentID + ":" + nickname + ":" + baseType + ":" + specificType + ":"
				+ isAlive + ":" + capacity + ":" + capacityType + ":" + superParentID + ":" + elementType + ":" + internalName;
	}
}
