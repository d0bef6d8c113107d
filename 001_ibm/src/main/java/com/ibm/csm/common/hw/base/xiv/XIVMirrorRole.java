/*
 * Lists the roles that XIVMirror.getCurrentRole matches, ignoring case, against the role text the
 * system reports.
 */
package com.ibm.csm.common.hw.base.xiv;

/**
 * The current role of a peer of an XIV mirror.
 */
public enum XIVMirrorRole
{
	Master, Slave
}
