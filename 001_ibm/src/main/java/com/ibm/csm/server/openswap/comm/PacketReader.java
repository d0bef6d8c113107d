/*
 * Parses a packet body as US-ASCII text, line by line, into a response code and a list of
 * sessions. All the work happens in the constructor, so the getters only return stored results. A
 * line starting with the session tag opens a new session named by the rest of the line. Every
 * later non-blank line up to the next tag goes to the formatter as one pair of that session.
 * Non-blank lines before the first tag are tried as integers, and the last one that parses becomes
 * the response code, which otherwise stays 0.
 */
package com.ibm.csm.server.openswap.comm;

import com.ibm.csm.server.openswap.Direction;
import com.ibm.csm.server.openswap.Pair;
import com.ibm.csm.server.openswap.PairFormatter;
import com.ibm.csm.server.openswap.Session;
import com.ibm.csm.util.CollectionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>
 * Utility used to parse the body of the packet.
 * </p>
 * 
 * @param <P> the type of pair in the sessions that get parsed
 */
public class PacketReader<P extends Pair> implements ProtocolConstants {
    private Packet packet;
    private Collection<Session<P>> sessions;
    private PairFormatter<P> formatter;
    private int responseCode = 0;

    public PacketReader(Packet packet, PairFormatter<P> formatter) throws IOException {
        this.packet = packet;
        this.formatter = formatter;
        parse();
    }

    private void parse() throws IOException {
        String stringData = "";
        // A null body is read as empty text, giving no sessions and a response code of 0.
        if (packet.getBody() != null) {
            stringData = new String(packet.getBody(), "US-ASCII");
        }

        BufferedReader in = new BufferedReader(new StringReader(stringData));
        sessions = new ArrayList<Session<P>>();
        LocalOpenSwapSession<P> session = null;

        String line;
        while ((line = in.readLine()) != null) {
            // Trimming lets a tag with leading spaces still match, and it turns a whitespace-only
            // line into a skipped blank.
            line = line.trim();

            if ("".equals(line)) {
                continue;
            }

            if (line.startsWith(SESSION_TAG)) {
                // The session is added to the list before it is filled; the list holds the same
                // object, so later pairs appear through it.
                session = new LocalOpenSwapSession<P>();
                sessions.add(session);
                session.setName(getSessionName(line));
                continue;
            }

            // Once a session is open, even a numeric line is treated as a pair, so the response
            // code must come before the first tag.
            if (session != null) {
                P pair = formatter.readPair(line);
                session.addPair(pair);
                continue;
            }

            // lines before the first session may carry the response code
            try {
                // A line that does not parse is silently ignored, and a later numeric line
                // overwrites an earlier one.
                responseCode = Integer.parseInt(line);
            } catch (NumberFormatException ex) {
            }
        }
    }

    private String getSessionName(String line) {
        // For "_SESSION_=abc", the 10-character tag is dropped, leaving "abc".
        return line.substring(SESSION_TAG.length()).trim();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public <E extends Enum<E>> E getResponseCode(Class<E> e) {
        // The numeric code is passed as its decimal text; for example, 3 becomes "3".
        return CollectionUtils.parseEnum(e, Integer.toString(responseCode));
    }

    public <E extends Enum<E>> E getResponseCode(Class<E> e, E defaultE) {
        return CollectionUtils.parseEnum(e, Integer.toString(responseCode), defaultE);
    }

    public Collection<Session<P>> getSessions() {
        return sessions;
    }

    /**
     * <p>
     * Custom implementation of Session used to hold on to all the information
     * parsed by the PacketReader.
     * </p>
     * 
     * @see PacketReader
     * @see Session
     * @param <P> the type of pair used by the Session
     */
    protected class LocalOpenSwapSession<P extends Pair> implements Session<P> {
        protected String name;
        /**
         * Nothing in this reader changes the direction, so every parsed session reports Forward.
         */
        protected Direction direction = Direction.Forward;
        protected Collection<P> pairs = new ArrayList<P>();

        public Direction getDirection() {
            return direction;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Collection<P> getPairs() {
            return pairs;
        }

        public Collection<P> getUnknownPairs() {
            // A new empty list is returned on each call.
            return new ArrayList<P>();
        }

        public void addPair(P pair) {
            pairs.add(pair);
        }

        public String toString() {
            return "Name: " + getName() + ", Direction: " + getDirection() + ", Pairs: " + getPairs().size();
        }
    }
}
