/*
 * Groups copy relationships by the box name of their source volume, with one PairDeviceContainer
 * per box, on top of a HashMap. add creates a box's container on first use. The getters copy a
 * box's source or target array into a new list and return an empty list for an unknown box.
 */
package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeIdentification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PollingMap<S extends VolumeIdentification, T extends VolumeIdentification> extends HashMap<String , PairDeviceContainer<S, T>> {
    private static final long serialVersionUID = 1L;

    public PollingMap() {
    }

    public PollingMap(int initialCapacity) {
        super(initialCapacity);
    }

    public PollingMap(Map<String, PairDeviceContainer<S, T>> m) {
        super(m);
    }

    public PollingMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public Collection<S> getSourceVolumes(String deviceName) {
        Collection<S> sourceVolumes = new ArrayList<S>();
        PairDeviceContainer<S, T> pairContainer = get(deviceName);
        if (pairContainer != null) {
            Collections.addAll(sourceVolumes, pairContainer.getSourceVolumes());
        }
        return sourceVolumes;
    }

    public Collection<T> getTargetVolumes(String deviceName) {
        Collection<T> targetVolumes = new ArrayList<T>();
        PairDeviceContainer<S, T> pairContainer = get(deviceName);
        if (pairContainer != null) {
            Collections.addAll(targetVolumes, pairContainer.getTargetVolumes());
        }
        return targetVolumes;
    }

    public void add(Relationship<S, T> relationship) {
        // Keyed by the source's box only, so pairs whose targets sit on different boxes still
        // share one container.
        String boxName = relationship.getSource().getBoxName();
        PairDeviceContainer<S,T> pairContainer = get(boxName);
        if (pairContainer == null) {
            pairContainer = new PairDeviceContainer<S,T>(boxName);
            put(boxName, pairContainer);
        }
        pairContainer.add(relationship);
    }


}
