/*
 * Keeps two path sets for one z/OS host, LSS paths it can reach and paths it cannot, and turns
 * changes between them into device events and connection status. setLSSStatus files each reported
 * HSRPPathElement into one of the sets under pathLock and calls throwEvent when a path moves
 * between the sets or on certain first transitions. throwEvent builds a DeviceBoxEvent, and the
 * status from convertConnectionErrorReason goes to the parent setStatus with the message from
 * buildConnectionException. isLSSAttached and isLSSDetached read snapshots of the sets. All
 * transport operations are unsupported, because this object only carries path state.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.GenericConnectionDescriptor;
import com.ibm.csm.common.connections.ZOSNativeConnectionDescriptor;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.connections.ConnectionEventListener;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.comm.Packet;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.client.hyperswap.HSRPPathElement;
import com.ibm.ess.api.client.zos.ip.ConnectionErrorReason;
import com.ibm.ess.api.client.zos.ip.ConnectionStatusListener;
import com.ibm.ess.api.client.zos.ip.ZOSID;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 *  Tracks the attached and detached LSS paths of a ZOS connection and raises device events for them.
 */
public class ZOSLSSConnection extends ZOSConnection implements ConnectionStatusListener {


	/**
	 * The descriptor is looked up by a static helper because it must exist before the superclass
	 * constructor runs, and zosID can only be stored after that call returns.
	 */
	public ZOSLSSConnection( ZOSID zosIDIn ) {
		super(findConnectionDescriptor(zosIDIn));
		zosID = zosIDIn;
	}

    /**
     * Membership in both sets follows HSRPPathElement's equals and hashCode. Both sets, and the
     * two flags below, are read and changed only while holding pathLock.
     */
    private final HashSet<HSRPPathElement> attachedPaths = new HashSet<>();
    private final HashSet<HSRPPathElement> detachedPaths = new HashSet<>();
    private final ZOSID zosID;
    private Object pathLock = new Object();
    /**
     * Cleared by the first detached path ever added, so that special first event fires once per
     * instance.
     */
    private boolean firstTime = true;
    /**
     * Once true it is not reset anywhere here, so from then on every newly attached path that
     * finds detachedPaths empty raises an event.
     */
    private boolean detachedPathsHadElements = false;
    
    public ZOSID getZosID() {
    	return zosID;
    }
    /**
     * Check if the ZOS connection can access the LSS
     */
    public boolean isLSSAttached(ESSVolumeIdentification lss) {
		String METHOD = "isLSSAttached (ESSVolumeIdentification)";
		Log.entry(this, METHOD, lss.getBoxName());
        // Iterates a snapshot, so the lock is not held while logging and concurrent setLSSStatus
        // calls cannot disturb the loop.
        for (HSRPPathElement hsrpPath : copyPaths(this.attachedPaths)) {
            if (ByteArrayConverter.buildByteArrayString(hsrpPath.getToTokenNED()).
                 contains(lss.getBoxName())) {
                 // The mask is the int sign bit. For example, flags 0x80000001 give a non-zero
                 // result, so that path does not count as attached even though it sits in
                 // attachedPaths.
                 if ((hsrpPath.getFlags() & 0x80000000) == 0) { //checks the highest order bit to see if it is down 
            	    Log.exit(this,  METHOD, "true");
        		    return true;
                 }
            }
        }
	    Log.exit(this,  METHOD, "false");
        return false;
    }
    
    /**
     * Check if the ZOS connection cannot access the LSS
     */
    public boolean isLSSDetached(ESSVolumeIdentification lss) {
		String METHOD = "isLSSDetached (ESSVolumeIdentification)";
		Log.entry(this, METHOD, lss.getBoxName());
        // A match requires both that the path is in detachedPaths and that its high flag bit is
        // set, the reverse of the test in isLSSAttached.
        for (HSRPPathElement hsrpPath : copyPaths(this.detachedPaths)) {
            if (ByteArrayConverter.buildByteArrayString(hsrpPath.getToTokenNED()).
                 contains(lss.getBoxName())) {
                 if ((hsrpPath.getFlags() & 0x80000000) != 0) { //checks the highest order bit to see if it is down 
             	    Log.exit(this,  METHOD, "true");
        		    return true;
                 }
            }
        }
	    Log.exit(this,  METHOD, "false");
        return false;
    }

    private HashSet<HSRPPathElement> copyPaths(HashSet<HSRPPathElement> paths) {
        synchronized (pathLock) {
            // Copies under the lock so callers get a stable snapshot they can iterate without
            // locking.
            return new HashSet<>(paths);
        }
    }

