package com.ibm.csm.server.session.driver;

import com.ibm.csm.server.log.RMLog;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for being the single point for access to all of the
 * DriverControl objects.
 */
public class DriverMgr {
    // Singleton used for access to this class
    public static DriverMgr instance = new DriverMgr();
    
    
    /** Looks up a DriverControl object; currently always returns null.
     * 
     * @return DriverControl The DriverControl, or null.
     */
    public static DriverControl getDriverControlObject(String driverName, String sessionName, String sequenceName)
    {
        // Entry trace point
        RMLog.log.entry("DriverMgr","getDriverControlObject");

        // Exit trace point
        RMLog.log.exit("DriverMgr", "getDriverControlObject");
        
        // The arguments are not consulted; the result is always null.
        return null;
    }

	/**
	 * This method is used to create a DriverControl object. Methods of
	 * the control method can then be used.
	 * 
	 * @param driverName The name of the driver
	 * @param controlName The name of the control (ESSGM, ESSGMTurbo, etc).
	 * @param sessionName The name of the CopySet session that this driver is providing control for.
	 * @param sequenceName The name of the CopySet sequence that this control is responsible for. Or set it to null.
	 * 
	 * @return The DriverControl
	 */
    public static DriverControl createDriverControlObject(
            String driverName, 
            String controlName,
            String sessionName,
            String sequenceName)
        throws DriverException
    {
        // Entry trace point
        RMLog.log.entry("DriverControl","createDriverControlObject");

        // Calculate the class name that we want
        String className = "com.ibm.csm.server.session.driver."+controlName+"Driver";

        // The DriverControl object that is going to be returned
        DriverControl dc = null;

        // Attempt to instantiate this object using introspection
        try
        {
        	// The class must be com.ibm.csm.server.session.driver.<controlName>Driver, with a
        	// public constructor taking driverName, sessionName and sequenceName in that order.
        	// "ESSGM" loads ESSGMDriver.
        	Class[] parmTypes = { String.class, String.class, String.class };
        	Constructor constructor = Class.forName(className).getConstructor(parmTypes);
            Object[] objs = { driverName, sessionName, sequenceName };
            Object controlObject = constructor.newInstance(objs);
            // A class that is not a DriverControl fails here with ClassCastException, which the
            // catch below also handles.
            dc = (DriverControl) controlObject;
        }
        catch (Exception iae)
        {
            // Any failure becomes DriverException IWNR2999E with null inserts: a missing class, a
            // missing constructor, a constructor exception or a wrong type. The cause is only
            // logged.
            RMLog.log.exception("CopysetCreation", "createControlObject", iae);
    		throw new DriverException("IWNR2999E", null);
        }

        // Exit trace point
        RMLog.log.exit("DriverCotnrol", "createDriverControlObject");

        return dc;
    }// end method

    private class DriverKey
    {
    	private final String driverName;
    	private final String sessionName;
    	private final String sequenceName;
    	
    	public DriverKey(String driverName, String sessionName, String sequenceName)
    	{
    		// All three names are required, so equals can compare them without null checks.
    		if (driverName == null)
    		{
    			throw new IllegalArgumentException("driverName cannot be null.");
    		}
    		else if (sessionName == null)
    		{
    			throw new IllegalArgumentException("sessionName cannot be null.");
    		}
    		else if (sequenceName == null)
    		{
    			throw new IllegalArgumentException("sequenceName cannot be null.");
    		}
    		
    		this.driverName = driverName;
    		this.sessionName = sessionName;
    		this.sequenceName = sequenceName;
    	}
    	
    	@Override
    	public boolean equals(Object obj)
    	{
    		if (!(obj instanceof DriverKey))
    		{
    			return false;
    		}
    		
    		DriverKey dkObj = (DriverKey) obj;
    		
    		if (!dkObj.getDriverName().equals(this.driverName))
    		{
    			return false;
    		}
    		else if (!dkObj.getSessionName().equals(this.sessionName))
    		{
    			return false;
    		}
    		else if (!dkObj.getSequenceName().equals(this.sequenceName))
    		{
    			return false;
    		}
    		
    		return true;
    	}
    	
    	public String getDriverName()
    	{
    		return this.driverName;
    	}
    	
    	public String getSessionName()
    	{
    		return this.sessionName;
    	}
    	
    	public String getSequenceName()
    	{
    		return this.sequenceName;
    	}
    }
    
    private Map<DriverKey, DriverControl> drivers = new HashMap<DriverKey, DriverControl>();
}// end class DriverMgr
