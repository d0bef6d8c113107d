/*
 * Decodes the raw byte buffer returned by a get-events command: a 4-byte return code at offset 0,
 * a 4-byte entry count at offset 4, then fixed 60-byte event entries starting at offset 8.
 * getEvents walks that many entries and turns each into an event element.
 */
package com.ibm.ess.api.client.zos.events;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the response of a Get Events command on the CCW pipe.
 *
 */

public class ZOSGetEventsResponse {
    private static final int RETURN_CODE_START = 0;
    private static final int NUMBER_ENTRIES_START = 4;
    private static final int ENTRIES_START = 8;

    private final byte[] array;

    /**
     * Buffers shorter than the 8-byte header are rejected, so both header reads stay in bounds;
     * the caller's array is held directly, so later writes to it change what is decoded.
     */
    public ZOSGetEventsResponse(byte[] array) {
	if (array == null) {
	    throw new IllegalArgumentException("Array is null");
	}
	if (array.length < ENTRIES_START) {
	    throw new IllegalArgumentException("Array is too short");
	}
	this.array = array;
    }

    public int getNumberOfEntries() {
	byte[] numberOfEntriesBytes = new byte[4];
	System.arraycopy(array, NUMBER_ENTRIES_START, numberOfEntriesBytes, 0, numberOfEntriesBytes.length);
	return ByteArrayConverter.buildIntegerFromByteArray(numberOfEntriesBytes);
    }

    public int getReturnCode() {
	byte[] returnCodeBytes = new byte[4];
	System.arraycopy(array, RETURN_CODE_START, returnCodeBytes, 0, returnCodeBytes.length);
	return ByteArrayConverter.buildIntegerFromByteArray(returnCodeBytes);
    }

    public ZOSEventElement[] getEvents() {
	String METHOD_NAME = "getEvents";
	int count = getNumberOfEntries();
	int arrayOffset = ENTRIES_START;
	List<ZOSEventElement> list = new ArrayList<ZOSEventElement>();
	// Entry i starts at 8 + 60 * i, so entry 2 starts at offset 128; a count reaching past the
	// array end makes arraycopy throw.
	for (int i = 0; i < count; i++) {
	    // Each event entry is 60 bytes long
	    byte[] event = new byte[60];
	    System.arraycopy(array, arrayOffset, event, 0, event.length);
	    try {
		ZOSEventElement element = new ZOSEventElement(event);
		list.add(element);
	    } catch (IllegalArgumentException iae) {
		Logger.exception(this, METHOD_NAME, iae);
	    }
	    arrayOffset += 60;
	}
	ZOSEventElement[] elements = list.toArray(new ZOSEventElement[list.size()]);
	return elements;
    }

    @Override
    public String toString()
    {
	return "ZOSGetEventsResponse: numEntries = " + this.getNumberOfEntries() + " array.length = " + (this.array == null ? "null" : Integer.toString(this.array.length));
    }
}