    public void setLSSStatus(HSRPPathElement pathElement) {
		String METHOD = "setLSSStatus(HSRPPathElement)";
		// The mock setting is applied to the element before isLssAttached is read below.
		boolean useMockValues = ZOSHyperswapManager.getInstance().getPathPinger().isUseMockValue();
		pathElement.setUseMock(useMockValues);
	
		if (!pathElement.isLssAttached()) {
	        synchronized (pathLock) {
	            // A path reported detached for the first time fires an event only if no detached
	            // path has been seen before. Later new detached paths are recorded silently unless
	            // they were attached.
	            if (detachedPaths.add(pathElement)) {
	            	if (firstTime) {
	                    connectionStatusChanged(pathElement);
	                    firstTime = false; 
	                    detachedPathsHadElements = true;
	            	}
	            }
	            // Moving a path from attached to detached always fires an event. Events fire while
	            // pathLock is held.
	            if (attachedPaths.remove(pathElement)) {
	                connectionStatusChanged(pathElement);
	            }
	        }
		} else {
	        synchronized (pathLock) {
	            if (attachedPaths.add(pathElement)) {
	        		Log.debug(this, METHOD, "element added to attached paths");
	                // detachedPaths is tested before this path is removed from it below. Example:
	                // P reported detached, then attached; the set still holds P, so no event here,
	                // and the removal on the next step fires one instead.
	                if (detachedPaths.isEmpty() && (detachedPathsHadElements)) {
	            		Log.debug(this, METHOD, "sending event since no more elements on detached queue");
	            		connectionStatusChanged(pathElement);
	                }
	            }
	            if (detachedPaths.remove(pathElement)) {
	                connectionStatusChanged(pathElement);
	            }
	        }
	 
		}
    }
    
    /**
     * ConnectionStatusListener callback; only logs the reason.
     */
    public void connectionStatusChanged(ConnectionErrorReason reason) {
		String METHOD = "connectionStatusChanged()";
		Log.entry(this,  METHOD, "reason " + reason);
    }
    
    
    /**
     * Throws an event based on the hsrpPathElement object
     * 
     */
    private void connectionStatusChanged(HSRPPathElement pathElement) {
		// Both declared exceptions from throwEvent are logged and swallowed, so a bad NED never
		// propagates into setLSSStatus.
		String METHOD = "connectionStatusChanged(HSRPPathElement, boolean)";

        try {
			throwEvent(pathElement);
		}
		catch (UnsupportedEncodingException e) {
			Log.exception(this, METHOD, e);
		}
		catch (IllegalArgumentException e) {
			Log.exception(this, METHOD, e);
		}
    }
    
	/**
	 * This method converts the path state into device events.
	 * It will call setStatus(ConnectionStatus.Degraded)
	 * or setStatus(ConnectionStatus.Connected) on the wrapper ZOSConnection object.
	 * @param hsrpPathElement the path whose state changed
	 * @throws UnsupportedEncodingException
	 * @throws IllegalArgumentException
	 * 
	 */
    public void throwEvent(HSRPPathElement hsrpPathElement) throws UnsupportedEncodingException, IllegalArgumentException {
		String METHOD = "throwEvents()";
		Log.entry(this, METHOD);
		
		if (null != hsrpPathElement) {
			// Storage type and LSS id come from the parsed from-token NED, while the path name
			// comes from the element's detached-path text.
			ESSVolumeIdentification essVolID = CSM.getZoshm().parseNED(hsrpPathElement.getFromTokenNED());
			String devType = essVolID.getStorageType();
			String pathName = hsrpPathElement.getDetachedPaths();
			String pathLSSname = essVolID.getLSSId();
			String hwLocation = "ZOS";
			String flags = Integer.toHexString(hsrpPathElement.getFlags());

			Log.debug(this, METHOD, "Throwing event hsrpFlags " + flags
				+ ". Is LSS attached " + hsrpPathElement.isLssAttached());
			
			if (!hsrpPathElement.isLssAttached()) {
				// Detached and attached paths get different event codes and reason values. Each
				// reason picks the status through convertConnectionErrorReason and the message
				// through buildConnectionException. The single event is wrapped in a bulk event
				// for setStatus.
				DeviceBoxEvent deviceEvent = new DeviceBoxEvent(18, devType, pathLSSname, pathName, hwLocation, DeviceBoxEvent.Caller.UNKNOWN);
				super.setStatus(convertConnectionErrorReason(ConnectionErrorReason.fromInt(9)), 
						buildConnectionException(ConnectionErrorReason.fromInt(9), pathLSSname, pathName, hsrpPathElement.getFlags(), deviceEvent), 
						new DeviceBoxBulkEvent(new DeviceBoxEvent[] { deviceEvent }));
				
			} else {
				// Message posting state is reset before reporting the attached status.
				this.resetMsgPosts();
				DeviceBoxEvent deviceEvent =  new DeviceBoxEvent(19, devType, pathLSSname, pathName, hwLocation, DeviceBoxEvent.Caller.UNKNOWN);
				super.setStatus(convertConnectionErrorReason(ConnectionErrorReason.fromInt(10)), 
						buildConnectionException(ConnectionErrorReason.fromInt(10), pathLSSname, pathName, hsrpPathElement.getFlags(), deviceEvent), 
						new DeviceBoxBulkEvent(new DeviceBoxEvent[] { deviceEvent }));
			}
		}
		Log.exit(this, METHOD);
    }
    
