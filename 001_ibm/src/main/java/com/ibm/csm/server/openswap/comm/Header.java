/*
 * Encodes and decodes the fixed 14-byte header sent ahead of each message body: a 4-byte total
 * length, a 2-byte type id, a 4-byte sequence id and a 4-byte protocol version, in the big-endian
 * order DataOutputStream writes. The stored length always includes the header, so callers pass
 * only the body length and getBodyLength subtracts the header again. readHeader consumes exactly
 * these 14 bytes, so it must run before the body is read.
 */
package com.ibm.csm.server.openswap.comm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Header {
    /**
     * Sum of the field widths written by toBytes: 4 + 2 + 4 + 4 = 14 bytes.
     */
    protected static final int HEADER_LENGTH = 14;
    protected static final int MAX_LENGTH = 1 * 1000 * 1000; // 1MB

    protected MessageType type = MessageType.HEARTBEAT;
    protected int length = -1;
    protected int sequenceID = -1;
    protected int protocolVersion = ProtocolConstants.OPENSWAP_PROTOCOL_V_1;

    public Header(MessageType type, int sequenceID, int bodyLength) {
        this.type = type;
        this.sequenceID = sequenceID;

        setTotalLength(bodyLength);
    }

    public int getBodyLength() {
        return length - HEADER_LENGTH;
    }

    private void setTotalLength(int bodyLength) {
        this.length = HEADER_LENGTH + bodyLength;
    }

    public MessageType getType() {
        return type;
    }

    public int getTotalLength() {
        return length;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getSequenceID() {
        return sequenceID;
    }

    public boolean isValid() {
        if (type == MessageType.UNKNOWN) {
            return false;
        }

        // The limit counts the 14 header bytes too, so a body may be at most 999,986 bytes.
        if (length > MAX_LENGTH) {
            return false;
        }

        return true;
    }

    /**
     * Convert the header to a byte form for transmission over a data connection.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(HEADER_LENGTH);
        DataOutputStream out = new DataOutputStream(byteOutput);
        try {
            // The write order must match the read order in readHeader.
            out.writeInt(length);
            out.writeShort(type.getId());
            out.writeInt(sequenceID);
            out.writeInt(protocolVersion);
        } catch (IOException ioe) {
            throw ioe;
        }

        return byteOutput.toByteArray();
    }

    public static Header readHeader(InputStream inStream) throws IOException {
        DataInputStream in = new DataInputStream(inStream);
        int totalLength = in.readInt();
        // Subtracting here and re-adding in the constructor keeps length equal to the value on the
        // wire; for example, 114 read gives a body of 100 and a length of 114 again.
        int bodyLength = totalLength - HEADER_LENGTH;
        // An id that matches no constant becomes UNKNOWN, which isValid then rejects; the two
        // bytes are still consumed.
        MessageType type = MessageType.lookup(in.readShort());
        int sequenceID = in.readInt();
        int protocolVersion = in.readInt();

        Header head = new Header(type, sequenceID, bodyLength);
        // Set after construction because the constructor leaves the field at the version 1
        // default.
        head.protocolVersion = protocolVersion;

        return head;
    }

    @Override
    public String toString() {
        return "Type = " + type + "; seqID " + sequenceID + "; length " + length;
    }
}
