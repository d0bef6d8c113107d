package com.ibm.csm.server.ha.msg;

/**
 * Class <code>HaConnEstablishedMessage</code> extends <code>HaMessage</code>
 * and is used to send an established message along with the GUI https port to a
 * peer.
 */
public class HaConnEstablishedMessage extends HaMessage {
	private static final long serialVersionUID = -8780602909383488948L;
	private final int guiHttpsPort;

	/**
	 * Constructor for <code>HaConnEstablishedMessage</code>.
	 * 
	 * @param message the message
	 * @param guiHttpsPort the gui https port
	 */
	public HaConnEstablishedMessage(int message, int guiHttpsPort) {
		// The code is used as given and is not forced to MESSAGE_CONNECTION_ESTABLISHED. The port
		// does not take part in equals or hashCode.
		super(message);
		this.guiHttpsPort = guiHttpsPort;
	}

	/**
	 * @return the gui https port
	 */
	public int getGuiHttpsPort() {
		return guiHttpsPort;
	}
}
