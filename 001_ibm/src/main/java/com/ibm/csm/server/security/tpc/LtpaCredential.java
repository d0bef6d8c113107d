/*
 * Holds the data of one authenticated user: principal, realm, groups, host name, expiration, a
 * forwardable flag, an administrator flag and a token string. The data is filled through setters
 * and read back through getters. Every accessor, and also toString, equals and hashCode, is
 * synchronized on the instance, so a reader never sees a setter half done. The groups array is
 * copied both when it is set and when it is read, so callers never share the stored array.
 * toString masks the token. equals and hashCode cover all eight fields, so two credentials are
 * equal only when every field matches.
 */
package com.ibm.csm.server.security.tpc;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;

public class LtpaCredential implements Serializable
{
    static final long           serialVersionUID = -5988939114599351495L;

    /**
     * Combines element hashes the same way java.util.Arrays.hashCode does. It starts at 1, then
     * for each element multiplies by 31 and adds that element's hash; a null element or a null
     * array counts as 0. For {"a","b"} the result is 31*(31*1+97)+98 = 4066.
     */
    private static int hashCode(Object[] array) {
       final int PRIME = 31;
       if (array == null) {
          return 0;
       }
       int result = 1;
       for (int index = 0; index < array.length; index++) {
          result = PRIME * result + (array[ index ] == null ? 0 : array[ index ].hashCode());
       }
       return result;
    }

    /**
     * This one empty array stands for "no groups" in every instance. A zero-length array has no
     * elements to change, so sharing it exposes no mutable state.
     */
    static final String[] ZERO_GROUPS = new String[0];
    /**
     * Platform line separator, placed after every line that toString builds.
     */
    static final String         cr               = System.getProperty("line.separator");

    private Calendar    expiration;
    private boolean     forwardable;
    /**
     * Starts as the empty array, and setGroups never stores null, so groups is never null and
     * getGroups can read its length without a check.
     */
    private String[]    groups           = LtpaCredential.ZERO_GROUPS;
    private String      hostName;
    private String      principal;
    private String      realm;
    private String      ltpaToken2;
    private boolean     isAdministrator;

    /**
     * @return the expiration
     */
    public synchronized Calendar getExpiration()
    {
        return expiration;
    }

    /**
     * @param expiration the expiration to set
     */
    public synchronized void setExpiration(Calendar expiration)
    {
        this.expiration = expiration;
    }

    /**
     * @return the forwardable
     */
    public synchronized boolean isForwardable()
    {
        return forwardable;
    }

    /**
     * @param forwardable the forwardable to set
     */
    public synchronized void setForwardable(boolean forwardable)
    {
        this.forwardable = forwardable;
    }

    /**
     * @return the groups
     */
    public synchronized String[] getGroups()
    {
        // Returns a fresh copy on each call, so changing the returned array never changes this
        // credential. With no groups the result is a new empty array, not ZERO_GROUPS itself.
        int length = groups.length; 
        String[] cGroups = new String[length];

        if ( length > 0 ) {
            System.arraycopy(groups, 0, cGroups, 0, length);
        }
        
        return cGroups;
    }

    /**
     * @param groups the groups to set
     */
    public synchronized void setGroups(String[] groups)
    {
        // Stores a copy of the caller's array, so later changes to that array are not seen here.
        // Null and empty input both become ZERO_GROUPS, which keeps groups non-null. The copy is
        // shallow, which is enough because String elements cannot change.
        if ( groups != null ) {
            int length = groups.length;
            if ( length > 0 ) {
                this.groups = new String[length];
                System.arraycopy(groups, 0, this.groups, 0, length);
            } else {
                this.groups = ZERO_GROUPS;
            }
        } else {
            this.groups = ZERO_GROUPS;
        }
    }

    /**
     * @return the hostName
     */
    public synchronized String getHostName()
    {
        return hostName;
    }

    /**
     * @param hostName the hostName to set
     */
    public synchronized void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    /**
     * @return the principal
     */
    public synchronized String getPrincipal()
    {
        return principal;
    }

    /**
     * @param principal the principal to set
     */
    public synchronized void setPrincipal(String principal)
    {
        this.principal = principal;
    }

    /**
     * @return the realm
     */
    public synchronized String getRealm()
    {
        return realm;
    }

    /**
     * @param realm the realm to set
     */
    public synchronized void setRealm(String realm)
    {
        this.realm = realm;
    }

