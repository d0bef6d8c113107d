package com.ibm.ess.api.client.hyperswap;

import com.ibm.csm.common.connections.ZOSConnectionDescriptor;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Purpose: This interface provides the contract for getting and setting up hyperswap parameters for 
 * sending to System Z.
 * This interface also contains return constants indicating various HSIB states.
 */
public interface IZOSHyperswapManager {

	// HSIB configuration location bits
	/** Indicates HyperSwap is disabled if the initial configuration fails to load. */
	public byte ConfigurationDataLoadFailedDisableHSIB = (byte)0x80;

	/** Indicates HyperSwap is put into partition state if the initial configuration fails to load. */
	public byte ConfigurationDataLoadFailedPartition = (byte)0x0;

	/** Indicates HyperSwap is disabled for 'planned swap' requests. */
	public byte PlannedSwapRecoveryDisableHSIB = (byte)0x0;

	/** Indicates HyperSwap is put into partitioned state for failed 'planned swap' requests. */
	public byte PlannedSwapRecoveryPartition = (byte)0x40;

	/** Indicates HyperSwap is disabled for 'unplanned swap' requests. */
	public byte UnplannedSwapRecoveryDisableHSIB = (byte)0x20;

	/** Indicates HyperSwap is put into partition state for failed 'unplanned swap' requests. */
	public byte UnplannedSwapRecoveryPartition = (byte)0x0;

	/** Freeze state not set. */
	public byte HSID_NO_FREEZE = (byte) 0x00;
	
	/** Freeze all passed sequence names. */
	public byte HSID_FREEZE_ALL = (byte) 0x10;
	
	/** Freeze HyperSwap enabled sequences. */
	public byte HSID_FREEZE_RUN = (byte) 0x0; 
	
	/** Freeze HyperSwap disabled sequences. */
	public byte HSID_FREEZE_STOP = (byte) 0x08; 
	
	/** Set HyperSwap disabled sequences to freeze and run. */
	public byte HSID_HS_DISABLED_FREEZE_AND_RUN = (byte) 0x02; 
	
	/** Set HyperSwap disabled sequences to freeze and stop. */
	public byte HSID_HS_DISABLED_FREEZE_AND_STOP = (byte) 0x01;
	
	/** HyperSwap. A 0 indicates a hyperswap session should use the zOS config data for the hyperswap configuration. */
    public byte HSID_CONFIG_TYPE_HS = 0;
    
    /** Freeze Only.  A value of 1 indicates a freeze only configuration.*/
    public byte HSID_CONFIG_TYPE_FREEZE_ONLY = 1;
    
	// Often we can treat a variety of inputs as a single purge type.  We allow the caller
	// to say exactly how they want the purge to work.
    public enum PurgeType {
    	/**
    	 * These values select the purgeType argument of getPurgeConfigurationBuffer.
    	 */
    	HS,      // Purge only the HS devices.
    	MM,		 // Purge only the MM devices.
    	DEFAULT; // Purge all types.
    }

	//
	// List of useful return codes for HSIB
	//
	
	/** HyperSwap enabled and ready. */
	public static final int HSIB_JAVA_RETURN_CODE_SUCESSFUL = 0;
	/**
	 * Java-side failure codes are negative, so they stay distinct from the success value 0.
	 */
	public static final int HSIB_JAVA_RETURN_CODE_INVALID_SESSION_STATE = -100;
	public static final int HSIB_JAVA_EXCEPTION = -101;
	public static final int HSIB_NULL_DEVICE_CONFIGURATION_STATE = -92;
	
	//
	// List of methods
	//
	
	/***
	 * Function to get a session configuration object.
	 * This method is used to retrieve a hyperswap configuration object.
	 * The configuration object is populated, but not marshelled into z/OS format.
	 * (unmarshalled)
	 * @param sessionName - The session name
	 * @param configType - The configuration type
	 * @param systemName - The system name
	 * @return the session configuration
	 */
	ZOSHyperswapSessionConfiguration getSessionConfiguration(String sessionName, byte configType, String systemName);

	/***
	 * Function to get a session configuration object, with two additional options.
	 * @param sessionName - The session name
	 * @param configType - The configuration type
	 * @param freezeOnly - first option flag
	 * @param clearAllPreset - second option flag
	 * @param systemName - The system name
	 * @return the session configuration
	 */
	ZOSHyperswapSessionConfiguration getSessionConfiguration(String sessionName, byte configType, boolean freezeOnly,
			boolean clearAllPreset, String systemName);

	/***
	 * Function to get the skeleton device configuration.
	 * This method is used to retrieve a minimum hyperswap configuration object to enable
	 * freeze only for a volume.
	 * @param devicePaths
	 * @param configType
	 * @return the device configuration
	 */
	ZOSHyperswapSessionConfiguration getDeviceConfiguration(String[] devicePaths, byte configType);

	/**
	 * Gets the byte array configuration to enable hyperswap.
	 * @param sessionName The session name 
	 * @param configType The configuration type
	 * @param systemName The system name
	 * @return The byte array configuration to enable hyperswap.
	 */
	byte[] getEnableHyperswapBuffer(String sessionName, byte configType, String systemName);

	/**
	 * Gets the byte array configuration to disable hyperswap.
	 * @param sessionName The session name
	 * @param configType The configuration type
	 * @param systemName The system name
	 * @return The byte array configuration to disable hyperswap.
	 */
	byte[] getDisableHyperswapBuffer(String sessionName, byte configType, String systemName);

