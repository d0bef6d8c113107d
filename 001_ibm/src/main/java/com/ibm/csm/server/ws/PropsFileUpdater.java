/*
 * Rewrites the SOAP client properties file under the profile home in two steps: createPending
 * copies it line by line into a pending file with a new login user ID and encoded password, and
 * usePending then moves the current file to the backup name and the pending file into its place.
 * usePending swaps files only when the pending file exists, so it has to follow a successful
 * createPending.
 */
package com.ibm.csm.server.ws;

import com.ibm.csm.server.log.RMLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

public class PropsFileUpdater {
	public static final String SOAP_CLIENT_PROPS = "properties/soap.client.props";
	public static final String SOAP_CLIENT_PROPS_BACKUP = "properties/soap.client.props.bak";
	public static final String SOAP_CLIENT_PROPS_PENDING = "properties/soap.client.props.pending";
	public static final String SOAP_USERID_KEY = "com.ibm.SOAP.loginUserid";
	public static final String SOAP_PASSWORD_KEY = "com.ibm.SOAP.loginPassword";
	
	protected String getProfileHome() {
		return System.getProperty("user.install.root");
	}
	
	/**
	 * Converts separators to the platform's, so "properties/soap.client.props" becomes
	 * "properties\soap.client.props" on Windows; a null profile home leaves the path relative to
	 * the working directory.
	 */
	protected File resolveFile(String relativePath) {
		String profileHome = getProfileHome();
		
		String childPath = null;
		if ( File.separatorChar == '\\' ) childPath = relativePath.replaceAll("/", "\\\\");
		else childPath = relativePath.replaceAll("\\\\", "/");
		
		return new File(profileHome, childPath);
	}
	
	/**
	 * Deletes the target first because File.renameTo may fail when the target exists; neither
	 * result is checked.
	 */
	protected void renameFile(File source, File target) {
		if ( target.exists() ) target.delete();
		source.renameTo(target);
	}
	
	public boolean createPending(String username, String password) {
		Properties securityProperties = new Properties();
		// We know from where we are that we will be using user ID and password
		securityProperties.put(SOAP_USERID_KEY, username);
		securityProperties.put(SOAP_PASSWORD_KEY, WSPasswordUtils.encode(password));
		
		File soapClientFile = resolveFile(SOAP_CLIENT_PROPS);
		File pendingFile = resolveFile(SOAP_CLIENT_PROPS_PENDING);

		// Now open up a reader and a writer
		BufferedReader fileIn = null;
		PrintStream fileOut = null;
		boolean success = true;
		try {
			fileIn = new BufferedReader(new FileReader(soapClientFile));
			fileOut = new PrintStream(new FileOutputStream(pendingFile));
			String line = null;
			while ( (line = fileIn.readLine()) != null ) {
				if ( line.startsWith("#") ) {
					fileOut.println(line);
					continue;
				}
				
				if ( line.trim().equals("") ) {
					fileOut.println(line);
					continue;
				}
				
				// The key is the text before the first "=", untrimmed, so
				// "com.ibm.SOAP.loginUserid = old" does not match and is copied unchanged; keys
				// absent from the file are not added.
				String[] keyValue = line.split("=");
				String propertyName = keyValue[0];
				if ( securityProperties.get(propertyName) == null ) {
					fileOut.println(line);
					continue;
				}
				
				// We set the line
				String lineOut = propertyName + "=" + securityProperties.get(propertyName);
				fileOut.println(lineOut);
			}
			
			fileOut.flush();
		} catch (IOException ioe) {
			RMLog.log.exception(this, "createPending", ioe);
			success = false;
			return success;
		} finally {
			if ( fileIn != null ) {
				try { fileIn.close(); } catch (IOException ioe) {
					RMLog.log.exception(this, "createPending", ioe);
				}
			}
			if ( fileOut != null ) fileOut.close();
		}
		
		return success;
	}
	
	public void usePending() {
		File soapClientFile = resolveFile(SOAP_CLIENT_PROPS);
		File pendingFile = resolveFile(SOAP_CLIENT_PROPS_PENDING);
		File backupFile = resolveFile(SOAP_CLIENT_PROPS_BACKUP);
		
		// The old backup is deleted first so the current file can be renamed onto its name.
		backupFile.delete();
		
		if ( pendingFile.exists() ) {
			soapClientFile.renameTo(backupFile);
			pendingFile.renameTo(soapClientFile);
		}		
	}
}
