package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.server.log.RMLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Pairs a relationship with its result so both can be reordered together against lists of source
 * and target volumes.
 */
public class RelationshipEntry {
    private final RelationshipResult relationshipResult;
    private final Relationship<?, ?>  theRelationship;

    public RelationshipEntry(RelationshipResult result, Relationship<?, ?> rel)
    {
        relationshipResult = result;
        theRelationship = rel;
    }

    public RelationshipResult getRelationshipResult() {
        return relationshipResult;
    }

    public Relationship<?, ?> getTheRelationship() {
        return theRelationship;
    }

    /**
     * Creates a collection of relationship entries from the arrays of relationships and results.  The returned
     * collection has each relationship from the array, and the associated relationship result, if present.
     *
     * @param results The relationship results.
     * @param relationships The relationships
     * @return The new collection of relationship entries.
     */
    public static Collection<RelationshipEntry> getAllEntries(RelationshipResult[] results, Relationship<?, ?>[] relationships) {
        Collection<RelationshipEntry> entries = new ArrayList<RelationshipEntry>();
        if (relationships == null) {
            return entries;
        }
        // Without results, each relationship gets a new, empty RelationshipResult, so every entry
        // still has a result object.
        if (results == null) {
            for (int i = 0; i < relationships.length; i++) {
                entries.add(new RelationshipEntry(new RelationshipResult(), relationships[i]));
            }
            return entries;
        }
        // When results are given they must match relationships one to one; a length mismatch
        // throws instead of pairing partially.
        if (results.length != relationships.length) {
            throw new IllegalArgumentException("Sizes are not equivalent: relationships.size = " + relationships.length + ", results.length = " + results.length);
        }
        for (int i = 0; i < results.length && i < relationships.length; i++) {
            entries.add(new RelationshipEntry(results[i], relationships[i]));
        }
        return entries;
    }

    /**
     * Returns the relationships from a collection of relationship entries, in the order specified by the source and target volume
     * lists.  The specified collection of relationship entries could contain more relationships than are needed.  The caller
     * can include volume identifications for those volumes it cares about, and this method will place the relationship object that
     * matched it in the array of relationships in the order in which the source and target volumes were found in the source and target lists, respectively.
     *
     * @param entries The relationship entries.
     * @param sourceVols The source (left) volumes of the returned relationships
     * @param targetVols The target (right) volumes of the returned relationships.
     * @return The relationships in entries matching each source and target volume pair.
     */
    public static  Relationship<?, ?>[] getAllRelationshipsForEntries(
            Collection<RelationshipEntry> entries,
            List<ESSVolumeIdentification> sourceVols,
            List<ESSVolumeIdentification> targetVols)
    {
        if (entries == null || entries.size() == 0) {
            return new Relationship[0];
        }
        // One slot per entry. Each relationship lands at the index of its source and target pair
        // in the volume lists. Example: entries (a to b) and (c to d) with sourceVols [c, a] and
        // targetVols [d, b] give [(c to d), (a to b)].
        Relationship<?, ?>[] relationships = new Relationship[entries.size()];
        for (RelationshipEntry entry : entries) {
            int index = -1;
            Relationship<?, ?>rel = entry.getTheRelationship();
            // An entry with no relationship is skipped, and any slot that no entry matches stays
            // null.
            if (rel != null) {
                ESSVolumeIdentification relSrc = (ESSVolumeIdentification) rel.getSource();
                ESSVolumeIdentification relTgt = (ESSVolumeIdentification) rel.getTarget();
                // Source and target must match at the same index, and targetVols must be at least
                // as long as sourceVols. If a pair appears twice, the last index wins.
                for (int i = 0; i < sourceVols.size(); i++) {
                    if (sourceVols.get(i).equals(relSrc) && targetVols.get(i).equals(relTgt)) {
                        index = i;
                    }
                }
                // A relationship whose pair is missing from the lists makes the whole call fail
                // rather than being dropped.
                if (index == -1) {
                    RMLog.log.trace("RelationshipEntry", "getAllRelationshipsForEntries", "Volume Not found" + rel.getSource().toString());
                    throw new IllegalArgumentException("Volume not found" + rel.getSource().toString());
                }
                relationships[index] = entry.getTheRelationship();
            }
        }
        return relationships;
    }

    /**
     * Returns the relationship results from a collection of relationship entries, in the order specified by the source and target volume
     * lists.  The specified collection of relationship entries could contain more relationships than are needed.  The caller
     * can include volume identifications for those volumes it cares about, and this method will place the relationship result object
     * that matched it in the array of relationship results in the order in which the source and target volumes were found in the source and target lists, respectively.
     *
     * @param entries  The relationship entries.
     * @param sourceVols The source (left) volumes of the returned relationships
     * @param targetVols The target (right) volumes of the returned relationships.
     * @return The relationships results in entries matching each source and target volume pair.
     */
    public static RelationshipResult[] getAllRelationshipResultsForEntries(
            Collection<RelationshipEntry> entries,
            List<ESSVolumeIdentification> sourceVols,
            List<ESSVolumeIdentification> targetVols)
    {
        // Only null returns early; an empty collection gives a zero-length array through the
        // normal path. Every entry must carry a relationship, whose source and target are read
        // directly.
        if (entries == null) {
            return new RelationshipResult[0];
        }
        RelationshipResult[] relationshipResults = new RelationshipResult[entries.size()];

        for (RelationshipEntry entry : entries) {
            int index = -1;
            ESSVolumeIdentification  relSrc = (ESSVolumeIdentification) entry.getTheRelationship().getSource();
            ESSVolumeIdentification  relTgt = (ESSVolumeIdentification) entry.getTheRelationship().getTarget();
            // Matching follows the same rules as getAllRelationshipsForEntries: same index in both
            // lists, last match wins, no match throws.
            for(int i = 0; i < sourceVols.size(); i++) {
                if (sourceVols.get(i).equals(relSrc) && targetVols.get(i).equals(relTgt)) {
                    index = i;
                }
            }
            if (index == -1) {
                RMLog.log.trace("RelationshipEntry", "getAllRelationshipResultsForEntries", "Volume Not found" + entry.getTheRelationship().getSource().toString());
                throw new IllegalArgumentException("Volume not found" + entry.getTheRelationship().getSource().toString());
            }
            relationshipResults[index] = entry.getRelationshipResult();
        }
        return relationshipResults;
    }

}
