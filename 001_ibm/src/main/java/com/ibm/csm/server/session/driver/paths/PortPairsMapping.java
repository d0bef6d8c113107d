package com.ibm.csm.server.session.driver.paths;

import com.ibm.csm.util.SystemConstants;

import java.util.ArrayList;

/**
 * class holds the Port Pairing Mapping for a session pair, box pairs, or box and specific session
 *
 
 */
public class PortPairsMapping {
	public static final String ONEDIR = "onedir";
	private static final String EVEN = "even";
	private static final String ODD = "odd";
    private static final int PORT_PAIRING_START = 1;
    private static final int MAX_NUM_LSS = 0x100; // Limiting to 256 LSSs    
    private static final String KEY_DELIMITER = "-";

	/**
	 * Types of port pairing mappings
	 */
	private enum MappingType {
		BoxToBox,
		LSSToLSS,
		SpecificSession
	}
	
	/**
	 * box and session names that this reader is going to handle
	 */
	private final String boxOne;
	private final String boxTwo;	
	private String session = null;		
	private String boxOneLSS = null;	
	private String boxTwoLSS = null;
	
	private final BoxPortPairs boxPortPairs;

	private MappingType mappingType = MappingType.BoxToBox;
	
	/**
	 * Construct a new port pairing mapping from the fields of a CSV row
	 * @param mappingString the fields of a CSV row for port mapping. 
	 * 		Follows the following syntax:
	 * 		<ul>
	 * 		  <li> BoxA:BoxB, BoxA:LSSA:BoxB:LSSB or BoxA:BoxB:SessionName
	 * 		  <li> {list of port pairs}
	 * 		</ul>
	 * 		Where:
	 * 		<ul>
	 * 		  <li> BoxA - Serial number of source box, with case
	 * 		  <li> BoxB - Serial number of the other box pairing
	 * 		  <li> LSSA - Logical sub-system number for boxA 
	 * 		  <li> LSSB - Logical sub-system number for boxB 
	 * 	      <li> SessionName - name of a session
	 *        <li> PortPair - mapping of a port on one box 
	 *           to a port on the other box
	 *        <li> even/odd - optional markers that start the port 
	 *           pairs for even or odd LSSs
	 *        <li> onedir - optional last entry in mapping. Indicates
	 *           the choices should only work for source port to 
	 *           destination port, and not destination to source.
	 *           If onedir is not defined, both source and destination
	 *           work, but onedir must be declared to force compliance.
	 *            
	 * 		</ul> 
	 */
	public PortPairsMapping(String[] mappingString) {
		if (mappingString == null) {
			throw new IllegalArgumentException("Cannot be null.");
		}
		// At least a header field plus one more. A row like "A:B,onedir" passes this check and
		// yields no port pairs.
		if (mappingString.length < PORT_PAIRING_START+1) {
			throw new IllegalArgumentException("There must be at least one port pair listed.");
		}

		// extract boxes and sessions/LSSs names
		String storageToStorage = mappingString[0];
		// "A:B" is box to box, "A:B:S" names a session, and "A:0x10:B:0x11" is LSS to LSS. split
		// drops trailing empty fields, so "A:B:" counts as two parts.
		String[] boxes = storageToStorage.split(":");

		if(boxes.length < 2 || boxes.length > 4) {
			throw new IllegalArgumentException("Must either define 2 boxes, 2 boxes with LSSs or 2 boxes with a specific session name");
		}
		
		if(boxes.length == 4) {
			// LSS to LSS mapping case
			mappingType = MappingType.LSSToLSS;
			boxOne = boxes[0];
			boxOneLSS = boxes[1];
			boxTwo = boxes[2];
			boxTwoLSS = boxes[3];
			// verify the LSS's that were passed in are valid numbers
			try {
				// decode accepts decimal, hex ("0x10" or "#10") and leading-zero octal ("010" is
				// 8). Values must lie in 0..MAX_NUM_LSS, boundaries included. The key keeps the
				// raw strings, so "0x10" and "16" give different keys.
				int boxOneLSSint = Integer.decode(boxOneLSS);
				int boxTwoLSSint = Integer.decode(boxTwoLSS);
				
				if(boxOneLSSint < 0 || boxOneLSSint > MAX_NUM_LSS ||  
						boxTwoLSSint < 0 || boxTwoLSSint > MAX_NUM_LSS) {
					throw new IllegalArgumentException("An LSS was defined but was not in a valid range");				
				}
			} catch(NumberFormatException e) {
				throw new IllegalArgumentException("LSS " + boxOneLSS + " or " + boxTwoLSS + " was not in a valid number format");
			}
			
		} else if(boxes.length == 3) {
			// specific session mapping case
			mappingType = MappingType.SpecificSession;
			boxOne = boxes[0];
			boxTwo = boxes[1];
			session = boxes[2];
		} else {
			// box mapping case
			mappingType = MappingType.BoxToBox;
			boxOne = boxes[0];
			boxTwo = boxes[1];
		}

		// Verify the next section of the string either holds even/odd or individual pairs of ports
		String mapStr = mappingString[PORT_PAIRING_START].toLowerCase();
	
		// Only the first port field selects the even/odd form, so an even or odd marker must lead
		// the list. It also takes precedence over an LSS header: the key then uses only the two
		// box names, and the LSS values are ignored.
		if(isEvenOrOddSetOfPorts(mapStr)) {
			// even/odd group
			boxPortPairs = new EvenOddLSSPortPairs();		
		} else if (mappingType == MappingType.LSSToLSS){
			// LSS to LSS not even/odd group
			boxPortPairs = new LSStoLSSPortPairs();
		} else {
			// box to box not even/odd group
			boxPortPairs = new BoxtoBoxPortPairs();
		}
		
		boxPortPairs.addMappings(mappingString);
		
		// Only the last field counts as onedir. An onedir field elsewhere is skipped by
		// addMappings but does not set the flag.
		boxPortPairs.setEntrySingleDirection(isEntrySingleDirection(mappingString));
	}

