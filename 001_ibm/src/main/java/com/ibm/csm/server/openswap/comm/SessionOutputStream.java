/*
 * Builds a packet body in memory by appending text blocks to the inherited byte buffer. A session
 * block is three newline-ended lines: the session tag with the name, the direction's message
 * value, and 1 when the Force flag is given or 0 otherwise. A pair block is one formatted line per
 * pair followed by an empty line. Text is encoded with the platform default charset through
 * getBytes.
 */
package com.ibm.csm.server.openswap.comm;

import com.ibm.csm.server.openswap.Pair;
import com.ibm.csm.server.openswap.PairFormatter;
import com.ibm.csm.server.openswap.Session;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * <p>
 * This is the OutputStream used to write <code>Pair</code>s to open swap via a
 * <code>Packet</code>.
 * </p>
 */
public class SessionOutputStream extends ByteArrayOutputStream implements ProtocolConstants {

    public enum Flags {
        Force;
    }

    public SessionOutputStream() {
        super();
    }

    public SessionOutputStream(int size) {
        super(size);

    }

    public void write(Session<Pair> session) throws IOException {
        write(session, new Flags[0]);
    }

    public void write(Session session, Flags... flags) throws IOException {
        StringBuilder builder = new StringBuilder(SESSION_TAG).append(session.getName()).append(LINE_SEPARATOR).append(session.getDirection().messageValue()).append(LINE_SEPARATOR);

        List<Flags> flagList = Arrays.asList(flags);
        if (flagList.contains(Flags.Force)) {
            builder.append(1);
        } else {
            builder.append(0);
        }

        builder.append(LINE_SEPARATOR);

        write(builder.toString().getBytes());
    }

    private void writeSDDShort(DataOutputStream stream, int value) throws IOException {
        stream.writeShort(value);

    }

    /**
     * Write a collection of pairs out to the stream
     */
    public <P extends Pair> void write(Collection<P> pairs, PairFormatter<P> formatter) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (P pair : pairs) {
            builder.append(formatter.formatPair(pair)).append(LINE_SEPARATOR);
        }
        // The extra separator ends the block with a blank line; with no pairs, the block is only
        // that newline.
        builder.append(LINE_SEPARATOR);

        write(builder.toString().getBytes());
    }
}
