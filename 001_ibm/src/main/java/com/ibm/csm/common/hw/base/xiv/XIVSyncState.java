/*
 * Constant names must match the state text apart from case for XIVMirror.getSyncState to find
 * them.
 */
package com.ibm.csm.common.hw.base.xiv;

/**
 * The synchronization state of an XIV mirror, named as the system reports it.
 */
public enum XIVSyncState
{
	Change_Tracking, Consistent, Inconsistent, Initializing, RPO_Lagging, RPO_OK, Synchronized, Unsynchronized
}
