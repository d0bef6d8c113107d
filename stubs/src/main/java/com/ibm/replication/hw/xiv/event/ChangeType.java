/*
 * Stand-in for the XIV client API (a device client library): what an event says was done to its object.
 */
package com.ibm.replication.hw.xiv.event;


public enum ChangeType {
	CREATE, DELETE, ADD, REMOVE, RENAME, ACTIVATED, DEACTIVATED, SYNC_STARTED, SYNC_ENDED, RPO_OK, RPO_LAGGING, ROLES_TO_MASTER,
	ROLES_TO_SLAVE, REVERSE_ROLES_TO_MASTER, REVERSE_ROLES_TO_SLAVE, DISBAND, DUPLICATE, LOCK, UNLOCK, RESTORE, OVERWRITE,
	CHANGE_PRIORITY
}
