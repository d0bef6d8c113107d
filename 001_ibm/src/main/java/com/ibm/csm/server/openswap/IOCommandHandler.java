/*
 * Issues quiesce, swap and resume I/O commands for the sequence engine's session and reports
 * whether the host side accepted each command. Each command is built from the engine's current
 * session and sent either to all of the engine's active connections or to a single given
 * connection. The engine performs the send, and failures go to the session's configuration
 * handler.
 */
package com.ibm.csm.server.openswap;

import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.openswap.comm.msg.IOCommand;
import com.ibm.csm.server.openswap.comm.msg.IOResponse;
import com.ibm.csm.server.openswap.comm.msg.QuiesceCommand;
import com.ibm.csm.server.openswap.comm.msg.ResumeCommand;
import com.ibm.csm.server.openswap.comm.msg.SwapCommand;

import java.util.Arrays;
import java.util.Collection;

public class IOCommandHandler {

	private OpenSwapSequenceEngine swapEngine;
	
	public IOCommandHandler(OpenSwapSequenceEngine engine) {
		this.swapEngine = engine;
	}
	
	public boolean quiesce() throws ConnectionException {
		return execIOCommand(createQuiesceCommand());
	}
	
	public boolean swap() throws ConnectionException {
		return execIOCommand(createSwapCommand());
	}
	
	public boolean resume() throws ConnectionException {
		return execIOCommand(createResumeCommand());
	}
	
	/**
	 * Resumes through one connection only, not through the whole active set.
	 */
	public boolean resume(Connection connection) throws ConnectionException {
		return execIOCommand(createResumeCommand(), connection);
	}
	
	/**
	 * The command factories are protected so that a subclass can supply different command objects.
	 */
	protected QuiesceCommand createQuiesceCommand() {
		return new QuiesceCommand(swapEngine.getSession());
	}
	
	protected SwapCommand createSwapCommand() {
		return new SwapCommand(swapEngine.getSession());
	}
	
	protected ResumeCommand createResumeCommand() {
		return new ResumeCommand(swapEngine.getSession());
	}
	
	/**
	 * Reads the engine's active connection set at send time, so connections that join or drop
	 * between commands are taken into account.
	 */
	protected boolean execIOCommand(IOCommand cmd) throws ConnectionException {
		ConnectionSet connectionSet = swapEngine.getActiveConnections();
		return execIOCommand(cmd, connectionSet.getConnections());
	}
	
	/**
	 * Wraps the single connection in a fixed-size list so that it goes through the same path as a
	 * full set.
	 */
	protected boolean execIOCommand(IOCommand cmd, Connection connection) throws ConnectionException {
		return execIOCommand(cmd, Arrays.asList(connection));
	}
	
	/**
	 * A failed response does not throw: the command's own error message key is copied onto the
	 * response before the configuration handler is called, so the handler reports the failure of
	 * that specific command, and the method returns false. Only a ConnectionException raised by
	 * the engine propagates.
	 */
	protected boolean execIOCommand(IOCommand cmd, Collection<Connection> connections) throws ConnectionException {
		boolean successful = false;
		IOResponse ioresponse = swapEngine.issueIOCommand(cmd, connections);
		if(!ioresponse.isSuccessful()) {
			ioresponse.setIOCommandErrorMsgKey(cmd.getIOCommandErrorMsgKey());
			ConfigurationHandler<HSConfigPair> configHandler = swapEngine.getSession().getConfigurationHandler();
			configHandler.handleIOCommandFailed(ioresponse);
		} else {
			successful = true;
		}
		return successful;
	}
}
