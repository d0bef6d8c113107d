package com.ibm.csm.server.openswap.comm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Container for storage of a Message being sent over a data connection.
 */
public class Packet {
    private final Header head;
    private final byte[] body;
    /**
     * -1 means no timeout was suggested.
     */
    private long suggestedTimeout = -1;

    /**
     * Create an outbound command.
     */
    public Packet(MessageType type, byte[] body) {
        int bodyLength = 0;
        if (body != null) {
            bodyLength = body.length;
        }
        // The sequence stays -1 until setSequenceNumber is called.
        this.head = new Header(type, -1, bodyLength);
        this.body = body;
    }

    /**
     * Create a generic packet with the given header and body
     */
    public Packet(Header head, byte[] body) {
        // No check that the header's length matches body.length.
        this.head = head;
        this.body = body;
    }

    public void setSequenceNumber(int sequenceNumber) {
        head.sequenceID = sequenceNumber;
    }

    public int getSequenceNumber() {
        return head.sequenceID;
    }

    public MessageType getMessageType() {
        return head.type;
    }

    public byte[] getBody() {
        return body;
    }

    public Header getHeader() {
        return head;
    }

    public void setSuggestedTimeout(long milliseconds) {
        this.suggestedTimeout = milliseconds;
    }

    public long getSuggestedTimeout() {
        return suggestedTimeout;
    }

    public ByteBuffer getBytes() throws IOException {
        // Sized from the header. A body longer than the header claims makes put throw
        // BufferOverflowException. The returned buffer's position is after the last byte, so flip
        // it before draining.
        ByteBuffer buff = ByteBuffer.allocate(head.getTotalLength());
        buff.put(head.toBytes());
        if (body != null) {
            buff.put(body);
        }

        return buff;
    }

    /**
     * Create a command object by reading the body for a connection
     * with the given header
     * 
     * @param head the header for this body
     * @param inStream the connection to read the body stream from
     * 
     * @return the command read from the stream
     */
    public static Packet readBody(Header head, InputStream inStream) throws IOException {
        byte[] body = new byte[0];

        // Checked before allocating, so a corrupt length cannot force a huge buffer.
        if (head.getTotalLength() > Header.MAX_LENGTH) {
            throw new IOException("Message length " + head.getTotalLength() + " exceeds the maximum of " + Header.MAX_LENGTH + ".");
        }

        // A body length of zero or less reads nothing and leaves an empty body.
        if (head.getBodyLength() > 0) {
            // read the body, never past its end
            ByteArrayOutputStream bodyOutput = new ByteArrayOutputStream(head.getBodyLength());
            byte[] buffer = new byte[head.getBodyLength()];
            int bytesRead = 0;
            int totalRead = 0;

            // The request shrinks as bytes arrive, so reading never consumes bytes of the next
            // message.
            while ((bytesRead = inStream.read(buffer, 0, head.getBodyLength() - totalRead)) != -1) {

                bodyOutput.write(buffer, 0, bytesRead);
                totalRead += bytesRead;

                if (totalRead >= head.getBodyLength()) {
                    break;
                }
            }

            // Thrown when the stream ends before the full body arrives.
            if (totalRead != head.getBodyLength()) {
                throw new IOException("Expected length did not match length read.");
            }

            body = bodyOutput.toByteArray();
        }

        Packet packet = new Packet(head, body);
        packet.setSequenceNumber(head.getSequenceID());
        return packet;
    }

    @Override
    public String toString() {
        String stringForm = "msg type: " + head.type.name() + "; seq num: " + head.sequenceID + "; body : ";
        if (body != null) {
            // Decoded with the platform default charset.
            stringForm += new String(body);
        }
        return stringForm;
    }
}