    /**
     * Build a CSM Connection Error for a path state change.
     */
    protected ConnectionException buildConnectionException(ConnectionErrorReason reason, String name, String pathname, int reasonCode, DeviceBoxEvent event) {
        // The inserts are LSS name, path name and the flags in hex. Example: flags 0x80000000
        // become "80000000".
        String[] inserts = {name, pathname, Integer.toHexString(reasonCode)};
        // The event is read before the switch, so a non-null event is required for every reason,
        // including CONNECTED.
        Date eventDate = new Date(event.getTimestamp());
       
        switch (reason) {
			case CONNECTED:
			    // There is no exception to return
			    return null;
			case PATH_NOW_ACCESSIBLE:
			    // Each path-state case logs the message with the event's timestamp and also
			    // returns an exception with the same key and inserts.
			    Log.message(this, "event()", new CmdResult("IWNR7046I", inserts, eventDate));
			    return new ConnectionException("IWNR7046I", inserts);
			case PATH_NOT_ACCESSIBLE:
			    Log.message(this, "event()", new CmdResult("IWNR7045E", inserts, eventDate));
			    return new ConnectionException("IWNR7045E", inserts);
			default:
		}
        // Every reason other than the three cases above falls through to this generic message key.
        return new ConnectionException("IWNR7098E");
    }

    /**
     * Handles ignorable Connection Error Reasons as being a connected state
     */
    private ConnectionStatus convertConnectionErrorReason(ConnectionErrorReason reason){
		// Example: PATH_NOT_ACCESSIBLE maps to Degraded rather than Disconnected, so a lost path
		// lowers the connection status without dropping the connection. Unlisted reasons map to
		// Disconnected.
		switch (reason) {
	    case CONNECTED:
	    case PATH_NOW_ACCESSIBLE:
	    	return ConnectionStatus.Connected;
	    case PATH_NOT_ACCESSIBLE:
	    	return ConnectionStatus.Degraded;
	    case UPDATING:
	    case RECONNECTING:
	    case CONNECTING:
	        return ConnectionStatus.Connecting;
	    default:
	        return ConnectionStatus.Disconnected;
		}
	}

    /**
     * @param id the ZOS Id
     * @return Returns a connection descriptor corresponding  the ZOS Id
     */
	private static ConnectionDescriptor findConnectionDescriptor(ZOSID id) {
		String METHOD = "findConnectionDescriptor";
		// If the input is a native connection
		int connectionID = -1;
		ConnectionDescriptor cd;
		if(id.isNative()) {
			cd = new ZOSNativeConnectionDescriptor();
		} else {
			try {
				// A non-numeric unique name leaves the id at -1, and the lookup still proceeds
				// with that id.
				connectionID = Integer.parseInt(id.getUniqueName());
			} catch (NumberFormatException e) {
				// Connection ID stays -1
			}
			cd = new GenericConnectionDescriptor();
			cd.setID(connectionID);
		}
		
		ConnectionResult connRes = null;
		try {
			connRes = CSM.getConnectionService().get(cd);
		} catch (CSMException e) {
			// A failed lookup yields null, which is then passed to the superclass constructor.
			return null;
		}
		return connRes.getConnection();
		
	}

	/**
	 * ZOSConnection overrides
	 */
	
	@Override
	public Packet send(Packet packet) throws ConnectionException {
		// Transport operations throw here, while the listener methods below quietly do nothing.
		throw new UnsupportedOperationException();
	}

	@Override
	public void sendAndForget(Packet packet) throws ConnectionException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void connect() throws ConnectionException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void disconnect(boolean wasDisabled) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addEventListener(ConnectionEventListener listener) {
	}

	@Override
	public void removeEventListener(ConnectionEventListener listener) {
	}

	@Override
	public boolean heartbeat() throws ConnectionException {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> getSessions() throws ConnectionException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeSession(String sessionName) throws ConnectionException {
		throw new UnsupportedOperationException();
	}

	@Override
	public ConnectionResult getConnectionInfo(){
		// The result wraps only the descriptor, with no session list set.
		ConnectionDescriptor descriptor = getDescriptor();
		ConnectionResult ret = new ConnectionResult(descriptor);

		return ret;
	}

	@Override
	protected ConnectionException buildConnectionException(
			ConnectionErrorReason reason) {
		// A more specific buildConnectionException method is used by this class.
		// This method exists only to satisfy the compiler.
		return buildConnectionException(null, null, null, 0, null);
	}
}
