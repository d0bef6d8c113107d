/*
 * Stand-in for the HMC client library (outside code): the identifier of a resource of a storage
 * system behind the HMC.
 */
package com.ibm.storage.ess.ni.identifiers;

public abstract class NIResourceID {
}
