package com.ibm.csm.server.ha;

/**
 * 
 *	HA Connection Establishment Parcel.
 *
 */
final class HaConnEstParcel implements HaObject
{
	/**
	 * All fields are final and set only in the constructor, so a parcel cannot change. No argument
	 * is checked, so null strings reach the getters unchanged.
	 */
	private static final long serialVersionUID = 190827834760002L;

	private final String 	serverUID;
	private final int    	serverVersion;
	private final String	haHearbeatGUID;
	private final int		haPort;
	private final int		guiHTTPSPort;

	/**
	 * 
	 * @param serverUID
	 * @param serverVersion
	 * @param haHeartbeatGUID
	 * @param haPort
	 * @param guiHTTPSPort
	 */
	public HaConnEstParcel(	String	 serverUID
										, int	 	 serverVersion
										, String	 haHeartbeatGUID
										, int		 haPort
										, int		 guiHTTPSPort
	)
	{
		this.serverUID       = serverUID;
		this.serverVersion   = serverVersion;
		this.haHearbeatGUID	= haHeartbeatGUID;
		this.haPort 		= haPort;
		this.guiHTTPSPort	= guiHTTPSPort;
	}

	/**
	 * Returns the Server UID of the m3k node where this parcel originates.
	 * @return
	 */
	public final String getServerUID(){ return serverUID; }

	/**
	 * Returns the Heartbeat GUID of the m3k node where this parcel originates
	 * @return
	 */
	public final String getHAHeartbeatGUID()		{ return haHearbeatGUID; }

	/**
	 * Returns the version of the m3k node where this parcel originates.
	 * @return
	 */
	public final int getServerVersion(){ return serverVersion; }

	/**
	 * Returns the HA TCP/IP Port used by the server originating this parcel
	 * @return
	 */
	public final int getHaPort(){return haPort;}
	
	/**
	 * Returns the GUI SSL/HTTP Port used by the server originating this parcel.
	 * @return
	 */
	public final int getGuiHttpsPort(){return guiHTTPSPort;}
	
}
