package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.PasswordAuthentication;
import com.ibm.csm.common.connections.XIVConnection;
import com.ibm.csm.server.connections.ConnectionPersistentStore;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.Log;
import com.ibm.replication.hw.xiv.PasswordCredentials;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;

/***
 * This is the only class that should handle XIV pesistent db transactions.
 */
public class XIVPersistentWrapper {

	/**
	 * Adds an XIV connection entry to the server database
	 * @param addr the socket address of the XIV system
	 * @param creds the password credentials to use to access the XIV system
	 * @param systemID the system ID of the XIV system
	 * @param nodeNum the node number of the XIV system
	 * @throws CSMDBException
	 */
	public void addConnectionRecordToDB(InetSocketAddress addr, PasswordCredentials creds, String systemID, int nodeNum) throws CSMDBException {
	    XIVConnection conn = new XIVConnection();
	    conn.setSocketAddress(addr);
	    // PasswordAuthentication takes the password as a char array, so the credential string is
	    // converted here.
	    conn.setAuthentication(new PasswordAuthentication(creds.getUserName(), creds.getPassword().toCharArray()));
	    conn.setSystemID(systemID);
	    conn.setNode(nodeNum);
	    ConnectionPersistentStore.build(conn);
	}
	
	/**
	 * Updates the existing XIV connection records with the new user name and password
	 * @param systemID the system ID of the XIV system that needs its username/passwords changed.
	 * @param newCredentials the new user name and password of the XIV system
	 * @return the number of entries in the database that were changed.
	 * @throws CSMDBException
	 */
	public int updateUsernameAndPassword(String systemID, PasswordCredentials newCredentials) throws CSMDBException {
	    return ConnectionPersistentStore.updateUserAndPassword(systemID, newCredentials.getUserName(), newCredentials.getPassword());
	}
	
	/**
	 * Removes all saved XIV connection records relating to the XIV system with the matching system ID
	 * @param serialID the system ID of the xiv system that needs to be removed in the db.
	 */
	public void removeFromDB(String serialID) {
	    final String METHOD = "removeFromDB";
	    // Starts as an empty list so that if the lookup fails, the error is logged and nothing is
	    // removed, instead of failing on null.
	    Collection<ConnectionDescriptor> connections = new ArrayList<ConnectionDescriptor>();
        try {
            connections = ConnectionPersistentStore.getBySystemID(serialID);
        } catch (CSMDBException e1) {
            Log.exception(this, METHOD, e1);
        }
        Log.trace(this, METHOD ,"XIV " + serialID + " has " + connections.size() + " connections.");
        // A failure to remove one record is logged and the loop goes on, so the remaining records
        // are still removed. This method never throws CSMDBException.
        for (ConnectionDescriptor cd : connections) {
            try {
            	Log.trace(this, METHOD,"removing connection id: " + cd.getID());
                ConnectionPersistentStore.remove(cd.getID());
            } catch (CSMDBException e) {
                Log.exception(this, METHOD, e);
            }			            
		}
	}
	
	/**
	 * Gets all of the stored XIV connections.
	 * @return A collection of connection descripters, each referencing XIV connections.
	 * @throws CSMDBException
	 */
	public Collection<ConnectionDescriptor> getXIVConnections() throws CSMDBException {
		// Selects records by the XIVConnection class name, so only XIV connections are returned.
		return ConnectionPersistentStore.getType(XIVConnection.class.getName());
	}
}
