/*
 * Holds one volume's display data, taken either from separate values or from a catalog Element,
 * and writes it as a single Volume XML element whose attribute names are the constants below.
 * Booleans are kept as the strings true or false. Nickname falls back to the identifier and type
 * to an empty string. Volumes compare by display nickname, so arrays built by
 * getVolumesFromElements come out sorted by it by default.
 */
package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.CapacityType;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.util.Arrays;
import java.util.Locale;

public class Volume implements Comparable<Volume>
{
	public static final String VOLUME_TAG = "Volume";
	public static final String NAME = "name";
	public static final String USER_NAME = "userName";
	public static final String TYPE = "type";
	public static final String CAPACITY = "capacity";
	public static final String CAPACITY_TYPE = "capacityType";
	public static final String PROTECTED = "protected";
	public static final String SELECTABLE = "selectable";
	public static final String SPACE_EFFICIENT = "spaceEfficient";
	public static final String Z_ATTACHED = "zAttached";
	
	private Capacity capacity = null; 	
	private String volumeType = "";		// SCSI, CKD, etc...
	private String identifier = "";		// 010A, 010D
	private String nickname = "";		// e010A, e010D
	
	/**
	 * Kept as Boolean.toString output, so the XML receives the text true or false directly.
	 */
	private String protection = "";
	private String spaceEfficient = "";
	private String zAttached = "";
	
	public Volume(String identifier, String nickname, String volumeType, long capacity, String capacityType, boolean isProtected, Element.SpaceEfficientType se, boolean _zAttached) 
	{
		setIdentifier(identifier);
		setNickname(nickname);
		setVolumeType(volumeType);
		// The capacity unit is parsed from capacityType, with the identifier passed along to
		// CapacityType.fromString.
		setCapacity(new Capacity(CapacityType.fromString(capacityType, identifier), capacity));
		setProtection(isProtected);
		// The space-efficient type is stored as its toString text; a null se throws
		// NullPointerException here.
		setSpaceEfficient(se.toString());
		setZAttached(_zAttached);
	}

	public Volume(Element element)
	{
		setIdentifier(element.getElementID());
		setNickname(element.getNickname());
		setVolumeType(element.getElementType());
		setCapacity(Capacity.fromElement(element));
		setProtection(element.isProtected());
		setSpaceEfficient(element.getSpaceEfficientType().toString());
		setZAttached(element.isZAttached());
	}
	
	public void setProtection(boolean pro)
	{
		this.protection = Boolean.toString(pro);
	}
	
	public String getProtection()
	{
		return this.protection;
	}

	
	public Capacity getCapacity()
	{
		return capacity;
	}
	
	public void setCapacity(Capacity capacity)
	{
		this.capacity = capacity;
	}

	public String getCapacityAsString(Locale locale)
	{
		return capacity.localizedStringNoUnits(locale, null);
	}

	public String getIdentifier()
	{
		return identifier;
	}
	
	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}
	
	public String getNickname()
	{
		// An empty or null nickname falls back to the identifier; e.g., nickname "" with
		// identifier 010A shows 010A, and sorting uses this same value.
		if (nickname == null || nickname.equalsIgnoreCase(""))
			return getIdentifier();
		else
			return nickname;
	}
	
	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}
	
	public String getVolumeType()
	{
		return volumeType == null? "" : volumeType;
	}
	
	public void setVolumeType(String volumeType)
	{
		this.volumeType = volumeType;
	}

	public String getSpaceEfficient()
	{
		return spaceEfficient;
	}

	public void setSpaceEfficient(String se)
	{
		this.spaceEfficient = se;
	}
	
	public String isZAttached()
	{
		return zAttached;
	}
	
	public void setZAttached(boolean _zAttached)
	{
		this.zAttached = Boolean.toString(_zAttached);
	}
	
	private String getAsXML(boolean selectable, Locale locale)
	{
		StringBuffer xml = new StringBuffer();
		// The capacity number is written localized without units, and its units go in a separate
		// capacityType attribute from getDefaultUnits.
		xml.append(XMLUtils.createOpenTag(VOLUME_TAG, new String[] { 
				NAME, getIdentifier(), 
				USER_NAME, getNickname(),
				TYPE, getVolumeType(),
				CAPACITY, getCapacityAsString(locale),
				CAPACITY_TYPE, capacity.getDefaultUnits(),
				PROTECTED, getProtection(),
				SELECTABLE, (selectable==true)? "true" : "false",
				SPACE_EFFICIENT, getSpaceEfficient(),
				Z_ATTACHED, zAttached}))
				.append(XMLUtils.createCloseTag(VOLUME_TAG)).append("\n");
		return xml.toString();
	}
	
	public String getAsXML(Locale locale)
	{
		return getAsXML(true,locale);
	}

	/**
	 * Same element with the selectable attribute set to false.
	 */
	public String getAsXMLGrayedOut(Locale locale)
	{
		return getAsXML(false,locale);
	}
	
	public static final Volume[] getVolumesFromElements(Element[] elements)
	{
		return getVolumesFromElements(elements, true);
	}

	public static final Volume[] getVolumesFromElements(Element[] elements, boolean sort)
	{
		// A null array gives an empty array rather than null, so callers can loop without a check.
		if (elements == null)
			return new Volume[0];
		
		Volume[] volumes = new Volume[elements.length];
		for (int i = 0; i < elements.length; i++)
		{
			volumes[i] = new Volume(elements[i]);
		}
		if(sort)
			Arrays.sort(volumes);
		return volumes;
	}

	@Override
	public int compareTo(Volume o) 
	{
		if(!(o instanceof Volume))
			return -1;
		Volume that = o;
		// String.compareTo is case sensitive and compares char values, so uppercase nicknames sort
		// before lowercase ones.
		return getNickname().compareTo(that.getNickname());
	}
}
