/*
 * Converts names between the identifier forms of the hardware layers, and formats copy paths and
 * LSS numbers as text. ESS and SVC name conversions delegate to the element creator classes.
 * clusterNameToBoxName builds an SVC box name from SVCECConstants. boxNameToESSName strips a name
 * down to what follows a box or cluster marker. All methods are static and share no state.
 */
package com.ibm.csm.server.util;

import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.hw.svc.SVCElementCreator;

/**
 * Utility class used to provide conversion between HW Layer object type identifiers
 * 
 *
 */
public class HWLayerUtils {
	private static final String DELIM = ":";
	private static final String TO = "-->";
	
	/**
	 * Utility method print PathID information to string
	 * @param paths
	 * @return
	 */
	public static String pathsToString(ESSPathIdentification[] paths){
		StringBuffer pathString = new StringBuffer("Paths: ");
		// Each path is followed by a newline, so the result ends with one. An empty array yields
		// just "Paths: ", and a null array throws NullPointerException.
		for (ESSPathIdentification path : paths) {
			pathString.append(pathToString(path));
			pathString.append("\n");
		}
		return pathString.toString();
	}
	
	/**
	 * Converts a CSM Name representing the ESS cluster name into a Box ID
	 * @param essName
	 * @return
	 */
	public static String essNameToBoxName (String essName) {
		String boxId = ESSElementCreator.getEssElementID(essName); 
		return boxId;
	}
	
	/**
	 * Converts a CSM Name representing the SVC cluster name into a Cluster ID
	 * @param specificElementName
	 * @return
	 */
	public static String clusterNameToSVCClusterName(String specificElementName){
		return SVCElementCreator.createDeviceElementID(specificElementName);
	}
	
	/**
	 * Converts a Cluster ID into a CSM Cluster Name
	 * @param specificElementName
	 * @return
	 */
	public static String clusterNameToBoxName(String specificElementName){
		// Joins the device type constant, separator, box constant, separator and the given name,
		// in that order.
		return 	new StringBuffer(SVCECConstants.deviceTypeConstant()).
				append(SVCECConstants.stringSeparator()).
				append(SVCECConstants.deviceBoxConstant()).
				append(SVCECConstants.stringSeparator()).
				append(specificElementName).toString();
	}
	
	/**
	 * Converts a CSM Cluster Name into an ESS Name
	 * @param boxName
	 * @return
	 * @throws IllegalArgumentException if an error occurs parsing the box name
	 */
	public static String boxNameToESSName(String boxName) throws IllegalArgumentException{
		// Both markers carry a separator on each side, so the constants match only as whole
		// segments, never inside a longer word.
		String boxConstant = ECConstants.stringSeparator()+ECConstants.deviceBoxConstant()+ECConstants.stringSeparator();
		String clusterConstant = ECConstants.stringSeparator()+SVCECConstants.clusterConstant()+ECConstants.stringSeparator();
		
		if(boxName == null){
			throw new IllegalArgumentException("Box Name is null");
		}
		
		int boxIndex = boxName.indexOf(boxConstant);
		int clusterIndex  = boxName.indexOf(clusterConstant);
		
		// The box marker is checked first, so a name containing both markers is cut after the box
		// marker. For type + sep + box + sep + X, the result is X, including any later separators
		// inside X.
		if(boxIndex >=0){
			return boxName.substring(boxIndex + boxConstant.length());
		} else if( clusterIndex >=0 ){
			return boxName.substring(clusterIndex + clusterConstant.length());
		}
		
		throw new IllegalArgumentException("Box Name is in incorrect format.  boxName: " + boxName);
		
	}
	
	
	/**
	 * Utility method print identification information to string
	 * @param path
	 * @return
	 */
	public static String pathToString(ESSPathIdentification path){
		StringBuffer pathString = new StringBuffer();
		pathString.append(path.getSourceBoxName());
		// Each side is box name, machine type and plant joined by ':', with "-->" between source
		// and target, e.g. "A:t1:p1-->B:t2:p2".
		pathString.append(DELIM).append(path.getSourceMachineType() ).append(DELIM).append(path.getSourcePlantOfManufacture());
		pathString.append(TO).append(path.getTargetBoxName());
		pathString.append(DELIM).append(path.getTargetMachineType()).append(DELIM).append(path.getTargetPlantOfManufacture());
		return pathString.toString();
	}
	
	/**
	 * Utility method to return an LSS as a two-digit hexadecimal string
	 * 
	 * @param lss
	 * @return
	 */
	public static String lssToString(int lss){
		StringBuffer lssString = new StringBuffer();
		
		// Add leading 0 if the lss would only be 1 digit
		if(lss < 0x10){
			lssString.append("0");
		}
		
		lssString.append(Integer.toString(lss, 16));
		return lssString.toString();
	}
}
