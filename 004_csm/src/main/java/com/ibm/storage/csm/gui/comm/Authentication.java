package com.ibm.storage.csm.gui.comm;

/**
 * The credentials a ConnectionAgent signs on to its server with. The CSM server agents carry an
 * AuthenticationParcel instead and have none.
 */
public interface Authentication {
}
