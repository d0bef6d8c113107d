package com.ibm.ess.api.client.zos.events;

import com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper;
import com.ibm.ess.api.client.zos.ZOSStorageSystemElement;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;

/**
 * This class sends commands to the CCW Pipe for event registration.
 *
 */

public class ZOSEventRegistrationMgr {
    /** Register event function code. */
    public static final int REGISTER_FC = 20;
    /** Deregister event function code. */
    public static final int DEREGISTER_FC = 21;
    /** Holds events function code. */
    public static final int PAUSE_FC = 22;
    /** Releases events function code. */
    public static final int RESUME_FC = 23;
    /** Purged events function code. */
    public static final int PURGE_FC = 24;

    /** getEventsStatus x'1A'. */
    public static final int GET_EVENT_STATUS_FC = 26;
    /** Start all event processing. */
    public static final String START_ALL_INPUT = "ALL";
    /**
     * Start layout: an 8-byte header with the element count at offset 4, then 34-byte elements.
     * Each element holds a 2-byte rc, a 26-byte device field, 1-byte LSS, 1-byte CCA and 4
     * reserved bytes (2+26+1+1+4 = 34).
     */
    private static final int START_PCI_HEADER_LENGTH = 8;
    private static final int START_PCI_ELEMENT_LENGTH = 34 ;
    private static final int START_PCI_ELEMENT_RC_LENGTH = 2;
    private static final int START_PCI_ELEMENT_DEVICE_LENGTH = 26;
    private static final int START_PCI_ELEMENT_LSS_LENGTH = 1;
    private static final int START_PCI_ELEMENT_CCA_LENGTH = 1;
    private static final int START_PCI_ELEMENT_RESERVED_LENGTH = 4;
    private static final int START_PCI_ELEMENT_COUNT_START = 4;
    private static final int START_PCI_ELEMENT_RC = 0;

    /** Stop all event processing. */
    public static final String STOP_ALL_INPUT = "ALL";
    /**
     * Stop layout: an 8-byte header with the count at offset 4, then 36-byte elements. The
     * identifier is at element offset 0 and the 2-byte rc at offset 26.
     */
    private static final int STOP_PCI_HEADER_LENGTH = 8;
    private static final int STOP_PCI_ELEMENT_LENGTH = 36;
    private static final int STOP_PCI_ELEMENT_COUNT_STOP = 4;
    private static final int STOP_PCI_ELEMENT_RC = 26;

    /**
     * Each header length must hold its Cp1047 name, one byte per character, or arraycopy throws.
     * HoldPCI is 7 of 8, ReleasePCI 10 of 12, PurgePCI 8 of 16 and getPCIStatus 12 of 16.
     */
    private static final int HOLD_PCI_HEADER_LENGTH = 8;
    private static final String HOLD_NAME = "HoldPCI";

    private static final int RELEASE_PCI_HEADER_LENGTH = 12;
    private static final String RELEASE_PCI_NAME = "ReleasePCI";

    private static final int PURGE_PCI_HEADER_LENGTH = 16;
    private static final String PURGE_PCI_NAME = "PurgePCI";

    private static final int STATUS_LENGTH = 16;
    private static final String GET_STATUS_NAME = "getPCIStatus";

    private final IZOSCCWPipeWrapper zosCCWPipeWrapper;

    /**
     * @param wrapper the JNI wrapper.
     */
    public ZOSEventRegistrationMgr(IZOSCCWPipeWrapper wrapper) {
	this.zosCCWPipeWrapper = wrapper;
    }

    /**
     * Forwards the register command to the CCW Pipe to listen on all events of all storage systems.
     * @return int the return code for the CCW pipe command.
     * @throws UnsupportedEncodingException
     */
    public int registerForAllEvents() throws UnsupportedEncodingException {
	String METHOD_NAME = "registerForAllEvents";
	Logger.entry(this, METHOD_NAME, "");
	int retVal = -1;
	byte[] buffer = buildStartAllPCIProcessingBuffer();
	retVal = zosCCWPipeWrapper.sendzOSCommand(ZOSEventRegistrationMgr.REGISTER_FC, buffer.length, buffer);

	Logger.exit(this, METHOD_NAME, Integer.toString(retVal));
	return retVal;
    }

