package com.ibm.csm.server.session.notification;

/**
 * Basic class to hold all information required to
 * sending an alert. This will be extended by:
 * <ul>
 * <li>{@link TECEventInfo}</li>
 * <li>{@link com.ibm.csm.server.session.notification.snmp.SnmpNotificationInfo}</li>
 * <li>{@link MsgNotificationInfo}</li>
 * </ul>
 *
 */
public class AlertInfo {

   
    /**
    * An array of hash names whose values will be used in
    * sending data with this object.
    */
    protected String[] hashNames;
    
    /**
     * Whether or not this alert information is enabled.
     */
    protected boolean enabled;
    
   

   
    /**
     * Constructor which sets the hash names and the enabled state.
     * @param hashnames Names to return from the hash.
     * @param enabled   Whether or not this alert is enabled.
     */
    public AlertInfo(String[] hashnames, boolean enabled) {
    	// The array is kept by reference, not copied, so later changes by the caller show up
    	// through getHashNames and in subclasses that index into it.
    	this.hashNames = hashnames;
    	this.enabled = enabled;
    }
    
    /**
     * Constructor which sets default enabled to true.
     * @param hashnames Names to return from the hash.
     */
    public AlertInfo(String[] hashnames) {
    	// Alerts built with this constructor always start enabled.
    	this.hashNames = hashnames;
    	this.enabled = true;
    }
    
   
  
    /**
     * Get the array of hashmap names to use in the alert.
     * @return Hashnames
     */
    public String[] getHashNames() {
		// Returns the stored array itself, so callers share it with this object.
		return this.hashNames;
	}
	
	/**
	 * Is this alert enabled
	 * @return True if enabled, else false
	 */
	public boolean isEnabled() {
		return this.enabled;
	}
	
}
