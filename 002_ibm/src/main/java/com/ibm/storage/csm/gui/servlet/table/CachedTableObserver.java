/*
 * Callback through which a cached table tells each observer what kind of change happened.
 */
package com.ibm.storage.csm.gui.servlet.table;

/**
 * Told when the table it observes changes: 0 the table is deleted, 1 the selection changed, 2 a
 * row was replaced, 3 rows were added or removed.
 */
public interface CachedTableObserver
{
    void update(int eventType);
}