    private byte[] buildStartAllPCIProcessingBuffer() throws UnsupportedEncodingException {
	byte[] buffer = new byte[START_PCI_HEADER_LENGTH];
	byte[] bytes = START_ALL_INPUT.getBytes("Cp1047");

	System.arraycopy(bytes, 0, buffer, 0, bytes.length);
	return buffer;
    }

    /**
     * Forwards the register command to the CCW Pipe to listen on the events for the specified storage systems or storage labels.
     * @param elements the storage systems or storage labels to register for.
     * @return int the return code for the CCW pipe command.
     * @throws UnsupportedEncodingException
     */
    public int registerForStorageSystems(ZOSStorageSystemElement[] elements) throws UnsupportedEncodingException {
	String METHOD_NAME = "registerForStorageSystems";
	Logger.entry(this, METHOD_NAME, "");
	int retVal = -1;
	byte[] buffer = buildStartPCIProcessingBuffer(elements);
	retVal = zosCCWPipeWrapper.sendzOSCommand(ZOSEventRegistrationMgr.REGISTER_FC, buffer.length, buffer);
	// Per-element rcs are read back from the request buffer at offsets 8, 42, 76 and so on.
	int arrayOffset = START_PCI_HEADER_LENGTH;
	for (int i = 0; i < elements.length; i++) {
	    byte[] rcBytes = new byte[START_PCI_ELEMENT_RC_LENGTH];
	    if (arrayOffset + START_PCI_ELEMENT_RC_LENGTH > buffer.length) {
		Logger.error(this, METHOD_NAME, "PCI buffer was not large enough to hold the return code! Element: " + elements[i]);
	    }
	    System.arraycopy(buffer, arrayOffset, rcBytes, 0, rcBytes.length);
	    int rc = ByteArrayConverter.buildIntFromByteArray(rcBytes);
	    // Element failures are only logged; the caller gets the command's overall rc.
	    if (rc != 0) {
		Logger.error(this, METHOD_NAME, "Event Registration failed for element: " + elements[i].toString() + " with rc=" + rc);
	    }
	    arrayOffset += START_PCI_ELEMENT_LENGTH;
	}

	Logger.exit(this, METHOD_NAME, Integer.toString(retVal));
	return retVal;
    }

    private byte[] buildStartPCIProcessingBuffer(ZOSStorageSystemElement[] elements) throws UnsupportedEncodingException {
	// For 3 elements the buffer is 8 + 3*34 = 110 bytes.
	byte[] buffer = new byte[START_PCI_HEADER_LENGTH + elements.length * START_PCI_ELEMENT_LENGTH];
	byte[] count = ByteArrayConverter.buildByteArrayFromInteger(elements.length);

	System.arraycopy(count, 0, buffer, START_PCI_ELEMENT_COUNT_START, count.length);
	int arrayOffset = START_PCI_HEADER_LENGTH;
	for (int i = 0; i < elements.length; i++) {
	    // Jump ahead by the length of the return code
	    arrayOffset += START_PCI_ELEMENT_RC_LENGTH;
	    ZOSStorageSystemElement element = elements[i];
	    byte[] storageIdBytes = element.getStorageIdentifierBytes();
	    // The identifier must be at most 26 bytes, or it runs into the LSS, CCA and reserved
	    // fields.
	    System.arraycopy(storageIdBytes, 0, buffer, arrayOffset, storageIdBytes.length);
	    // LSS, CCA and reserved stay zero; the four steps plus the rc skip advance 34 bytes per
	    // element.
	    arrayOffset += START_PCI_ELEMENT_DEVICE_LENGTH;
	    arrayOffset += START_PCI_ELEMENT_LSS_LENGTH;
	    arrayOffset += START_PCI_ELEMENT_CCA_LENGTH;
	    arrayOffset += START_PCI_ELEMENT_RESERVED_LENGTH;
	}
	return buffer;
    }

