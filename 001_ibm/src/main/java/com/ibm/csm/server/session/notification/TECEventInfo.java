package com.ibm.csm.server.session.notification;

/**
 * Class to hold all of the information required to send a TEC event.
 *
 */
public class TECEventInfo extends AlertInfo {
    
    /**
    * The TEC class of what we will fire off
    */
    String tecClass;
    
    
    /**
     * Argument names (hash key)
     */
    String[] argNames;

    /**
    * Constructor, takes all of the information about the TEC event
    * 
    * @param tecClass
    *        The TEC class of what we will fire off
    * @param argNames
    *        The TEC argument names
    * @param hashNames
    *        The hash names whose values are used for the arguments
    *        
    */
    TECEventInfo(final String tecClass, final String[] argNames, final String[] hashNames) {
        //Super
    	super(hashNames);
        // argNames and hashNames may differ in length. getNumVars uses the shorter one, so index i
        // stays within both arrays.
        this.tecClass   = tecClass;
        this.argNames   = argNames;
    }

    /**
     * Get the tec class.
     * 
     * @return tecClass
     */
    public String getTecClass() {
        return tecClass;
    }

    /**
     * Get every tec arg name
     * 
     * @return tecArgNames
     */
    public String[] getArgNames() {
        return argNames;
    }

    /**
     * Get the number of usable args, the smaller of the arg name and hash name counts.
     * 
     * @return numArgs
     */
    public int getNumVars() {
        // For example, 3 arg names and 2 hash names give 2. Both arrays must be non-null.
        return (argNames.length > hashNames.length) ? hashNames.length : argNames.length;
    }
}
