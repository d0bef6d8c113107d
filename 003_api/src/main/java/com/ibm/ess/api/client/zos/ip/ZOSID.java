package com.ibm.ess.api.client.zos.ip;

/**
 * A connection is either native, with an empty unique name, or identified by a unique name.
 */
public class ZOSID
{
    public static String ZOS_IP_HEADER = "ZOS:UNIQUENAME";
    private final String uniqueName;
    private final boolean isNative;     // if the connection is native then the unique name is empty
  
    public ZOSID(String uniqueName)
    {
        this.uniqueName = uniqueName;
        this.isNative = false;
    }
    
    public ZOSID()
    {
        this.uniqueName = "";
        this.isNative = true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ZOSID))
        {
            return false;
        }
        ZOSID id = (ZOSID) obj;
        // Both fields must match. new ZOSID("") is not equal to new ZOSID(), although both names
        // are empty.
        return isNative == id.isNative && uniqueName.equals(id.uniqueName);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        return (isNative ? 1 : 0) + 31 * uniqueName.hashCode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "ZOSID:" + isNative + ", " + uniqueName.toString();
    }

    /**
     * 
     * @return The unique name included in the presentation
     */
    public String getUniqueName()
    {
        return uniqueName;
    }
    
    /**
     * 
     * @return if the connection is native
     */
    public boolean isNative()
    {
        return isNative;
    }
    
    /**
     * 
     * @return A string representation that can be parsed back to an object using getZOSIDFromString
     */
    public String getRepresentation()
    {
        if(isNative)
        {
            return "NATIVE";
        }
        else
        {
            return "UNIQUENAME:" + uniqueName;
        }
    }
    
    /**
     * 
     * @param zosIDName Something that fits the specs of the getRepresentation method
     * @return A valid ZOSID object
     */
    public static ZOSID getZOSIDFromString(String zosIDName)
    {
        ZOSID zosid = null;
        // Any name starting with NATIVE or RESERVED becomes a native ID. The rest of the string is
        // ignored.
        if(zosIDName.startsWith("NATIVE") || zosIDName.startsWith("RESERVED"))
        {
            zosid = new ZOSID();
        }
        else
        {
            // Removes only the first UNIQUENAME: text. For example, "UNIQUENAME:ABC" gives "ABC",
            // and "ABC" stays "ABC".
            zosid = new ZOSID(zosIDName.replaceFirst("UNIQUENAME:", ""));
        }
        return zosid;
    }
}