    /**
     * Forwards the deregister command to the CCW Pipe to stop listening on all events of all storage systems.
     * @return int the return code for the CCW pipe command.
     * @throws UnsupportedEncodingException
     */
    public int deregisterForAllEvents() throws UnsupportedEncodingException {
	String METHOD_NAME = "deregisterForAllEvents";
	Logger.entry(this, METHOD_NAME, "");
	int retVal = -1;
	byte[] buffer = buildStopAllPCIProcessingBuffer();
	retVal = zosCCWPipeWrapper.sendzOSCommand(ZOSEventRegistrationMgr.DEREGISTER_FC, buffer.length, buffer);

	Logger.exit(this, METHOD_NAME, Integer.toString(retVal));
	return retVal;
    }

    private byte[] buildStopAllPCIProcessingBuffer() throws UnsupportedEncodingException {
	byte[] buffer = new byte[STOP_PCI_HEADER_LENGTH];
	byte[] bytes = STOP_ALL_INPUT.getBytes("Cp1047");

	System.arraycopy(bytes, 0, buffer, 0, bytes.length);
	return buffer;
    }

    /**
     * Forwards the deregister command to the CCW Pipe to stop listening on the events for the specified storage systems or storage labels.
     * @param elements the storage systems or storage labels to deregister for.
     * @return int the return code for the CCW pipe command.
     * @throws UnsupportedEncodingException
     */
    public int deregisterForStorageSystems(ZOSStorageSystemElement[] elements) throws UnsupportedEncodingException {
	String METHOD_NAME = "deregisterForStorageSystems";
	Logger.entry(this, METHOD_NAME, "");
	int retVal = -1;
	byte[] buffer = buildStopPCIProcessingBuffer(elements);
	retVal = zosCCWPipeWrapper.sendzOSCommand(ZOSEventRegistrationMgr.DEREGISTER_FC, buffer.length, buffer);

	// The first element's rc sits at 8 + 26 = 34, the next at 70.
	int arrayOffset = STOP_PCI_HEADER_LENGTH + STOP_PCI_ELEMENT_RC;
	for (int i = 0; i < elements.length; i++) {
	    if (arrayOffset + 1 < buffer.length && buffer[arrayOffset] != 0 || buffer[arrayOffset + 1] != 0) {
		Logger.error(this, METHOD_NAME, "Event Deregistration failed for element: " + elements[i].toString());
		// A failing element replaces the overall rc with its own, so with several failures the
		// last one is returned.
		retVal = buffer[arrayOffset] * 256 + buffer[arrayOffset + 1];
	    }
	    arrayOffset += STOP_PCI_ELEMENT_LENGTH;
	}

	Logger.exit(this, METHOD_NAME, Integer.toString(retVal));
	return retVal;
    }

    private byte[] buildStopPCIProcessingBuffer(ZOSStorageSystemElement[] elements) throws UnsupportedEncodingException {
	// For 2 elements the buffer is 8 + 2*36 = 80 bytes.
	byte[] buffer = new byte[STOP_PCI_HEADER_LENGTH + elements.length * STOP_PCI_ELEMENT_LENGTH];
	byte[] count = ByteArrayConverter.buildByteArrayFromInteger(elements.length);

	System.arraycopy(count, 0, buffer, STOP_PCI_ELEMENT_COUNT_STOP, count.length);
	int arrayOffset = STOP_PCI_HEADER_LENGTH;
	for (int i = 0; i < elements.length; i++) {
	    ZOSStorageSystemElement element = elements[i];
	    byte[] storageIdBytes = element.getStorageIdentifierBytes();
	    // At most 26 bytes here, to stay clear of the rc field at element offset 26.
	    System.arraycopy(storageIdBytes, 0, buffer, arrayOffset, storageIdBytes.length);

	    arrayOffset += STOP_PCI_ELEMENT_LENGTH;
	}
	return buffer;
    }

    /**
     * Forwards the pause command to the CCW Pipe to hold events of all storage systems.
     * @return int the return code for the CCW pipe command.
     * @throws UnsupportedEncodingException
     */
    public int pauseEvents() throws UnsupportedEncodingException {
	String METHOD_NAME = "pauseEvents";
	Logger.entry(this, METHOD_NAME, "");
	int retVal = -1;
	byte[] buffer = buildHoldPCIProcessingBuffer();
	retVal = zosCCWPipeWrapper.sendzOSCommand(ZOSEventRegistrationMgr.PAUSE_FC, buffer.length, buffer);

	Logger.exit(this, METHOD_NAME, Integer.toString(retVal));
	return retVal;
    }

