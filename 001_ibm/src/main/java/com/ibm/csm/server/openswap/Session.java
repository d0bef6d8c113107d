package com.ibm.csm.server.openswap;

import java.util.Collection;

/**
 * A Session is group of pairs in a Configuration
 *
 * <P>
 */
public interface Session<P extends Pair> {

    /**
     * @return the name of this session
     */
    public String getName();

    /**
     * @return the direction active in this session
     */
    public Direction getDirection();

    /**
     * @return a collection of the pairs in this session
     */
    public Collection<P> getPairs();
    
    /**
     * Get a collection of Pairs found in this Session that could not be parsed.
     *
     * @return the unknown pairs of this session
     */
    public Collection<P> getUnknownPairs();
}
