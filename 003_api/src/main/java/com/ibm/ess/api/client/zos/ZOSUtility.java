package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.tools.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Static helpers for the z/OS client: string trimming, hex tracing, host name lookup and
 * connection checks. Every member is static, and the host name cache is shared by all callers.
 */
public class ZOSUtility implements ZOSSDMConstants {
   
    /** Constant representing the string value for z/OS operating systems **/
    public static final String Z_OS_VERSION_NAME = "z/OS";
    
    /** Class name for trace **/
    public static final String CLASS_NAME = "ZOSUtility";
    
    /** Constant used for converting a string to ebcdic (cp1047) **/
    public static final String EBCDIC_ENCODING = "Cp1047";
    
    /** Recorded z/OS Hostname **/
    private static String ZOS_HOSTNAME = null;

    /**
     * Checks if the operating system is "z/OS"
     * 
     * @return true if running on z/OS, else false
     */
    public static final boolean isOperatingSystemzOS() {
        // The match is exact and case-sensitive. If os.name is unset, equals(null) is false, so
        // the result is false.
        return Z_OS_VERSION_NAME.equals(System.getProperty("os.name"));
    }
    
    /**
     * Removes any leading zeroes from the incoming string. E.g. 0000000A will be converted to
     * simply A.
     * 
     * @param originalString
     *            String to be converted.
     * @return String with leading zeroes removed.
     */
    public static String removeLeadingZeroes(String originalString) {
        if (originalString == null) {
            return originalString;
        }

        // Only the leading run of '0' characters is dropped. Zeros after the first other character
        // are kept, so "00A0" gives "A0". An empty or all-zero string gives "".
        String returnString = "";
        boolean foundNonZero = false;
        for (int i = 0; i < originalString.length(); i++) {
            char c = originalString.charAt(i);
            if (c != '0') {
                foundNonZero = true;
            }
            if (foundNonZero) {
                returnString += c;
            }
        }

        return returnString;
    }

    /**
     * Shortens the originalString down to a specific length. E.g AB1234567F would be converted to
     * 1234567F if length was 8.
     * 
     * @param originalString
     *            String to be shortened
     * @param length
     *            Length to shorten to
     * @return String of desired length created from originalString
     */
    public static String shortenToLength(String originalString, int length) {
        if (originalString == null) {
            return originalString;
        }

        // A string shorter than length is returned as is. Otherwise the rightmost length
        // characters are kept, so ("AB1234567F", 8) gives "1234567F". A negative length makes
        // substring throw.
        if (originalString.length() < length) {
            return originalString;
        }

        String returnString = originalString.substring(originalString.length() - length);

        return returnString;
    }
    
    /**
     * Returns a long printable representation of a set of bytes. This is used for tracing purposes
     * for developer debug. Byte order is big endian.
     * 
     * @param prtlen
     *            number of bytes to print
     * @param prtbuf
     *            buffer who's contents are requested.
     * @return the buffer's contents as a printable string.
     */
    public static String buildHexTraceStringNoTrailingZeroes(int prtlen, byte[] prtbuf) {
        StringBuffer info = new StringBuffer("0x");
        StringBuffer number = new StringBuffer("");

        String hexDigits = "0123456789ABCDEF";
        boolean nonZero = false;

        // limit the length to the buffer size
        if (prtlen > prtbuf.length) {
            prtlen = prtbuf.length;
        }

        // walk from the last byte, skipping trailing zero bytes
        for (int j = prtlen - 1; j >= 0; j--) {

            // Only the zero bytes at the high-index end are skipped. Once a non-zero byte is seen,
            // every lower byte is printed, zeros included. An all-zero buffer gives "0x".
            if (prtbuf[j] != 0) {
                nonZero = true;
            }

            if (nonZero) {
                // Masking before the shift keeps the high nibble in 0..15 even for negative bytes.
                byte tensdigit = (byte) ((prtbuf[j] & 0xF0) >> 4);
                byte onesdigit = (byte) (prtbuf[j] % 16);

                // For a negative byte, % gives a negative remainder, so 16 is added. For 0xFE
                // (-2), -2 % 16 is -2, and adding 16 gives 14, so the byte prints as "FE".
                if (onesdigit < 0) {
                    onesdigit = (byte) (onesdigit + 16);
                }

                // Get ascii
                number = new StringBuffer().append(hexDigits.charAt(tensdigit))
                        .append(hexDigits.charAt(onesdigit)).append(number);
                // put in spaces between sets of 8
                if (j % 4 == 0 && j > 0) {
                    // Digits are prepended while walking downward, so the text reads from byte 0
                    // upward. A space goes before bytes 4, 8 and so on. Bytes 01 02 03 04 05 print
                    // as "0x01020304 05".
                    number = new StringBuffer(" ").append(number);
                }
            }
        }

        info = info.append(number);
        return info.toString();
    }