	/**
	 * Gets the configuration to purge all sequence names of hyperswap.
	 * @param sessionName The session name
	 * @param configType The configuration type
	 * @param purgeType The purge type
	 * @param systemName The system name
	 * @param fullReset Whether a full reset is requested
	 * @return The configuration of all sequence names to purge hyperswap
	 */
	byte[] getPurgeConfigurationBuffer(String sessionName, byte configType, PurgeType purgeType, String systemName, boolean fullReset);

	/***
	 * Gets the byte array to perform a planned swap.  
	 * @param sessionName - Session name whos sequences will be swapped.
	 * @param configType 
	 * @param systemName
	 * @return the swap buffer
	 */
	byte[] getPerformSwapBuffer(String sessionName, byte configType, String systemName);

	/**
	 * Gets the buffer used to ping the HSIB.
	 * @return The ping buffer for the HSIB.
	 */
	byte[] getPingHSIBBuffer();

	/**
	 * Gets the buffer used to ping the HSIB given a sequence and session name.
	 * @param sequenceName the sequence name
	 * @param sessionName the session name
	 * @return The ping buffer for the HSIB.
	 */
	byte[] getPingHSIBBuffer(String sequenceName, String sessionName);

	/**
	 * Returns the session name from the short session name in the LSS list from a loadtest.
	 * @param shortSessionName the short session name.
	 * @param zosId
	 * @return The session name
	 */
	String getSessionNameFromShortSessionName(String shortSessionName, ZOSID zosId);

	/**
	 * Returns the sequence name from the short session name.
	 * @param sessionName 
	 * @param lssName
	 * @param zosId
	 * @return The sequence name.
	 */
	String getSequenceNameFromShortSessionName(String sessionName, String lssName, ZOSID zosId);

	/**
	 * Get the policy bits for a given session name.
	 * @param sessionName the session name
	 * @param lssName
	 * @return The session policy bits.
	 */
	byte getPolicyBits(String sessionName, String lssName);

	/**
	 * Get the policy bits currently set to default.
	 * @return The default policy bits for a session
	 */
	byte getPolicyBitDefaults();

	/**
	 * Send an event based upon the HSIB_ENABLEMENT_COMMAND packet.
	 * @param sessionName 
	 * @param status 
	 * @param systemName
	 */
	void processEnablementEvent(String sessionName, boolean status, String systemName);

	/**
	 * Gets the buffer that is specific to load test processing
	 * @param sesionName the session name
	 * @param configType the configuration type
	 * @param freezeOnly Indicates the configuration to be returned is a freeze only configuration.
	 * @param systemName the system name
	 * @param clearAllPreset
	 * @return the load test buffer
	 */
	byte[] getLoadTestBuffer(String sesionName, byte configType, boolean freezeOnly, String systemName, boolean clearAllPreset);

	/**
	 * 
	 * @param configurationSession
	 * @param zosId
	 * @param commandResult
	 * @param systemName
	 * @throws UnsupportedEncodingException
	 */
	void processLoadError(ZOSHyperswapSessionConfiguration configurationSession, ZOSID zosId,
			HSIBCommandResult commandResult, String systemName) throws UnsupportedEncodingException, IllegalArgumentException;

	/**
	 * Pings all sessions.
	 */
	void pingAllSessions();

	/**
	 * Get an array of all sequence names associated to a session.
	 * @param sessionName
	 * @return the sequence names
	 */
	String[] getSequencesForSessions(String sessionName);

	/**
	 * Wakes up the pinger.
	 */
	void wakeUpPinger();

	/**
	 * Based upon the contents of the return packet a determination is made as if HSIB is enabled.
	 * @param lastResponse - the last response that was passed to the ZOSHyperswapHandler 
	 * 
	 * @param hyperswapHandler
	 */
	void determineHSIBEnablement(ZOSHyperswapResponsePacket lastResponse, ZOSHyperswapHandler hyperswapHandler);

	/**
	 * Send an event based upon the PING return packet
	 * @param sessionName the session name
	 * @param lastResponse
	 * @param handler
	 * @param systemName the system name
	 */
	void processPingEvent(String sessionName, ZOSHyperswapResponsePacket lastResponse,
			ZOSHyperswapHandler handler, String systemName);

	/**
	 * Called to update the supported functions.
	 * 
	 * @param lastResponse
	 *            contains the last response
	 * @param handler
	 *            the zHyperswapHandler
	 */
	void updateSupportedFunctions(ZOSHyperswapResponsePacket lastResponse,
			ZOSHyperswapHandler handler);

	/**
	 * Process a successful configuration event.
	 * @param sessionName
	 * @param configurations 
	 * @param lastResponse
	 * @param systemName
	 */
	void configSucessfulEvent(String sessionName, List<?> configurations,
			ZOSHyperswapResponsePacket lastResponse, String systemName);

	/**
	 * 
	 * @param sessionName
	 * @param systemName
	 */
	void sendPurgeConfiguration(String sessionName, String systemName);

	/**
	 * @param sessionName
	 * @param systemName
	 */
	void processSwapEvent(String sessionName, String systemName);

	/**
	 * @param lastResponse
	 */
	void processLinkChangedEvent(ZOSHyperswapResponsePacket lastResponse);

	/**
	 * Simulate a disconnect a particular zOS Lpar.
	 * @param zosId
	 */
	void iosDisconnect(ZOSID zosId);
	
	/**
	 * Simulate a reconnect a particular zOS Lpar.
	 * @param zosId
	 */
	void iosReconnect(ZOSID zosId);

	void iosDisconnect(ZOSConnectionDescriptor connection);

	boolean isZOSHardenedFreezeSupported(IZOSConnectionMonitor zConn);

}
