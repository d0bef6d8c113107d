package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.replication.hw.xiv.cg.ConsistencyGroup;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Converter that creates a XIVConsistencyGroup from the IBM XIV Java SDK ConsistencyGroup.
 */
public class ConsistencyGroupConverter {

    /**
     * Converts the provided IBM XIV Java SDK ConsistencyGroup to a Storage Manager XIVConsistencyGroup.
     * 
     * @param xivSerial
     *            the serial of the xiv system in which this CG is defined.
     * @param cg
     *            the IBM XIV Java SDK ConsistencyGroup to convert
     * @return the newly created Storage Manager XIVConsistencyGroup
     */
    public XIVConsistencyGroup convert(String xivSerial, ConsistencyGroup cg) {
        // Only the serial, ID and name are carried over. No other property of the SDK group is
        // copied.
        return new XIVConsistencyGroup(xivSerial, cg.getId(), cg.getName());
    }
    
    /**
     * Converts all the ConsistencyGroups to XIVConsistencyGroups.
     * 
     * @param xivSerial
     *            the serial of the xiv system in which this CG is defined.
     * @param cgs
     *            the list of consistency groups to convert.
     * 
     * @return a new collection containing the converted items.
     */
    public Collection<XIVConsistencyGroup> convert(String xivSerial, final Collection<ConsistencyGroup> cgs) {
        // Presized to the input count. The output keeps the input's iteration order with one
        // result per element, and an empty input gives an empty list.
        ArrayList<XIVConsistencyGroup> xivConsistencyGroups = new ArrayList<XIVConsistencyGroup>(cgs.size());
        for (ConsistencyGroup cg: cgs) {
            xivConsistencyGroups.add(convert(xivSerial, cg));
        }
        return xivConsistencyGroups;
    }
}
