package com.ibm.csm.server.openswap.comm;

import java.io.IOException;

/**
 * <p>
 * This is the InputStream for OpenSwap packets. Its most basic function is to
 * act as a scanner on a byte array, returning specific portions of the byte
 * array on demand. By default, the delimiters are end of line and tab, but
 * the user may specify alternate delimiters using one of the readXYZ
 * methods.
 * </p>
 */
public class PacketInputStream {
    /**
     * Default delimiters: readLine stops only at EOL, readString at EOL or TAB.
     */
    public final static byte EOL = 0x0A;
    public final static byte TAB = 0x09;

    int position = 0;
    byte[] data = null;

    /**
     * <p>
     * Create a new PacketInputStream that will act as the scanner over the
     * given byte[].
     * </p>
     * 
     * @param data the byte[] to be read by this InputStream
     */
    public PacketInputStream(byte[] data) {
        // The array is not copied, so later changes by the caller are seen by reads.
        this.data = data;
    }

    public String readLine() throws IOException {
        return readString(EOL);
    }

    public String readString() throws IOException {
        return readString(EOL, TAB);
    }

    private boolean matchDelim(byte value, byte[] delim) {
        for (byte delimiter : delim) {
            if (value == delimiter) {
                return true;
            }
        }

        return false;
    }

    public boolean hasNext() {
        if (position < data.length) {
            return true;
        }
        return false;
    }

    /**
     * Read but don't consume the data from the stream
     * 
     * @param length the maximum amount of data to read
     * @return the peeked data; may be less than length if end of stream is
     * reached
     */
    public String peek(final int length) {
        int remaining = data.length - position;
        if (remaining <= 0) {
            // At or past the end, peek returns an empty string. The position never moves.
            return new String();
        }

        // A length beyond what remains is clipped, e.g. 10 with 4 left reads 4.
        int read = length;
        if (remaining < length) {
            read = remaining;
        }

        return new String(data, position, read);
    }

    /**
     * Returns the text before the first delimiter and consumes that delimiter. For example,
     * "12\tab\n" gives "12" and leaves position at 3.
     */
    public String readString(byte... delim) throws IOException {
        int start = position;

        while (position < data.length && !(matchDelim(data[position], delim))) {
            position++;
        }

        // A final token without a trailing delimiter throws. The position is then left at the end,
        // so the rest of the data is consumed.
        if (position < data.length && matchDelim(data[position], delim)) {
            int length = position - start;
            position++;
            return new String(data, start, length);
        } else {
            throw new IOException("Past the end of the buffer");
        }
    }

    public short readShort() throws IOException {
        try {
            String value = readString();
            // Non-numeric or out-of-range text throws NumberFormatException, which is not wrapped.
            return Short.parseShort(value);
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            throw new IOException("Past the end of the buffer");
        }
    }
}