    private byte[] buildHoldPCIProcessingBuffer() throws UnsupportedEncodingException {
	byte[] buffer = new byte[HOLD_PCI_HEADER_LENGTH];
	byte[] holdName = HOLD_NAME.getBytes("Cp1047");

	System.arraycopy(holdName, 0, buffer, 0, holdName.length);
	return buffer;
    }

    /**
     * Forwards the resume command to the CCW Pipe to release events for all storage systems.
     * @return int the return code for the CCW pipe command.
     * @throws UnsupportedEncodingException
     */
    public int resumeEvents() throws UnsupportedEncodingException {
	String METHOD_NAME = "resumeEvents";
	Logger.entry(this, METHOD_NAME, "");
	int retVal = -1;
	byte[] buffer = buildReleasePCIProcessingBuffer();
	retVal = zosCCWPipeWrapper.sendzOSCommand(ZOSEventRegistrationMgr.RESUME_FC, buffer.length, buffer);

	Logger.exit(this, METHOD_NAME, Integer.toString(retVal));
	return retVal;
    }

    private byte[] buildReleasePCIProcessingBuffer() throws UnsupportedEncodingException {
	byte[] buffer = new byte[RELEASE_PCI_HEADER_LENGTH];
	byte[] releaseName = RELEASE_PCI_NAME.getBytes("Cp1047");

	System.arraycopy(releaseName, 0, buffer, 0, releaseName.length);
	return buffer;
    }

    /**
     * Forwards the purge command to the CCW Pipe to purge events for all storage systems.
     * @return int the return code for the CCW pipe command.
     * @throws UnsupportedEncodingException
     */
    public int purgeEvents() throws UnsupportedEncodingException {
	String METHOD_NAME = "purgeEvents";
	Logger.entry(this, METHOD_NAME, "");
	int retVal = -1;
	byte[] buffer = buildPurgePCIProcessingBuffer();
	retVal = zosCCWPipeWrapper.sendzOSCommand(ZOSEventRegistrationMgr.PURGE_FC, buffer.length, buffer);

	Logger.exit(this, METHOD_NAME, Integer.toString(retVal));
	return retVal;
    }

    private byte[] buildPurgePCIProcessingBuffer() throws UnsupportedEncodingException {
	byte[] buffer = new byte[PURGE_PCI_HEADER_LENGTH];
	byte[] purgeName = PURGE_PCI_NAME.getBytes("Cp1047");

	System.arraycopy(purgeName, 0, buffer, 0, purgeName.length);
	return buffer;
    }

    /**
     * x'1A' Get EventsStatus.
     * @return int the return code for the CCW pipe command.
     * @throws UnsupportedEncodingException
     */
    public int getEventStatus() throws UnsupportedEncodingException {
	String METHOD_NAME = "getEventStatus";
	Logger.entry(this, METHOD_NAME, "");
	int retVal = -1;
	byte[] buffer = buildGetPCIStatusBuffer();
	retVal = zosCCWPipeWrapper.sendzOSCommand(ZOSEventRegistrationMgr.GET_EVENT_STATUS_FC, buffer.length, buffer);
	// The pipe's reply is in buffer and is only logged, with trailing zeroes dropped. The caller
	// gets just the rc.
	Logger.info(this, METHOD_NAME, ZOSUtility.buildHexTraceStringNoTrailingZeroes(buffer.length, buffer));
	Logger.exit(this, METHOD_NAME, Integer.toString(retVal));
	return retVal;
    }

    private byte[] buildGetPCIStatusBuffer() throws UnsupportedEncodingException {
	byte[] buffer = new byte[STATUS_LENGTH];
	byte[] statusName = GET_STATUS_NAME.getBytes("Cp1047");

	System.arraycopy(statusName, 0, buffer, 0, statusName.length);
	return buffer;
    }
}
