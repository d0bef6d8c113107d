package com.ibm.csm.server.session.driver.paths;

/**
 * This is a placeholder for a port pair,
 * one port on each of two boxes.
 */
public class PortPair{
    /**
     * Stored as parsed ints. toString prints them in lowercase hex without "0x".
     */
    private final int portOne;
    private final int portTwo;
    
    /**
     * 
     * @param ports the two ports in hex, separated by ':'
     */
    public PortPair( String ports ){
    	if( ports == null )
    		throw new IllegalArgumentException("Cannot be null.");
    		
    	// "0x1:0x2" gives two parts. "0x1:" gives one part because trailing empty strings are
    	// dropped, and "0x1:0x2:0x3" gives three; both are rejected.
    	String[] pair = ports.split(":");
    	if( pair.length != 2 )
    		throw new IllegalArgumentException("Need to specify two ports");
    	
    	portOne = decode(pair[0]);
    	portTwo = decode(pair[1]);
    }
    
    private int decode(String value){
    	// Without this check Integer.decode would also accept decimal and octal. "0x1A" gives 26,
    	// and bad hex digits throw NumberFormatException, which is an IllegalArgumentException.
    	if( !value.startsWith("0x") && !value.startsWith("0X"))
    		throw new IllegalArgumentException("ports must be in HEX format, starting with 0x" );
    	return Integer.decode(value);
    }
    
    /**
     * 
     * @param portOne
     * @param portTwo
     */
    public PortPair( int portOne, int portTwo ){
        this.portOne = portOne;
        this.portTwo = portTwo;
    }
    
    /**
     * returns the port for the first box
     * @return
     */
    public int getPortOne(){
        return portOne;
    }
    
    /**
     * returns the port for the second box
     * @return
     */
    public int getPortTwo(){
        return portTwo;
    }
   
    public String toString() {
		return Integer.toHexString(portOne) +":"+ Integer.toHexString(portTwo);
	}
    
    /**
     * Compares the portOne and portTwo to see if this is an equal port pair
     */
    public boolean equals( Object o )
    {
    	// Make sure we are comparing the right types
    	if( !(o instanceof PortPair) )
    		return false;
    	
    	PortPair pp = (PortPair)o;
    	// compare portOne
    	if( pp.portOne != this.portOne )
    		return false;
    	// compare portTwo
    	if( pp.portTwo != this.portTwo )
    		return false;
    	return true;
    }
    
    /**
     * gets a hashcode based on the string form
     */
    public int hashCode()
    {
        // Equal ports print the same string, so this agrees with equals. Example: (16, 32) hashes
        // "10:20".
        return this.toString().hashCode();
    }
}
