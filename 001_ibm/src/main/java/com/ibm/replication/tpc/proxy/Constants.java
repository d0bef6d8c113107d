/*
 * Gives static access to short server-type codes held as public fields of a class loaded by name
 * through TPCClassProxy. Each getter goes through the single shared instance and getConstant,
 * which reads the field by reflection and caches it, or falls back to the literal defaults set in
 * the constructor when the class or the field cannot be read.
 */
package com.ibm.replication.tpc.proxy;

/**
 * Proxy class for TPC server type constants.
 */
public class Constants extends TPCClassProxy<Short> 
{
	private static final String PROXY_CLASS_NAME = "com.tivoli.itsrm.common.Constants";
    
	/**
	 * The holder class is initialized, and the instance built, only on the first getInstance call;
	 * the JVM's class initialization makes that creation happen once across threads.
	 */
	private static class ConstantsHolder 
    {     
		public static final Constants INSTANCE = new Constants();    
	}
	
	public static Constants getInstance() 
    {     
		return ConstantsHolder.INSTANCE; 
	}
    
	private Constants() 
    {
        // super runs the class load first; the defaults are filled afterwards but are read only by
        // later getConstant calls.
        super(PROXY_CLASS_NAME);
        defaults.put("SERVER_TYPE_DATA", (short)0);
		defaults.put("SERVER_TYPE_DEVICE", (short)1);
		defaults.put("SERVER_TYPE_TPCR", (short)2);
		defaults.put("SERVER_TYPE_TIP", (short)3);
		defaults.put("SERVER_TYPE_TIP_SOAP_CONNECTION", (short)4);
		defaults.put("SERVER_TYPE_TIP_SECURITY", (short)5);
		defaults.put("SERVER_TYPE_TIP_ADMIN_HOST", (short)6);
		defaults.put("SERVER_TYPE_TIP_ADMIN_HOST_SECURE", (short)7);
		defaults.put("SERVER_TYPE_TPCR_CONSOLE", (short)8);
		defaults.put("SERVER_TYPE_JAZZSM", (short)9);
		defaults.put("SERVER_TYPE_WEB_GUI_SECURE", (short)10);
    }
    
    // SERVER_TYPE_* values
    
    public static short getServerTypeData() { return getInstance().getConstant("SERVER_TYPE_DATA"); };
    public static short getServerTypeDevice() { return getInstance().getConstant("SERVER_TYPE_DEVICE"); };
    public static short getServerTypeTpcr() { return getInstance().getConstant("SERVER_TYPE_TPCR"); };
    public static short getServerTypeTip() { return getInstance().getConstant("SERVER_TYPE_TIP"); };
    public static short getServerTypeTipSoapConnection() { return getInstance().getConstant("SERVER_TYPE_TIP_SOAP_CONNECTION"); };
    public static short getServerTypeTipSecurity() { return getInstance().getConstant("SERVER_TYPE_TIP_SECURITY"); };
    public static short getServerTypeTipAdminHost() { return getInstance().getConstant("SERVER_TYPE_TIP_ADMIN_HOST"); };
    public static short getServerTypeTipAdminHostSecure() { return getInstance().getConstant("SERVER_TYPE_TIP_ADMIN_HOST_SECURE"); };
    public static short getServerTypeTpcrConsole() { return getInstance().getConstant("SERVER_TYPE_TPCR_CONSOLE"); };
    public static short getServerTypeJazzsm() { return getInstance().getConstant("SERVER_TYPE_JAZZSM"); };
}
