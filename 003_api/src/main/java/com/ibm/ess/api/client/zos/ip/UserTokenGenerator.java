/*
 * Issues UserTokens that share one fixed prefix, with a count that starts at 1. The AtomicLong
 * gives every call a distinct count, even when several threads ask for tokens at once.
 */
package com.ibm.ess.api.client.zos.ip;

import java.util.concurrent.atomic.AtomicLong;

public class UserTokenGenerator
{
    private final long prefix;
    private final AtomicLong count;

    private static final int MIN_COUNT_VALUE = 1;

    /**
     * Will zero the prefix
     */
    public UserTokenGenerator()
    {
        this.prefix = 0;
        this.count = new AtomicLong(MIN_COUNT_VALUE);
    }

    /**
     * 
     * @param prefix The prefix used for every generated token
     */
    public UserTokenGenerator(long prefix)
    {
        this.prefix = prefix;
        this.count = new AtomicLong(MIN_COUNT_VALUE);
    }

    public UserToken getNextToken()
    {
        // getAndIncrement returns the value before adding one, so the first token has count 1, the
        // second has count 2, and so on.
        long token = count.getAndIncrement();
        return new UserToken(prefix, token);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // The count shown is the one the next token will get, not the one most recently issued.
        return "UserTokenGenerator prefix: " + this.prefix + ", current count: " + this.count.get();
    }
}
