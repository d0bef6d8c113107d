/*
 * Wraps a catalog Element as a serializable volume. Its ID and text form are read through the
 * element on each call, so a null element makes both getElementID and toString throw.
 */
package com.ibm.replication.hw;

import com.ibm.csm.common.Element;

import java.io.Serializable;

/**
 * A volume of a storage system, named by its element of the element catalog.
 */
public class Volume implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Element element;

	public Volume(Element element) {
		this.element = element;
	}

	public Element getElement() {
		return element;
	}

	public String getElementID() {
		return element.getElementID();
	}

	@Override
	public String toString() {
		return "Volume[" + getElementID() + "]";
	}
}
