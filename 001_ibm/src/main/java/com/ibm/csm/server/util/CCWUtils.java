/*
 * Splits box names of the form type.rest at their first '.', and builds new box names.
 * shouldThrottle compares the type prefixes of a source and a target name. buildCCWBoxName first
 * normalises its type, plant and sequence through the private validate helpers, the last of which
 * reuses parseEssName.
 */
package com.ibm.csm.server.util;

public class CCWUtils {
	
	/**
	 * Determines whether copying should be throttled: true when the source box type is known and
	 * not 2105 while the target box type is 2105.
	 * 
	 * @param sourceBoxName
	 * @param targetBoxName
	 * @return true if throttling is required
	 */
	public static boolean shouldThrottle(String sourceBoxName, String targetBoxName) {
		String sourceType = parseTypeFromEssName(sourceBoxName);
		String targetType = parseTypeFromEssName(targetBoxName);
		boolean throttle = false;
		// Both names need a non-empty prefix before a '.'. A name without a dot gives a null type,
		// so it never throttles; "1234.X" to "2105.Y" does.
		if (sourceType != null && targetType != null && !sourceType.equals("2105") && targetType.equals("2105")) {
			throttle = true;
		}
		return throttle;
	}
	
	/**
	 * Returns the part of the name after the first '.', or the whole name if there is none.
	 * 
	 * @param essName
	 * @return
	 */
	public static String parseEssName(String essName) {
		int indexOf = essName.indexOf('.');
		if (indexOf > -1) {
			essName = essName.substring(indexOf + 1);
		}
		return essName;
	}
	
	/**
	 * Returns the part of the name before the first '.', or null if there is none.
	 * 
	 * @param essName
	 * @return
	 */
	public static String parseTypeFromEssName(String essName){
		int indexOf = essName.indexOf('.');
		String type = null;
		// The test is greater than zero, not greater than -1, so a name starting with '.' yields
		// null, like a name with no dot.
		if (indexOf > 0) {
			type = essName.substring(0, indexOf);
		}
		return type;
	
	}
	
	public static String buildCCWBoxName(int essType, String essPlantOfManufacture, String essSequence) {
		StringBuffer boxName = new StringBuffer();
		
		// Example: (7, "AB", "ABC.12345") gives "0" + "7" + "0" + "AB" + "12345" = "070AB12345". A
		// negative type becomes 0, and a plant code that is null or not two characters long
		// becomes "00".
		essType = validateEssType(essType);
		essPlantOfManufacture = validatePlantOfManufacture(essPlantOfManufacture);
		
		boxName.append('0');
		boxName.append(essType);
		boxName.append('0');
		boxName.append(essPlantOfManufacture);
		essSequence = validateEssSequence(essSequence);
		boxName.append(essSequence);
		
		return boxName.toString();
		
	}
	
	private static int validateEssType(int essType) {
		if (essType<0) {
			essType = 0;
		}
		return essType;
	}

	private static String validatePlantOfManufacture(String essPlantOfManufacture) {
		if (null == essPlantOfManufacture || essPlantOfManufacture.length() != 2) {
			essPlantOfManufacture = "00";
		}
		return essPlantOfManufacture;
	}
	
	private static String validateEssSequence(String essSequence) {
		// A sequence is cut to the part after its first dot only if it is longer than five
		// characters. A shorter one is kept whole, dot or not. The sequence must be non-null,
		// since length() is called on it.
		if (essSequence.length() > 5 && essSequence.indexOf('.') >= 0) {
			essSequence = parseEssName(essSequence);
		}
		return essSequence;
	}

}
