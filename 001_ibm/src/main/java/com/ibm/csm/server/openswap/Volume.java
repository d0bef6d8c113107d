/*
 * Parses a disk volume reference, in dotted or replication form, into machine type, serial and
 * volume id, and keeps a canonical dotted id. That id backs charAt, length, subSequence, equals
 * and hashCode, so both input forms of the same disk give equal Volumes. toReplicationID rebuilds
 * the colon form by mapping the machine type back to a model name through three fixed Type
 * entries.
 */
package com.ibm.csm.server.openswap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A volume is a reference to a disk on an ESS, DS6000 or DS8000 box.
 * 
 * Accepted forms:
 * DS8000:2107.40961:VOL:0F84
 * 2107.40961.0200
 * 
 * Internally the id is always: MachineType.Serial.VolumeID
 * 
 */
public class Volume implements CharSequence {
	/**
	 * Four digits, five alphanumerics, four hex digits; the case-insensitive flag lets the hex
	 * part be lowercase too.
	 */
	private static final Pattern OPENSWAP_VOL_PATTERN = 
		Pattern.compile("([0-9]{4})\\.([0-9A-Za-z]{5})\\.([0-9A-F]{4})", 
			Pattern.CASE_INSENSITIVE);
	
	/**
	 * The model prefix is not captured, so groups 1 to 3 sit in the same positions as in the
	 * dotted pattern and parseVol reads both alike.
	 */
	private static final Pattern REPLICATION_VOL_PATTERN = 
		// Matches: DS8000:2107.40961:VOL:0F81	
		Pattern.compile("(?:DS8000|DS6000|ESS):([0-9]{4}).([0-9A-Za-z]{5}):VOL:([0-9A-Fa-f]{4})", 
			Pattern.CASE_INSENSITIVE);

	private static final Type ESS800 = new Type("ESS", "2105");
	private static final Type DS8000 = new Type("DS8000", "2107");
	private static final Type DS6000 = new Type("DS6000", "1750");
	
	private static class Type {
		final String modelName;
		final String machineType;
		
		public Type(String modelName, String machineType) {
			this.modelName = modelName;
			this.machineType = machineType;
		}
	}
	
	private String id;
	
	private static final char SEPARATOR_CHAR = '.';
	
	private String volumeID;

	private String machineType;
	
	private String subsystemSerialNumber;
	
	public Volume(String id) {
		parseVol(id);
	}
	
	@Override
	public char charAt(int index) {
		return id.charAt(index);
	}

	@Override
	public int length() {
		return id.length();
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return id.subSequence(start, end);
	}
	
	private void parseVol(String input) {
		// matches() needs the whole string to fit, so surrounding whitespace makes both patterns
		// fail and throws. Example: "DS8000:2107.40961:VOL:0F84" fails the first pattern, matches
		// the second, and yields id "2107.40961.0F84".
		Matcher matcher = OPENSWAP_VOL_PATTERN.matcher(input);
		if (!matcher.matches()) {
			matcher = REPLICATION_VOL_PATTERN.matcher(input);
			if (!matcher.matches()) {
				throw new IllegalArgumentException("Volume is not in a valid parseable form: '" + input + "'");
			}
		}
		
		machineType = matcher.group(1);
		subsystemSerialNumber = matcher.group(2);
		volumeID = matcher.group(3);

		// Letter case is kept as given, so "0f84" and "0F84" build different ids and the Volumes
		// are not equal.
		this.id = new StringBuffer(machineType).append(SEPARATOR_CHAR).append(subsystemSerialNumber).append(SEPARATOR_CHAR).append(volumeID).toString();
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(machineType).append(SEPARATOR_CHAR).append(subsystemSerialNumber).append(SEPARATOR_CHAR).append(volumeID);
		return sb.toString();
	}
	
	/**
	 * Converts it to a replication ID which looks like: 
	 * DS8000:2107.40961:VOL:0F84
	 * 
	 * @return replication ID
	 */
	public String toReplicationID() {
		// Example: "2107.40961.0200" becomes "DS8000:2107.40961:VOL:0200"; a machine type other
		// than 2107, 1750 or 2105, which the dotted pattern accepts, throws here.
		if (DS8000.machineType.equals(machineType)) {
			return buildReplicationID(DS8000.modelName);
		} else if (DS6000.machineType.equals(machineType)) {
			return buildReplicationID(DS6000.modelName);
		} else if (ESS800.machineType.equals(machineType)) {
			return buildReplicationID(ESS800.modelName);
		}
		throw new RuntimeException("We don't know what this model number means = " + machineType);
	}
	
	private String buildReplicationID(String modelName) {
		return modelName + ":" + machineType + '.' + subsystemSerialNumber + ":VOL:" + volumeID;
	}
	
	public String getVolumeID() {
		return volumeID;
	}

	public String getMachineType() {
		return machineType;
	}
	
	public String getSerial() {
		return subsystemSerialNumber;
	}

	/**
	 * Machine type and serial only, e.g. "2107.40961", shared by every volume on the same box.
	 */
	public String getBoxName() {
		return machineType + SEPARATOR_CHAR + subsystemSerialNumber;
	}
	
	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (!(other instanceof Volume)) {
			return false;
		}
		return id.equals(((Volume) other).id);
	}
}
