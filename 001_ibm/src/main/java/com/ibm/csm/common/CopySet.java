/*
 * Holds the ordered volumes of one copy set, together with a validity flag and the last command
 * result, and renders them as a JSON-ready map or as short text. An element's position is its
 * role, so index 0 is H1 and supplies the copy set's ID.
 */
package com.ibm.csm.common;

import com.ibm.csm.common.results.CmdResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A copy set: one volume for each role of a session, in role order (H1, H2, ...). It is known by
 * the ID of its first (H1) volume. The matcher marks whether the volumes may form a copy set and
 * keeps the result that tells why not.
 */
public class CopySet implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<Element> elements = new ArrayList<Element>();
	private boolean isValid = true;
	private CmdResult lastResult = null;

	/** @return the element ID of the H1 volume, or null while the copy set has no volumes */
	public String getCopySetID()
	{
		// A null first slot also gives null, even when later roles are filled.
		return elements.isEmpty() || elements.get(0) == null ? null : elements.get(0).getElementID();
	}

	public List<Element> getElements()
	{
		// Returns the live list, so changes the caller makes change this copy set.
		return elements;
	}

	public void setElements(List<Element> elements)
	{
		// The list is copied, so later changes to the caller's list do not reach this copy set;
		// null gives an empty list.
		this.elements = (elements == null) ? new ArrayList<Element>() : new ArrayList<Element>(elements);
	}

	/** Adds the volume of the next role. */
	public void addElement(Element element)
	{
		// Appends at the end; since position is role, H1 has to be added first.
		elements.add(element);
	}

	public boolean isValid()
	{
		return isValid;
	}

	public void setIsValid(boolean isValid)
	{
		this.isValid = isValid;
	}

	public CmdResult getLastResult()
	{
		return lastResult;
	}

	public void setLastResult(CmdResult lastResult)
	{
		this.lastResult = lastResult;
	}

	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("copysetid", getCopySetID());
		map.put("isvalid", isValid);
		List<Map<String, Object>> vols = new ArrayList<Map<String, Object>>(elements.size());
		for (Element e : elements) {
			// A null slot stays null, so positions in the map still match the roles.
			vols.add(e == null ? null : e.buildJSONMap());
		}
		map.put("elements", vols);
		return map;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("CopySet[");
		for (int i = 0; i < elements.size(); i++) {
			if (i > 0) sb.append(',');
			// Example: volumes A and B give CopySet[A,B]; a null slot prints as null.
			sb.append(elements.get(i) == null ? null : elements.get(i).getElementID());
		}
		return sb.append(']').toString();
	}
}
