package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.hw.base.VolumeIdentification;

/**
 * Helper controller class which contains the default helper methods
 * for Global Mirror 
 */
public class ESSGMTurboHelper extends ESSHelper {
	
	/**
	 * This method is used to return the driverName
	 * that is used to identify the driver object. 
	 * The driverName attribute is the string that is 
	 * used to lookup the driver (or create it if necessary).
	 *  
	 * @param primaryLSS
	 * @param secondaryLSS
	 * @param sessionName
	 * @param seqName
	 * @return the sequence name
	 */
	@Override
	public String computeDriverName(VolumeIdentification primaryLSS, VolumeIdentification secondaryLSS, 
			String sessionName, String seqName){
		// the driverName will be the sequenceName ONLY for GMTurboHelper
		return seqName;		
	}

}// end class ESSGMTurboHelper
