/*
 * Declares the callback that receives each PSTCopierStatusChangeEvent with the new copier status.
 */
package com.ibm.csm.common.communication;

/**
 * Receives the changes of the PST copier's status.
 */
public interface PSTCopierStatusChangeListener extends java.util.EventListener
{
	public void pstCopierStatusChanged(PSTCopierStatusChangeEvent event);
}
