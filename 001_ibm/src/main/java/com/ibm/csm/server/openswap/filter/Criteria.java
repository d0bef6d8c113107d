package com.ibm.csm.server.openswap.filter;

/**
 * Represents the criteria that can be used in performing filters.
 */
public interface Criteria<T> {
    /**
     * Returns if the object is a match for the criteria.
     * @param object The object to check.
     * @return True if it is a match, false if not.
     */
    boolean match(T object);
}