    /**
     * @return the concatenated ltpa token
     */
    public synchronized String getLtpaToken2()
    {
        return ltpaToken2;
    }

    /**
     * @param token the concatenated ltpa token to set
     */
    public synchronized void setLtpaToken2(String token)
    {
        this.ltpaToken2 = token;
    }

    /**
     * @return true if the user has Administrator role
     */
    public synchronized boolean isAdministrator() {
        return this.isAdministrator;
    }

    /**
     * @param isAdministrator set to true if the user has Administrator role
     */
    public synchronized void setAdministrator(boolean isAdministrator) {
        this.isAdministrator = isAdministrator;
    }
    
    @Override
    public synchronized String toString()
    {        
        StringBuffer sb = new StringBuffer();
        sb.append(cr).append("LtpaCredential[").append(cr);
        sb.append(" principal = ").append(this.principal).append(cr);
        sb.append(" realm = ").append(this.realm).append(cr);
        // Arrays.asList gives readable output such as [a, b] instead of the array's identity
        // string.
        sb.append(" groups = ").append(this.groups != null ? Arrays.asList(this.groups) : null ).append(cr);
        // Prints the expiration as a Date through getTime rather than the long Calendar field
        // dump.
        sb.append(" expiration = ").append( this.expiration != null ? this.expiration.getTime() : null ).append(cr);
        sb.append(" forwardable = ").append(this.forwardable).append(cr);
        sb.append(" hostName = ").append(this.hostName).append(cr);
        // The token value is never written out; the mask only shows whether a token is set, so
        // logging a credential does not reveal it.
        sb.append(" ltpaToken2 = ").append(this.ltpaToken2 != null ? "********" : null).append(cr);
        sb.append(" isAdministrator = ").append(this.isAdministrator).append(cr);
        sb.append("]").append(cr);
        return sb.toString();
    }
    
    @Override
    public synchronized int hashCode() {
       final int PRIME = 31;
       int       result = 1;
       result = PRIME * result + ((this.expiration == null) ? 0 : this.expiration.hashCode());
       // Uses 1231 for true and 1237 for false, the same values Boolean.hashCode uses.
       result = PRIME * result + (this.forwardable ? 1231 : 1237);
       // Hashes the array contents, not the array's identity, matching the Arrays.equals check in
       // equals, so equal credentials always hash alike.
       result = PRIME * result + LtpaCredential.hashCode(this.groups); 
       result = PRIME * result + ((this.hostName == null) ? 0 : this.hostName.hashCode());
       result = PRIME * result + (this.isAdministrator ? 1231 : 1237);
       result = PRIME * result + ((this.ltpaToken2 == null) ? 0 : this.ltpaToken2.hashCode());
       result = PRIME * result + ((this.principal == null) ? 0 : this.principal.hashCode());
       result = PRIME * result + ((this.realm == null) ? 0 : this.realm.hashCode());
       return result;
    }

    @Override
    public synchronized boolean equals(Object obj) {
       if (this == obj)
          return true;
       if (obj == null)
          return false;
       // Requires the exact same class rather than instanceof, so an instance of a subclass is
       // never equal to a plain LtpaCredential, which keeps equals symmetric.
       if (this.getClass() != obj.getClass())
          return false;
       LtpaCredential other = (LtpaCredential) obj;
       // Each object field is compared with null in mind: both null counts as equal, and exactly
       // one null counts as different.
       if (this.expiration == null) {
          if (other.expiration != null)
             return false;
       } else if (!this.expiration.equals(other.expiration))
          return false;
       if (this.forwardable != other.forwardable)
          return false;
       if (!Arrays.equals(this.groups, other.groups))
          return false;
       if (this.hostName == null) {
          if (other.hostName != null)
             return false;
       } else if (!this.hostName.equals(other.hostName))
          return false;
       if (this.isAdministrator != other.isAdministrator)
           return false;
       if (this.ltpaToken2 == null) {
          if (other.ltpaToken2 != null)
             return false;
       } else if (!this.ltpaToken2.equals(other.ltpaToken2))
          return false;
       if (this.principal == null) {
          if (other.principal != null)
             return false;
       } else if (!this.principal.equals(other.principal))
          return false;
       if (this.realm == null) {
          if (other.realm != null)
             return false;
       } else if (!this.realm.equals(other.realm))
          return false;
       return true;
    }
}
