package com.ibm.csm.server.db;

import com.ibm.csm.server.log.RMLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class DBUtility {
    public static final String[] schemaNames = { "EC", "ESSHWL", "REPMGR", "SVCHWL"};
    /**
     * Convert an Object to a byte array
     * @param obj The object to convert
     * @return The byte array of the object
     */
    public static byte[] objectToByteArray(Object obj) {
        byte[] sObj = null;
        ObjectOutputStream oos = null;
        try {
            ByteArrayOutputStream baos = new  ByteArrayOutputStream();
            oos = new ObjectOutputStream (baos);
            oos.writeObject(obj);
            // The bytes are taken before close, and close runs in finally even when writeObject
            // fails.
            sObj = baos.toByteArray();
        }
        catch (IOException ioe) {
            RMLog.log.exception("DBUtility", "objectToByteArray", ioe);
        }
        finally {
            if (oos != null) {
                try {
                    oos.close();
                }
                catch (IOException ioe) {
                    RMLog.log.exception("DBUtility", "objectToByteArray", ioe);
                }
            }
        }
        // Null is returned only when serialization fails, e.g. for an object that is not
        // Serializable. A null obj still produces bytes.
        return sObj;
    }
    
    /**
     * Convert data from a Blob field to its original object form 
     * @param blob The blob field value from the database
     * @return The object that was saved to the database
     */
    public static Object blobToObject(Blob blob) {
        Object obj = null;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(blob.getBinaryStream());
            obj = ois.readObject();
        }
        catch (ClassNotFoundException cnfe) {
            RMLog.log.exception("DBUtility", "blobToObject", cnfe);
        }
        catch (IOException ioe) {
            RMLog.log.exception("DBUtility", "blobToObject", ioe);
        }
        catch (SQLException sqle) {
            RMLog.log.exception("DBUtility", "blobToObject", sqle);
        }
        finally {
            if (ois != null) {
                try {
                    ois.close();
                }
                catch (IOException ioe) {
                    RMLog.log.exception("DBUtility", "blobToObject", ioe);
                }
            }
        }
        // Null means either a read failure or a stored null object; callers cannot tell these
        // apart.
        return obj;
    }
    
    public static Object bytesToObject(byte[] theBytes) {
        Object obj = null;
        ObjectInputStream ois = null;
        
        try {
            // A null array throws NullPointerException from ByteArrayInputStream, which is not
            // caught here.
            ois = new ObjectInputStream(new ByteArrayInputStream(theBytes));
            obj = ois.readObject();
        } catch (ClassNotFoundException cnfe) {
        	RMLog.log.exception("DBUtility", "bytesToObject(byte[])", cnfe);
        } catch (IOException ioe) {
        	RMLog.log.exception("DBUtility", "bytesToObject(byte[])", ioe);
        } finally {
        	if (ois != null) {
        		try {
        			ois.close();
        		} catch (IOException ioe) {
        			RMLog.log.exception("DBUtility", "bytesToObject(byte[])", ioe);
        		}
        	}
        }
        
        return obj;
    }
    
    /**
     * Close the result set. 
     * @param rs The result set to close. If null is passed in, then this method is a no-op.
     * @param methodName The name of the calling method for tracing.
     */
    public static void closeResultSet(ResultSet rs, String methodName) {
        // If this is null, then don't bother trying to close it.
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                // methodName goes in the slot the other calls use for the class name.
                RMLog.log.exception(methodName, "Error closing result set. ", e);
            }
        }
    }
}
