package com.ibm.replication.tpc.proxy;

import com.ibm.csm.server.log.Log;
import com.tivoli.snmp.SnmpTrap;

import java.util.Hashtable;

/**
 * Abstracted proxy class for the TPC alert framework APIs.
 */
public class TPCAlertApi extends TPCClassProxy<Short> {
    /**
     * Used only as the logging tag.
     */
    private static final String CLAZZ = "com.ibm.replication.tpc.proxy.TPCAlertAPI";
	private static final String PROXY_CLASS_NAME = "com.ibm.tpc.monitor.api.TPCAlertApi";
	
	/**
	 * Built on the first getInstance call, so the class lookup happens only when the alert API is
	 * first used.
	 */
	private static class TPCAlertApiHolder 
    {
	     public static final TPCAlertApi INSTANCE = new TPCAlertApi();
	}
		
	public static TPCAlertApi getInstance() 
    {
		return TPCAlertApiHolder.INSTANCE;
	}
	
	private TPCAlertApi() 
    {
	    // These literals apply only when the class or a field is unreadable, and reflected values
	    // win otherwise.
	    super(PROXY_CLASS_NAME);
	    
	    // Set up proxy defaults for constants we need
	    defaults.put("RM_SESSION_STATE_CHANGE", (short)0xC1);
	    defaults.put("RM_CONFIG_CHANGE", (short)0xC2);
	    defaults.put("RM_SUSPEND_EVENT_NOTIFY",(short)0xC3);
	    defaults.put("RM_COMMUNICATION_FAILURE",(short)0xC4);
	    defaults.put("RM_MGMT_SERVER_STATE_CHANGE",(short)0xC5);
	    defaults.put("RM_PPRC_PATH_STATE_CHANGE",(short)0xC8);
	    
	    defaults.put("RES_RM_SESSION", (short)0xB6);
	    defaults.put("RES_RM_SERVER", (short)0xB7);
	    defaults.put("RES_RM_PATH", (short)0xB8);
	    defaults.put("RES_RM_SUBSYSTEM", (short)0xCA);
	}

	// RES_* values
	public static short getResRmSubsystem() { return getInstance().getConstant("RES_RM_SUBSYSTEM"); };
	public static short getResRmSession() { return getInstance().getConstant("RES_RM_SESSION"); };
	/**
	 * Reads RES_RM_PATH despite the shorter method name.
	 */
	public static short getResPath() { return getInstance().getConstant("RES_RM_PATH"); };
	public static short getResRmServer() { return getInstance().getConstant("RES_RM_SERVER"); };

    // RM_* values
    public static short getRmSessionStateChange() { return getInstance().getConstant("RM_SESSION_STATE_CHANGE"); };
    public static short getRmConfigChange() { return getInstance().getConstant("RM_CONFIG_CHANGE"); };
    public static short getRmSuspendEventNotify() { return getInstance().getConstant("RM_SUSPEND_EVENT_NOTIFY"); };
    public static short getRmCommunicationFailure() { return getInstance().getConstant("RM_COMMUNICATION_FAILURE"); };
    public static short getRmMgmtServerStateChange() { return getInstance().getConstant("RM_MGMT_SERVER_STATE_CHANGE"); };
    public static short getRmPprcPathStateChange() { return getInstance().getConstant("RM_PPRC_PATH_STATE_CHANGE"); };
	    
	/**
	 * Sends an alert to TPC if the jar is available.
	 * The method signature matches the TPCAlert API.
	 * 
	 * @param computerID
	 * @param resource
	 * @param resourceType
	 * @param alertCondition
	 * @param extSnmpTrap
	 * @param tecClass
	 * @param tecAttributes
	 * @param alertMsg
	 * @param dataServer
	 * @param dataPort
	 * @return whether the alert was published
	 */
    public static boolean publishTPCAlert(final String computerID,
        final String resource, final short resourceType, final short alertCondition, 
        final SnmpTrap extSnmpTrap, final String tecClass, final Hashtable<?,?> tecAttributes, 
        final String alertMsg, final String dataServer, final int dataPort) 
    {
        String METHOD = "publishTPCAlert";
        
    	// Without the class no arguments are built and false is returned straight away.
    	if (!getInstance().isLoaded()) 
        {
    	    Log.trace(CLAZZ, METHOD, "TPC Jar is not loaded. Cannot sent alert.");
    		return false;
    	}
    	
    	// Array containing the types for each parameter
    	Class<?>[] paramTypes = new Class<?>[] 
    	{ 
    	    String.class,
    	    String.class,
    	    short.class,
    	    short.class,
    	    SnmpTrap.class,
    	    String.class,
    	    Hashtable.class,
    	    String.class,
    	    String.class,
    	    int.class
    	};
    	
    	// Array containing the values passed for each parameter
    	Object[] args = new Object[] 
    	{ 
    	    computerID,
    	    resource,
    	    resourceType,
    	    alertCondition,
    	    extSnmpTrap,
    	    tecClass,
    	    tecAttributes,
    	    alertMsg,
    	    dataServer,
    	    dataPort
    	};
    	
        // A failed reflective call yields null
        Boolean result = getInstance().callFunction("publishTPCAlert", paramTypes, args);
        // getMethod matches the exact parameter types above, so short and int must stay primitive
        // and in this order. A mismatch is logged inside callFunction and gives null, which, like
        // a null return, becomes false.
        return result != null && result;
    }
}
