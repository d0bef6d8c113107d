/*
 * Reads this system's name, its sysplex name and a sysplex flag once, by following z/OS
 * control-block pointers with the JZOS ZUtil.peekOSMemory methods reached through reflection. The
 * single instance is built during class initialization, and the static getters only return its
 * fields. On other operating systems, or when any step throws, the fields keep whatever was set so
 * far, so callers may see null names and false.
 */
package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.Logger;

import java.lang.reflect.Method;

/**
 * Looks up the system name from the CVT and the sysplex name
 * from the 80 byte ECVT (8 bytes starting at offset 8).
 *
 */
public class SysplexUtility {
	/**
	 * Built before the later static fields appear in the source; the constructor still sees
	 * ECVT_LENGTH and the other ints because they are compile-time constants, which would no
	 * longer hold if they became computed values.
	 */
	private final static SysplexUtility instance = new SysplexUtility();
	private final static String CLASS = "SysplexUtility";
	
	private final static int SYSPLEX_START = 8;
	private final static int SYSPLEX_LENGTH = 8;
	private final static long CVT_OFFSET = 16;
	private final static long ECVT_POINTER_OFFSET = 140;
	private final static String EBCDIC_CODE_PAGE = "Cp1047";
	private final static int SYSTEM_NAME_OFFSET = 340;
	private final static int SYSTEM_NAME_LENGTH = 8;
	private final static int ADDRESS_SIZE = 4;
	
	private String systemName = null;
	private String sysplexName = null;
	private boolean isSysplex = false;
	
	private SysplexUtility() {
		final String METHOD = "Constructor";
		byte[] cvt = new byte[500];
		long pPSA = 0;
		byte[] systemNameArr = new byte[SysplexUtility.SYSTEM_NAME_LENGTH];
		byte[] sysplexNameArr = new byte[SysplexUtility.SYSPLEX_LENGTH];
		byte[] ecvtArr = new byte[SysplexUtility.ECVT_LENGTH];
		byte[] xcfArr = new byte[SysplexUtility.XCF_LENGTH];
		 
		
		
		try {
			if (!ZOSUtility.isOperatingSystemzOS()){
				Logger.info(CLASS, METHOD, "Not z/OS so bypassing lookup of sysplex and system name");
				return;
			} else { 
				Logger.info(CLASS, METHOD, "About to lookup sysplex name and system name");
				
				Class<?> clazz = Class.forName("com.ibm.jzos.ZUtil");
				Method peekOSMemoryli = clazz.getDeclaredMethod("peekOSMemory", new Class<?>[]{long.class, int.class});
				peekOSMemoryli.setAccessible(true);
				Method peekOSMemorylba = clazz.getDeclaredMethod("peekOSMemory", new Class<?>[]{long.class, byte[].class});
				peekOSMemorylba.setAccessible(true);
				

				// A 4-byte pointer at pPSA + CVT_OFFSET locates the CVT, of which 500 bytes are
				// copied so that the 8-byte system name at offset 340 fits.
				long pCVT = ((Long)peekOSMemoryli.invoke(null,  pPSA + SysplexUtility.CVT_OFFSET, SysplexUtility.ADDRESS_SIZE)).longValue();
				peekOSMemorylba.invoke(null,  pCVT, cvt);

				
				System.arraycopy(cvt, SYSTEM_NAME_OFFSET, systemNameArr, 0, SysplexUtility.SYSTEM_NAME_LENGTH);
				systemName = new String( systemNameArr, EBCDIC_CODE_PAGE);
				
				
				// The ECVT pointer sits at CVT + 140; its 80 bytes hold the sysplex name at bytes
				// 8 to 15 and, at offset 76, the address of an 8-byte block whose byte 4 holds the
				// tested bit.
				long pecvt = ((Long)peekOSMemoryli.invoke(null,  pCVT + ECVT_POINTER_OFFSET, SysplexUtility.ADDRESS_SIZE)).longValue();			
				peekOSMemorylba.invoke(null,  pecvt, ecvtArr);

				System.arraycopy( ecvtArr, SysplexUtility.SYSPLEX_START, sysplexNameArr, 0, SysplexUtility.SYSPLEX_LENGTH);
				
				long pXCF = ((Long)peekOSMemoryli.invoke(null,  pecvt + XCF_ADDRESS_OFFSET, SysplexUtility.ADDRESS_SIZE)).longValue();			
				peekOSMemorylba.invoke(null,  pXCF, xcfArr);		
				
				// The system counts as a sysplex only when that bit is not set.
				isSysplex = !ByteFunctions.checkBitValue(xcfArr[IS_SYSPLEX_LOCAL_BYTE], IS_SYSPLEX_LOCAL_BIT);
				
				sysplexName = new String( sysplexNameArr, EBCDIC_CODE_PAGE);
			}
		} catch (Throwable t) {
			Logger.exception(CLASS, METHOD, t);
		} 
		
		
		// Reached after success or after a caught failure, but not after the early return on other
		// systems.
		Logger.info(CLASS, METHOD, "System Name = " + systemName + ", Sysplex Name = " + sysplexName);
	}
	
	
	private final static int ECVT_LENGTH = 80;
	private static final int XCF_ADDRESS_OFFSET=76;
	private static final int IS_SYSPLEX_LOCAL_BYTE=4;
	private static final int IS_SYSPLEX_LOCAL_BIT=7;
	private static final int XCF_LENGTH=8;

	/**
	 * Returns the system name of this system.
	 * @return
	 */
	public static String getSystemName() {
		
		return instance.systemName;
	}
	/**
	 * Returns the sysplex name of this system.
	 * @return
	 */
	public static String getSysplex() {
		
		return instance.sysplexName;
	}
	public static boolean isSysplex(){
		return instance.isSysplex;
	}
}
