package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.hw.base.PathIdentification;

import java.util.Comparator;

/**
 * Sorts by the number of paths in the Path Identification.  Puts the largest set on top.  This helps with sorting
 * the paths data, this way most of the data goes to the top.
 */
public class PathIdentificationComparator implements Comparator {
    
    /**
     * Orders by path count, largest first. Equal counts compare as 0, so a stable sort keeps their
     * input order. Objects that are not PathIdentification cause ClassCastException.
     */
    @Override
    public int compare(Object o1, Object o2) {
        PathIdentification e1 = (PathIdentification)o1;
        PathIdentification e2 = (PathIdentification)o2;
        if (e1.getNumberOfPaths() > e2.getNumberOfPaths())
            return -1;
        else if (e1.getNumberOfPaths() < e2.getNumberOfPaths())
            return 1;
        else
            return 0;
    }
}
