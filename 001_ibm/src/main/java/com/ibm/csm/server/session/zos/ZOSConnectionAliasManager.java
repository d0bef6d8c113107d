package com.ibm.csm.server.session.zos;

import com.ibm.csm.common.csv.CSVReader;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.RMLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps z/OS connection endpoints (host name and port) to System and Sysplex
 * names, as read from a CSV alias file.  Each row holds the host and port in
 * the first column, the system name in the second and an optional sysplex name
 * in the third.  The file is re-read at most every {@link #REFRESH_INTERVAL}
 * milliseconds.
 */
public class ZOSConnectionAliasManager {

	private static final String CLASS = "ZOSConnectionAliasManager";
	private static final String SEPARATOR = System.getProperty("file.separator");
	private static final String defaultFileName = "properties" + SEPARATOR + "zosSysplexAlias.csv";
	private static final String fileName = CSMConfiguration.get("com.ibm.csm.server.session.zos.ZOSConnectionAliasManager.fileName", defaultFileName);
	private static final HashMap<InetSocketAddress, ZOSHostIdentifier> identifierMap = new HashMap<InetSocketAddress, ZOSHostIdentifier>();
	// host and port, where the host may be a bracketed IPv6 address containing ':'
	private static final String regex = "^\\[?([^\\[\\]]*)\\]?:([0-9]+)$";
	private static final long REFRESH_INTERVAL = 30000L;// refresh mappings every 30 sec
	private static long lastTimeRead = 0;

	/**
	 * @param address
	 *            the host name and port.
	 * @return the values read from the file
	 */
	public synchronized static ZOSHostIdentifier getZOSHostIdentifierFromSystemNameAndSysplexName(InetSocketAddress address) {
		// Both methods lock the class, so a lookup never sees the map half refilled.
		getReader();
		return identifierMap.get(address);
	}

	private synchronized static void getReader() {
		final String METHOD = "getReader";
		// The file is reread only after more than REFRESH_INTERVAL ms. Because lastTimeRead starts
		// at 0, the first call always reads it.
		if (System.currentTimeMillis() - lastTimeRead > REFRESH_INTERVAL) {
			// The timestamp is set before reading, so a missing or unreadable file is not tried
			// again until the interval passes once more.
			lastTimeRead = System.currentTimeMillis();
			// The map is cleared first, so a missing file leaves it empty and every lookup returns
			// null until the next read.
			identifierMap.clear();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(fileName);
				CSVReader reader = new CSVReader(fis);
				// get rows
				String[] row = null;
				for (row = reader.readRow(); row != null; row = reader.readRow()) {
					// bad row?
					if (row.length < 2) {
						RMLog.log.error(CLASS, METHOD, "invalidRow: " + Arrays.toString(row));
					} else { // host and port in the first column, then system, then optional sysplex
						String hostNameAndPort = row[0];
						String systemName = row[1];
						String sysplexName = "";
						if(row.length > 2 ) {
							sysplexName = row[2];
						}
						Pattern p = Pattern.compile(regex);
						Matcher m = p.matcher(hostNameAndPort);
						// "[fe80::1]:5858" gives host "fe80::1" and port 5858, while "zos1:5858"
						// gives host "zos1".
						if (m.matches()) {
    						String hostName = m.group(1);
    						try {
    							int port = Integer.parseInt(m.group(2));
    							// createUnresolved rejects ports outside 0 to 65535. Digit strings
    							// too long for an int end in the NumberFormatException below.
    							if(port < 0 || port > 0xFFFF) {//valid range
    								RMLog.log.error(CLASS, METHOD, "invalidRow: " + Arrays.toString(row));
    								continue;
    							}
    							/* just using the hostname and port so that 
    							 * do not have to resolve each inet address
    							 */
    							InetSocketAddress key = InetSocketAddress.createUnresolved(hostName, port); 
    							ZOSHostIdentifier value = new ZOSHostIdentifier(sysplexName, systemName);
    							identifierMap.put(key, value);
    						} catch (NumberFormatException nfe) {
    							RMLog.log.exception(CLASS, METHOD, nfe);
    							RMLog.log.error(CLASS, METHOD, "invalidRow: " + Arrays.toString(row));
    						}
								
						} else {
							RMLog.log.error(CLASS, METHOD, "invalidRow: " + Arrays.toString(row));
						}
					}
				}
			} catch (FileNotFoundException fnfe) {
				RMLog.log.info(CLASS, METHOD, "Not using an alias file");
			} catch (IOException ioe) {
				RMLog.log.exception(CLASS, METHOD, ioe);
			} finally {
				if (fis != null)
					try {
						fis.close();
					} catch (IOException e) {
						RMLog.log.exception(CLASS, METHOD, e);
					}
			}
		}
	}
}