	/**
	 * Return registered box name for one side; U serial # general case
	 * @return String
	 */
	public String getBoxOne() {
		return boxOne;
	}

	/**
	 * Return registered box name for other side; U serial # general case
	 * @return String
	 */
	public String getBoxTwo() {
		return boxTwo;
	}

	/**
	 * Sesion name if exists, otherwise null
	 * @return String
	 */
	public String getSession() {
		return session;
	}
	
	
	/**
	 * Get a list of port pairings available related to the specified side of this mapping
	 * @param frameOfReferenceBox the box to use as the base for returning the portPairsMapping list 
	 * @param frameOfReferenceLSS the LSS to use as the base for returning the portPairsMapping list
	 * @return ArrayList<PortPair>
	 */
	public ArrayList<PortPair> getPortsList(String frameOfReferenceBox, int frameOfReferenceLSS) {
		return boxPortPairs.getPortsList(frameOfReferenceBox, frameOfReferenceLSS);
	}
	
	/**
	 * Return the port pairing key
	 */
	public String getPortPairingKey() {
		return boxPortPairs.getKey();
	}
	
	/**
	 * Get the reverse key for Port Pairing. The reverse Key is the 
	 * key, but with the boxes or lsss reversed
	 */
	public String getPortPairingReverseKey() {
		return boxPortPairs.getReverseKey();
	}
	
	/**
	 * Build the key for a specific session port mapping
	 * @param boxA
	 * @param boxB
	 * @param session
	 * @return String
	 */
	public static String buildSessionKey(String boxA, String boxB, String session) {
		// Parts are joined with "-". For example, buildSessionKey("A","B","S") gives "A-B-S".
		return boxA + KEY_DELIMITER + boxB + KEY_DELIMITER + session;
	} 
	
	/**
	 * Build the key for a box to box port mapping
	 * @param boxA
	 * @param boxB
	 * @return String
	 */
	public static String buildBoxtoBoxKey(String boxA, String boxB) {
		return boxA + KEY_DELIMITER + boxB;
	}

	/**
	 * Build the key for a box and lss to box and lss port mapping
	 * @param boxA
	 * @param boxALSS
	 * @param boxB
	 * @param boxBLSS
	 * @return String
	 */
	public static String buildLSStoLSSKey(String boxA, String boxALSS, String boxB, String boxBLSS) {
		return boxA + KEY_DELIMITER + boxALSS + KEY_DELIMITER + boxB + KEY_DELIMITER + boxBLSS;
	}
	
