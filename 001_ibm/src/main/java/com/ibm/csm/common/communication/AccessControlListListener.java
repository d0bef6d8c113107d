/*
 * Declares the callback that receives each AccessControlListEvent with the new list.
 */
package com.ibm.csm.common.communication;

/**
 * Receives the access control list whenever it changes.
 */
public interface AccessControlListListener extends java.util.EventListener
{
	public void accessControlListChanged(AccessControlListEvent event);
}
