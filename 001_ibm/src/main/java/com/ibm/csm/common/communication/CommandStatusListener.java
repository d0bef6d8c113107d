/*
 * Declares the callback that receives each CommandStatusEvent.
 */
package com.ibm.csm.common.communication;

/**
 * Receives the progress of a long running command.
 */
public interface CommandStatusListener extends java.util.EventListener
{
	public void commandStatusEvent(CommandStatusEvent event);
}