	/**
	 * Return a string describing this mapping, for debugging purposes
	 */
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append(SystemConstants.LINE_SEPARATOR);
		str.append(" key: ").append(boxPortPairs.getKey()).append(SystemConstants.LINE_SEPARATOR);
		str.append(" mappingType: ").append(mappingType).append(SystemConstants.LINE_SEPARATOR); 		
		str.append(" boxOne: ").append(boxOne).append(SystemConstants.LINE_SEPARATOR); 
		str.append(" boxOneLSS: ").append(boxOneLSS).append(SystemConstants.LINE_SEPARATOR); 
		str.append(" boxTwo: ").append(boxTwo).append(SystemConstants.LINE_SEPARATOR); 
		str.append(" boxTwoLSS: ").append(boxTwoLSS).append(SystemConstants.LINE_SEPARATOR); 
		str.append(" session: ").append(session).append(SystemConstants.LINE_SEPARATOR); 
		str.append(boxPortPairs.toString());		
		return str.toString();
	}
		
	/**
	 * allow for box port pairings to be held based on a variety of rules
	 */
	public abstract class BoxPortPairs {
		private boolean isEntrySingleDirection = false;
		
		public abstract void addMappings(String[] mappings);
		public abstract ArrayList<PortPair> getPortsList(String frameOfReferenceBox, int frameOfReferenceLSS);
		public abstract String getKey();
		public abstract String getReverseKey();
		
		public boolean isEntrySingleDirection() {
			return isEntrySingleDirection;
		}
		public void setEntrySingleDirection(boolean isEntrySingleDirection) {
			this.isEntrySingleDirection = isEntrySingleDirection;
		}
	}
	
	//class holds the Port Pairing Mapping for session pair, box pairs, or box and specific session
	private class BoxtoBoxPortPairs extends BoxPortPairs {
		public final ArrayList<PortPair> boxOnePorts = new ArrayList<PortPair>();
		public final ArrayList<PortPair> boxTwoPorts = new ArrayList<PortPair>(); 
		
		public BoxtoBoxPortPairs() {
			// nothing to do here
		}

		public void addMappings(String[] mappings) {
		    PortPair pp = null;
			// Starts at 1 because field 0 is the box header.
			for (int i=1; i < mappings.length; i++) {
			    if(!ONEDIR.equals(mappings[i].trim().toLowerCase())) {
			    	pp = new PortPair(mappings[i]);
			        boxOnePorts.add(pp);
			
			        // Setup reverse mappings
			        boxTwoPorts.add(new PortPair(pp.getPortTwo(), pp.getPortOne()));
			    }
			}
		}
		/**
		 * Get a list of port pairings available related to the specified side of this mapping
		 * @param frameOfReferenceBox the box to use as the base for returning the portPairsMapping list
		 * @param frameOfReferenceLSS the LSS to use as the base for returning the portPairsMapping list. 
		 * ignored b/c this mapping type is not LSS specific
		 * @return ArrayList<PortPair>
		 */
		public ArrayList<PortPair> getPortsList(String frameOfReferenceBox, int frameOfReferenceLSS) {
	        // Case-sensitive. Any box other than boxOne, including one not in this mapping, gets
	        // the reverse list. The returned list is the internal one, not a copy.
	        if (boxOne.equals(frameOfReferenceBox)) {
	            return boxOnePorts;
	        } else {
	            return boxTwoPorts;
	        }					
		}
		public String getKey() {				
			// This class also serves the session form, so the key includes the session only when
			// the header had three parts. For example, "A-B-S" or "A-B".
			if(mappingType == MappingType.SpecificSession) {
				return buildSessionKey(boxOne, boxTwo, session);
			} else {
				return buildBoxtoBoxKey(boxOne, boxTwo);
			}
		}		
		public String getReverseKey() {
			if(mappingType == MappingType.SpecificSession) {
				return buildSessionKey(boxTwo, boxOne, session);
			} else {
				return buildBoxtoBoxKey(boxTwo, boxOne);
			}
		}
		public String toString() {
			StringBuilder str = new StringBuilder();
			str.append("portPairs: ");
			for (PortPair pair : boxOnePorts) {
				str.append(pair.toString()).append(" ");
			}
			str.append(SystemConstants.LINE_SEPARATOR);
				
			str.append("reversePortPairs: ");
			for (PortPair pair : boxTwoPorts) {
				str.append(pair.toString()).append(" ");
			}
			str.append(SystemConstants.LINE_SEPARATOR);
			return str.toString();
		}
	}
	
	// class holds the Port Pairing Mapping for specific Logical SubSystem pairs
	private class LSStoLSSPortPairs extends BoxtoBoxPortPairs {
		public LSStoLSSPortPairs() {
			// do nothing
		}

		public String getKey() {
			return buildLSStoLSSKey(boxOne, boxOneLSS, boxTwo, boxTwoLSS);
		}
		
		public String getReverseKey() {
			return buildLSStoLSSKey(boxTwo, boxTwoLSS, boxOne, boxOneLSS);
		}
	}
	
	// class holds the Port Pairing Mapping for even and odd LSSs on box pairs
	private class EvenOddLSSPortPairs extends BoxtoBoxPortPairs {
		private final ArrayList<PortPair> boxOneEvenPorts = new ArrayList<PortPair>();
		private final ArrayList<PortPair> boxOneOddPorts = new ArrayList<PortPair>();		
		private final ArrayList<PortPair> boxTwoEvenPorts = new ArrayList<PortPair>();
		private final ArrayList<PortPair> boxTwoOddPorts = new ArrayList<PortPair>(); 
		
		public EvenOddLSSPortPairs() {
			// do nothing
		}

		public void addMappings(String[] mappings) {
		    PortPair pp = null;
			// The first port field is always even or odd when this class is chosen, so this
			// initial value is reset before any pair is added.
			boolean loopingOnEven = true;
			for (int i=1; i < mappings.length; i++) {
				if(EVEN.equals(mappings[i].trim().toLowerCase())) {
					loopingOnEven = true;
				} else if(ODD.equals(mappings[i].toLowerCase())) {
					loopingOnEven = false;
				} else if (!ONEDIR.equals(mappings[i].toLowerCase())) {
					if(loopingOnEven) {
						pp = new PortPair(mappings[i]);
						boxOneEvenPorts.add(pp);
		
				        // Setup reverse mappings
				        boxTwoEvenPorts.add(new PortPair(pp.getPortTwo(), pp.getPortOne()));
					} else {
						pp = new PortPair(mappings[i]);
						boxOneOddPorts.add(pp);
		
				        // Setup reverse mappings
				        boxTwoOddPorts.add(new PortPair(pp.getPortTwo(), pp.getPortOne()));
					}
				} // don't care about onedirection here, but still watch for it
			}
		}
		/**
		 * Get a list of port pairings available related to the specified side of this mapping
		 * @param frameOfReferenceBox the box to use as the base for returning the portPairsMapping list
		 * @param frameOfReferenceLSS the LSS to use as the base for returning the portPairsMapping list
		 * @return ArrayList<PortPair>
		 */
		public ArrayList<PortPair> getPortsList(String frameOfReferenceBox, int frameOfReferenceLSS) {
	        if (boxOne.equals(frameOfReferenceBox)) {
	            // A negative odd LSS gives -1 here and is treated as odd.
	            if(frameOfReferenceLSS % 2 == 0) {
	            	return boxOneEvenPorts;
	            } else {
	            	return boxOneOddPorts;
	            }
	        } else {
	            if(frameOfReferenceLSS % 2 == 0) {
	            	return boxTwoEvenPorts;
	            } else {
	            	return boxTwoOddPorts;
	            }
	        }					
		}
		public String getKey() {
			return buildBoxtoBoxKey(boxOne, boxTwo);
		}
		
		public String getReverseKey() {
			return buildBoxtoBoxKey(boxTwo, boxOne);
		}
		
		public String toString() {
			StringBuilder str = new StringBuilder();
			str.append("even LSS portPairs: ");
			for (PortPair pair : boxOneEvenPorts) {
				str.append(pair.toString()).append(" ");
			}
			str.append(SystemConstants.LINE_SEPARATOR);
				
			str.append("even LSS reversePortPairs: ");
			for (PortPair pair : boxTwoEvenPorts) {
				str.append(pair.toString()).append(" ");
			}
			str.append(SystemConstants.LINE_SEPARATOR);

			
			str.append("odd LSS portPairs: ");
			for (PortPair pair : boxOneOddPorts) {
				str.append(pair.toString()).append(" ");
			}
			str.append(SystemConstants.LINE_SEPARATOR);
				
			str.append("odd LSS reversePortPairs: ");
			for (PortPair pair : boxTwoOddPorts) {
				str.append(pair.toString()).append(" ");
			}
			str.append(SystemConstants.LINE_SEPARATOR);
			return str.toString();
		}
	}
	
	/**
	 * Determine if the passed in string is  "even" or "odd"
	 * @param mapping string to check
	 * @return true if either "even" or "odd", else false
	 */
	private boolean isEvenOrOddSetOfPorts(String mapping) {
		return EVEN.equals(mapping.toLowerCase()) || ODD.equals(mapping.toLowerCase());
	}
	
	/**
	 * Determine if the last field of the entry is  "onedir"
	 * @param entry fields to check
	 * @return true if the last field is "onedir", else false
	 */
	private boolean isEntrySingleDirection(String[] entry) {
		if(entry != null) {
			// Case-insensitive, but the field is not trimmed.
			return ONEDIR.equals(entry[entry.length-1].toLowerCase());
		}
		return false;
	}
	
	/**
	 * @return the boxPortPairs
	 */
	public BoxPortPairs getBoxPortPairs() {
		return boxPortPairs;
	}
}