    /**
     * Retrieves the local hostname
     * 
     * @return String representing the hostname of the z/OS system
     */
    @SuppressWarnings("rawtypes")
    public static String getLocalHostname() {
        String METHOD_NAME = "getLocalHostname";
        // The first result is cached for the life of the class, even the "localhost" fallback.
        // Later interface changes are not seen.
        if (ZOS_HOSTNAME != null) {
            return ZOS_HOSTNAME;
        }
        String hostname = "localhost";
        try {
            Enumeration nics = NetworkInterface.getNetworkInterfaces();
            while (nics.hasMoreElements()) {
                NetworkInterface nic = (NetworkInterface) nics.nextElement();
                Enumeration addresses = nic.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = (InetAddress) addresses.nextElement();
                    // Wildcard, link-local and loopback addresses are skipped. If several
                    // addresses qualify, the last one found on the last interface wins.
                    // getCanonicalHostName may do a reverse lookup and falls back to the address
                    // text.
                    if (!address.isAnyLocalAddress() && !address.isLinkLocalAddress()
                            && !address.isLoopbackAddress()) {
                        hostname = address.getCanonicalHostName();
                    }
                }
            }
        } catch (SocketException e) {
            // On failure, any name found before the exception is kept, otherwise "localhost", and
            // that value is cached like any other.
            Logger.exception(CLASS_NAME, METHOD_NAME, e);
        }
        
        ZOS_HOSTNAME = hostname;
        
        return hostname;
    }
    
    /**
     * Issues a diagnostic request (command 98) through the wrapper and logs
     * the return value and the returned buffer.
     */
    public static void issueDiagnosticRequest (IZOSCCWPipeWrapper wrapper) {
        String METHOD_NAME = "issueDiagnosticRequest";
        // The whole 4096-byte buffer and its length are passed to command 98. Trailing zero bytes
        // of the reply are trimmed from the trace.
        byte array[] = new byte[4096];
        int retVal = wrapper.sendzOSCommand(98, 
        		array.length, 
        		array);
        
        Logger.info(CLASS_NAME, METHOD_NAME, "return value = "+retVal
        		+", array:"+buildHexTraceStringNoTrailingZeroes(array.length, array));
       
    }
    
    /**
     * Checks if there is a connection to z/OS synchronously.
     * 
     * @param id
     *            ZOSID to retreive the connection under.
     * @return true if connected, false if not.
     */
    public static boolean isConnectedTozOS(ZOSID id) {
        // An id with no registered monitor counts as not connected.
        IZOSConnectionMonitor cm = ZOSConnectionManager.findConnectionByID(id);
        if (null == cm) {
            return false;
        }
        return cm.isConnected();
    }

    /**
     * Checks if there is a connection to z/OS synchronously.
     * 
     * @param cm
     *            Connection Monitor to retreive connection from.
     * @return true if connected, false if not.
     */
    public static boolean isConnectedTozOS(IZOSConnectionMonitor cm) {
        if (null == cm) {
            return false;
        }
        return cm.isConnected();
    }

    /**
     * Checks if there is a connection to z/OS synchronously that belongs to any ZOSID.
     * 
     * @return true if any connected, false if not.
     */
    public static boolean isAnyConnectedTozOS() {
        // Returns on the first connected monitor. With no monitors the result is false.
        for (IZOSConnectionMonitor cm : ZOSConnectionManager.getAll()) {
            if (cm.isConnected()) {
                return true;
            }
        }
        return false;
    }
}
