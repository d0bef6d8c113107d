package com.ibm.csm.server.openswap.filter;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Filters contents of a collection based filters on the contents of the collection.
 */
public class Filter {
    /**
     * Filters the collection based on a criteria.
     * @param collection The collection.
     * @param criteria The criteria.
     * @return The filtered collection.
     */
    public static <T> Collection<T> filter(Collection<T> collection, Criteria<T> criteria) {
        // Returns a new list in the input's iteration order. The input is never modified, and
        // empty input gives an empty result.
        Collection<T> filteredCollection = new LinkedList<T>();
        
        for(T t : collection) {
            // Every element, including null, is passed to the criteria as is.
            if(criteria.match(t)) {
                filteredCollection.add(t);
            }
        }
        
        return filteredCollection;
    }
}
