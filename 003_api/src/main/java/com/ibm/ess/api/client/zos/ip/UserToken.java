/*
 * Represents a 16-byte token made of a prefix followed by a count. It can be built from the two
 * longs, or read back from the bytes of a token used before, and in both cases the longs and the
 * byte array are kept side by side. Equality and hashing compare the longs and the array contents
 * together.
 */
package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.tools.ByteArrayConverter;

import java.util.Arrays;

public class UserToken
{
    private final byte[] token;
    private final long prefix;
    private final long count;

    public static final int SIZE = 16;

    /**
     * Builds a token from the prefix followed by the count, each as 8 bytes.
     * @param prefix
     * @param count
     */
    public UserToken(long prefix, long count)
    {
        byte[] prefixArray = ByteArrayConverter.buildByteArrayFromLong(prefix);
        byte[] countArray = ByteArrayConverter.buildByteArrayFromLong(count);
        this.token = new byte[prefixArray.length + countArray.length];
        System.arraycopy(prefixArray,0, token, 0, prefixArray.length);
        System.arraycopy(countArray, 0, token, prefixArray.length, countArray.length);
        this.prefix = prefix;
        this.count = count;
    }

    /**
     * Re serialise a used token
     * @param token The byte array of the previously used token
     */
    public UserToken(byte[] token)
    {
        // A token must be exactly SIZE bytes. A null array fails here with a NullPointerException
        // before any field is set.
        if(token.length != SIZE)
        {
            throw new IllegalArgumentException("Unexpected length of " + token.length);
        }
        // The caller's array is kept as is. Later writes to it change the bytes returned and
        // hashed, but not the prefix and count already parsed below.
        this.token = token;
        byte[] prefixArray = new byte[8];
        byte[] countArray = new byte[8];
        // Bytes 0 to 7 hold the prefix and bytes 8 to 15 hold the count, which is the same layout
        // the long-based constructor writes.
        System.arraycopy(token, 0, prefixArray, 0, 8);
        System.arraycopy(token, 8, countArray, 0, 8);
        this.prefix = ByteArrayConverter.getLongFromByteArray(prefixArray);
        this.count = ByteArrayConverter.getLongFromByteArray(countArray);
    }

    @Override
    public String toString()
    {
        return "[UserToken: " + ByteArrayConverter.buildCCWInfoString(token) + "]";
    }

    public long getPrefix()
    {
        return prefix;
    }

    public long getCount()
    {
        return count;
    }

    public byte[] getByteArray()
    {
        // This returns the internal array itself. A caller that edits it also changes this token's
        // equals and hashCode results.
        return token;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (count ^ (count >>> 32));
        result = prime * result + (int) (prefix ^ (prefix >>> 32));
        result = prime * result + Arrays.hashCode(token);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        UserToken other = (UserToken) obj;
        if (count != other.count) return false;
        if (prefix != other.prefix) return false;
        if (!Arrays.equals(token, other.token)) return false;
        return true;
    }
}
