/*
 * Exposes storage-device management as a JAX-RS resource under /storagedevices, where every
 * endpoint answers with a JSON string. Each request picks one of three hardware managers (ESS/DS,
 * SVC or XIV) from a type parameter or from the prefix of a device id. It then delegates to that
 * manager and serializes the outcome, either as a CmdResult through ServiceHelper.buildResultJSON
 * or as lists of maps through Obj2Json. Managers are fetched through getEssMgr, getSvcMgr and
 * getXivMgr, which poll CSM with pauses and throw NullPointerException when a manager never
 * appears. Several endpoints test isHardwareMgrRunning first and reply with message key IWNH1563E
 * instead. Apart from string constants, the one static field is the session manager, fetched once
 * when the class loads.
 */
package com.ibm.csm.server.api;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.GenericPathIdentification;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.ec.ess.ESSElementHelper;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.ServerConfigResults;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.iface.hw.IHwMgr;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.DeviceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.hw.svc.SvcManager;
import com.ibm.csm.server.hw.xiv.XIVManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.replication.csm.StorageSystemFactory;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.util.json.Obj2Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/storagedevices")
public class HardwareService
{
	/**
	 * Read once during class initialisation and shared by every request; only getSystemSessions
	 * and isStorageSystemInUse use it.
	 */
	private final static SessionMgr sessionMgr = CSM.getSessionMgr();
	
	/**
	 * Values accepted for the "type" parameter, compared with equalsIgnoreCase, so "xiv" and "XIV"
	 * both select the XIV manager.
	 */
	private final static String TYPE_ESS_DS	= "ESS-DS";
	private final static String TYPE_SVC     = "SVC";
	private final static String TYPE_XIV     = "XIV";

	/**
	 * Prefixes matched by isEssType against the part of a device id before the first colon, after
	 * upper-casing.
	 */
	private final static String DS_TYPE		= "DS";
    private final static String DS6K_TYPE 	= "DS6000";
    private final static String DS8K_TYPE 	= "DS8000";
    private final static String ESS_TYPE	= "ESS";
    private final static String HMC_TYPE	= "HMC";

    private final static String COLON		= ":";
	/**
	 * Substituted for either port of the eight-element ESS/DS form when that port field is absent
	 * from the request.
	 */
	private final static String DEFAULT_PORT = "2433";
	
	public HardwareService()
	{
	}

	@PUT
	@Consumes( MediaType.APPLICATION_FORM_URLENCODED )
	@Produces( MediaType.APPLICATION_JSON )
	public String addHardwareMapping(@FormParam( "type" ) String type,
			@FormParam( "deviceip" ) String deviceIp,
			@FormParam( "deviceport" ) String devicePort,
			@FormParam( "deviceusername" ) String deviceUsername,
			@FormParam( "devicepassword" ) String devicePassword,
			@FormParam( "seconddeviceip" ) String secondDeviceIp,
			@FormParam( "seconddeviceport" ) String secondDevicePort,
			@FormParam( "seconddeviceusername" ) String secondDeviceUsername,
			@FormParam( "seconddevicepassword" ) String secondDevicePassword) throws Exception
	{
		// Registers a device with the manager chosen by type; a null type throws at the first
		// equalsIgnoreCase, before any manager is touched.
		final String METHOD = "addHardwareMapping";
		
		ServerMappingResult result = null;
		String[] deviceParms = null;
		
		result = new ServerMappingResult();		
		if ( type.equalsIgnoreCase( TYPE_ESS_DS ) )
		{
			// The presence of a second username selects the layout: with it, eight slots hold ip,
			// port, user and password for each of two devices; without it, ports are not sent at
			// all.
			if (secondDeviceUsername != null)
			{
				if (devicePort == null)
				{
					devicePort = DEFAULT_PORT;
				}
				
				if (secondDevicePort == null)
				{
					secondDevicePort = DEFAULT_PORT;
				}
				
				deviceParms = new String[8];
				deviceParms[0] = deviceIp;
				deviceParms[1] = devicePort;
				deviceParms[2] = deviceUsername;
				deviceParms[3] = devicePassword;		
				deviceParms[4] = secondDeviceIp;
				deviceParms[5] = secondDevicePort;
				deviceParms[6] = secondDeviceUsername;
				deviceParms[7] = secondDevicePassword;
			}
			else
			{
				// Here positions 0 to 3 hold first ip, user, password and second ip, in a
				// different order from the eight-slot form.
				deviceParms = new String[5];
				deviceParms[0] = deviceIp;
				deviceParms[1] = deviceUsername;
				deviceParms[2] = devicePassword;
				deviceParms[3] = secondDeviceIp;
			}
			
			ESSManager essMgr = null;
			try
			{
				// getEssMgr can block for about 30 seconds before throwing; catching the exception
				// turns a missing manager into a null, so the client gets IWNH1563E with the
				// device ip as insert rather than an error.
				essMgr = getEssMgr();
			}
			catch ( NullPointerException e )
			{
				Log.exception( this, METHOD, e );
			}
			
			if ( essMgr != null )
				result = getEssMgr().addHardwareMapping( deviceParms );
			else
			{
				result.setInserts( new String[]
				{ deviceIp } );
				result.setMsgKey( "IWNH1563E" );
			}
		}
		else if ( type.equalsIgnoreCase( TYPE_XIV ) )
		{			
			XIVManager xivMgr = null;
			try
			{
				xivMgr = getXivMgr();
			}
			catch ( NullPointerException e )
			{
				Log.exception( this, METHOD, e );
			}
			
			// XIV takes user, password and ip as separate arguments, in that order, instead of an
			// array.
			if ( xivMgr != null )
				result = getXivMgr().addHardwareMapping( deviceUsername, devicePassword, deviceIp );
			else
			{
				result.setInserts( new String[]
				{ deviceIp } );
				result.setMsgKey( "IWNH1563E" );
			}
		}
		else if ( type.equalsIgnoreCase( TYPE_SVC ) )
		{
			// SVC takes a three-element array of ip, user and password, with no port.
			deviceParms = new String[3];
			deviceParms[0] = deviceIp;
			deviceParms[1] = deviceUsername;
			deviceParms[2] = devicePassword;
			
			SvcManager svcMgr = null;
			try
			{
				svcMgr = getSvcMgr();
			}
			catch ( NullPointerException e )
			{
				Log.exception( this, METHOD, e );
			}
			
			if (svcMgr != null)
				result = getSvcMgr().addHardwareMapping( deviceParms );
			else
			{
				result.setInserts( new String[]
				{ deviceIp } );
				result.setMsgKey( "IWNH1563E" );
			}
		}
		else 
		{
			// An unrecognised type is reported with message IWNH1633E and the type itself as the
			// insert.
			result.setInserts( new String[]
                  			{ type } );
        	result.setMsgKey( "IWNH1633E" );
		}

		// Every branch reaches here with a ServerMappingResult, serialized as msg, timestamp and
		// inserts.
		String jsonResult = ServiceHelper.buildResultJSON( result );
		
		Log.exit( this, METHOD, jsonResult );
		
		return jsonResult;
	}

	@GET
	@Produces( MediaType.APPLICATION_JSON )
	public String queryHardwareMappings(@QueryParam( "type" ) String type) throws Exception
	{
		final String METHOD = "queryHardwareMapping";
		
		// Returns a JSON array of maps, one per storage system, each built by
		// StorageSystem.buildJSONMap.
		Log.entry( this, METHOD, type );
		
		String jsonResult = null;

		// All three managers must be available even when the type asks for one. On failure the
		// reply is a single result object, not an array.
		if ( !isHardwareMgrRunning() )
		{
			CmdResult result = new CmdResult();
			result.setMsgKey( "IWNH1563E" );

			jsonResult = ServiceHelper.buildResultJSON( result );
			Log.exit( this, METHOD, jsonResult );
			
			return jsonResult;
		}
		
		List<Map<String, Object>> hardwareMappings = new ArrayList<Map<String, Object>>();
		// With no type, ESS systems come first, then SVC, then XIV, all appended to one list.
		if (type == null)
		{
			queryHardwareMapping( hardwareMappings, getEssMgr().queryHardwareMapping() );
			queryHardwareMapping( hardwareMappings, getSvcMgr().queryHardwareMapping() );
			queryHardwareMapping( hardwareMappings, getXivMgr().getStorageSystemsWithRemoteInfo() );
		}
		else if ( type.equalsIgnoreCase( TYPE_SVC ) )
		{
			queryHardwareMapping( hardwareMappings, getSvcMgr().queryHardwareMapping() );
		}
		else if ( type.equalsIgnoreCase( TYPE_XIV ) )
		{
			queryHardwareMapping( hardwareMappings, getXivMgr().getStorageSystemsWithRemoteInfo() );
		}
		else
		{
			// Any type other than SVC or XIV, including ESS-DS and unknown strings, falls through
			// to the ESS manager.
			queryHardwareMapping( hardwareMappings, getEssMgr().queryHardwareMapping() );
		}
				
		jsonResult = Obj2Json.toJson( hardwareMappings ).serialize();
				
		Log.exit( this, METHOD, jsonResult );
		
		return jsonResult;
	}

	@DELETE
	@Path( "/{id}" )
	@Produces( MediaType.APPLICATION_JSON )
	public String removeHardwareMapping(@PathParam( "id" ) String device)
			throws Exception
	{
		// The prefix of the id picks the manager: XIV is tested first, then SVC, and everything
		// else goes to ESS. For example "xiv:abc" upper-cases to "XIV" and goes to the XIV
		// manager.
		final String METHOD = "removeHardwareMapping";
		String jsonResult = null;
		CmdResult result = null;

		if ( !isHardwareMgrRunning() )
		{
			result = new CmdResult();
			result.setMsgKey( "IWNH1563E" );
			result.setInserts( new String[]
			{ device } );

			jsonResult = ServiceHelper.buildResultJSON( result );
			Log.exit( this, METHOD, jsonResult );
			return jsonResult;
		}

		if (isXIVType( device ) )
		{
			result = getXivMgr().removeStorageSystem( device );
		}
		else if ( isSVCType( device ) )
		{
			result = getSvcMgr().removeStorageSystem( device );
		}
		else
		{
			result = getEssMgr().removeStorageSystem( device );
		}

		jsonResult = ServiceHelper.buildResultJSON( result );
		Log.exit( this, METHOD, jsonResult );

		return jsonResult;
	}

	@POST
	@Path( "/{id}" )
	@Produces( MediaType.APPLICATION_JSON )
	@Consumes( MediaType.APPLICATION_FORM_URLENCODED )
	public String updateSiteLocationForStorageSystem(@PathParam( "id" ) String deviceId,
			@FormParam( "location" ) String location ) throws Exception
	{
		final String METHOD = "updateSiteLocationForStorageSystem";
		
		Log.entry( this, METHOD, deviceId, location );
		
		// The XIV manager is used whatever the id prefix, reached through the IHwMgr interface.
		IHwMgr hwMgr = getXivMgr();

		CmdResult result = hwMgr.updateSiteLocationForStorageSystem( deviceId, location );
		String jsonResult = ServiceHelper.buildResultJSON( result );
		
		Log.exit( this, METHOD, jsonResult );

		return jsonResult;
	}

	// get session names by boxname
	@GET
	@Path( "/{id}/sessions" )
	@Produces( MediaType.APPLICATION_JSON )
	public String getSystemSessions(@PathParam( "id" ) String Id) throws Exception
	{
		final String METHOD = "getSystemSessions";
		
		Log.entry( this, METHOD, Id );
		
		// Session names come back from DeviceInfo.getDeviceNames and are serialized as a JSON
		// array of strings.
		DeviceInfo devicInfo = sessionMgr.getSystemSessions( Id );
		String[] sessionNames = devicInfo.getDeviceNames();

		Log.exit( this, METHOD );

		return Obj2Json.toJson( sessionNames ).serialize();
	}

	@GET
	@Path( "/{id}/isinuse" )
	@Produces( MediaType.APPLICATION_JSON )
	public String isStorageSystemInUse( @PathParam( "id" ) String Id ) throws Exception
	{
		final String METHOD = "isStorageSystemInUse";
		
		Log.entry( this, METHOD, Id );
		
		boolean inUse = sessionMgr.isStorageSystemInUse( Id );
		
		Log.exit( this, METHOD, inUse );
		
		// Serialized as a bare JSON boolean rather than a result object.
		return Obj2Json.serializeBoolean( inUse );
	}

	@PUT
	@Path( "/{id}/refreshconfig" )
	@Produces( MediaType.APPLICATION_JSON )
	public String refreshStorageSystemConfig( @PathParam( "id" ) String deviceId ) throws Exception
	{
		final String METHOD = "refreshStorageSystemConfig";

		Log.entry( this, METHOD, deviceId );

		CmdResult result = null;

		// The same prefix rules as removeHardwareMapping decide which manager refreshes the
		// configuration.
		IHwMgr hwMgr = getHwMgr( deviceId );

		result = hwMgr.refreshStorageSystemConfig( deviceId );

		String jsonResult = ServiceHelper.buildResultJSON( result );

		Log.exit( this, METHOD, jsonResult );

		return jsonResult;
	}
	
	@GET
	@Path( "/paths" )
	@Produces( MediaType.APPLICATION_JSON )
	public String queryAllGenericPaths() throws Exception
	{
		// Collects paths from ESS, SVC and XIV in that order into one flat array. A manager that
		// never appears throws out of the whole request after its wait.
		final String METHOD = "queryAllGenericPaths";
		Log.entry( this, METHOD );
		
		List<Map<String, Object>> genericPathIdList = new ArrayList<Map<String, Object>>();

		buildGenericPaths( getEssMgr(), genericPathIdList );
		buildGenericPaths( getSvcMgr(), genericPathIdList );
		buildGenericPaths( getXivMgr(), genericPathIdList );
		
		Log.exit( this, METHOD );

		return Obj2Json.toJson( genericPathIdList ).serialize();
	}

	private void buildGenericPaths( IHwMgr hwMgr, List<Map<String, Object>> genericPathIdList )
			throws CSMException
	{
		final String METHOD = "buildGenericPaths";
		
		Log.entry( this, METHOD );
		
		GenericPathStateResult result = hwMgr.queryAllGenericPaths();
		
		// A null result or a null path array adds nothing, so that manager simply contributes no
		// entries.
		if ( result != null )
		{
			GenericPathIdentification[] genericPathIds = result.getThePaths();		
		
			if ( genericPathIds != null )
			{
				for (GenericPathIdentification genericPathIdentification : genericPathIds)
				{
					Map<String, Object> map = new HashMap<String, Object>();
							
					int detailedState = genericPathIdentification.getDetailedState();
					String elementID = genericPathIdentification.getElementID();
					String elementKey = genericPathIdentification.getElementKey();
					int numberofErrorPaths = genericPathIdentification.getNumberOfErrorPaths();
					int numberofGoodPaths = genericPathIdentification.getNumberOfGoodPaths();
					int numberofPaths = genericPathIdentification.getNumberOfPaths();
					String pathSourceID = genericPathIdentification.getPathSourceID();
					String pathTargetID = genericPathIdentification.getPathTargetID();
					int pathType = genericPathIdentification.getPathType();
					int state = genericPathIdentification.getState();
					String storageType = genericPathIdentification.getStorageType();
					
					// These lowercase keys are the field names clients read from the JSON, so
					// renaming one changes the response format.
					map.put( "detailedstate", detailedState );
					map.put( "elementid", elementID );
					map.put( "elementkey", elementKey );
					map.put( "numberoferrorpaths", numberofErrorPaths );
					map.put( "numberofgoodpaths", numberofGoodPaths );
					map.put( "numberofpaths", numberofPaths );
					map.put( "pathsourceid", pathSourceID );
					map.put( "pathtargetid", pathTargetID );
					map.put( "pathtype", pathType );
					map.put( "state", state );
					map.put( "storagetype", storageType );
						
					genericPathIdList.add( map );
				}
			}			
		}
	}

	/**
	 * Prefix order matters: XIV is checked before SVC, and any id matching neither is sent to ESS.
	 */
	private IHwMgr getHwMgr(String deviceId) throws NullPointerException
	{
		if (isXIVType( deviceId ) )
		{
			return getXivMgr();
		}
		else if ( isSVCType( deviceId ) )
		{
			return getSvcMgr();
		}
		else
		{
			return getEssMgr();
		}
	}
	
	/**
	 * Looks the manager up once, then up to ten more times with 3-second sleeps, about 30 seconds
	 * at most. An interrupted sleep is logged and the loop moves on to the next attempt. The
	 * method never returns null; callers rely on catching NullPointerException instead.
	 */
	private static ESSManager getEssMgr() throws NullPointerException
	{
		final String METHOD = "getEssMgr";
		
		ESSManager essMgr = CSM.getEssHwMgr();
		int attempts = 0;

		// wait for the manager to become available, then retry
		while (essMgr == null && attempts < 10)
		{
			try
			{
				Thread.sleep( 3000L );
			}
			catch ( InterruptedException e )
			{
				Log.exception( HardwareService.class, METHOD, e );
			}

			attempts++;
			
			essMgr = CSM.getEssHwMgr();
		}
		if ( essMgr == null )
		{
			throw new NullPointerException( "ESS manager is null." );
		}
		return essMgr;
	}
	
	/**
	 * Same polling scheme as getEssMgr, applied to the XIV manager: eleven lookups and ten
	 * 3-second sleeps at most.
	 */
	private static XIVManager getXivMgr() throws NullPointerException
	{
		final String METHOD = "getXivMgr";
		
		XIVManager xivMgr = CSM.getXivHwMgr();
		int attempts = 0;

		while (xivMgr == null && attempts < 10)
		{
			try
			{
				Thread.sleep( 3000L );
			}
			catch ( InterruptedException e )
			{
				Log.exception( HardwareService.class, METHOD, e );
			}

			attempts++;
			
			xivMgr = CSM.getXivHwMgr();
		}
		if ( xivMgr == null )
		{
			throw new NullPointerException( "XIV manager is null." );
		}
		return xivMgr;
	}
	
	/**
	 * Same polling scheme as getEssMgr, applied to the SVC manager.
	 */
	private static SvcManager getSvcMgr() throws NullPointerException
	{
		final String METHOD = "getSvcMgr";
		
		SvcManager svcMgr = CSM.getSvcHwMgr();
		int attempts = 0;

		while ( ( svcMgr == null ) && ( attempts < 10 ) )
		{
			try
			{
				Thread.sleep( 3000L );
			}
			catch ( InterruptedException e )
			{
				Log.exception( HardwareService.class, METHOD, e );
			}

			attempts++;
			
			svcMgr = CSM.getSvcHwMgr();
		}
		if ( svcMgr == null )
		{
			throw new NullPointerException( "SVC manager is null." );
		}

		return svcMgr;
	}
	
	/**
	 * Convert the server configs to storage systems and add their JSON maps
	 */
	private void queryHardwareMapping(List<Map<String, Object>> hardwareMappings, ServerConfigResults results ) throws IOException
	{
		// Converts the ServerConfig array into StorageSystem objects through StorageSystemFactory,
		// then reuses the collection overload.
		ServerConfig[] serverConfigs = results.getServerConfig();
		Collection<StorageSystem> systems = StorageSystemFactory.convertStorageSystems( serverConfigs );
		
		queryHardwareMapping( hardwareMappings, systems );
	
		return;
	}
	
	/**
	 * Appends to the caller's list without clearing it, which is how queryHardwareMappings merges
	 * several managers into one array.
	 */
	private void queryHardwareMapping(List<Map<String, Object>> hardwareMappings, Collection<StorageSystem> systems )
	{
		// go through list and build JSON object
		for ( StorageSystem s : systems )
		{
	        Map<String, Object> map = s.buildJSONMap();
			hardwareMappings.add( map );
		}
	}
	
	/**
	 * Check to see if the storage managers are running/connected
	 * 
	 * @return true if all storage managers are available
	 */
	private boolean isHardwareMgrRunning()
	{
		// Checks ESS, SVC, then XIV and returns false at the first getter that throws. In the
		// worst case the three waits add up to about 90 seconds.
		try
		{
		if ( getEssMgr() == null)
		{
			return false;
		}

		if ( getSvcMgr() == null)
		{
			return false;
		}
		
		if ( getXivMgr() == null)
		{
			return false;
		}

		return true;
		}
		catch ( NullPointerException e )
		{
			return false;
		}
	}
	
	/**
	 * 
	 * We filter the request based on the prefix in the storage system name
	 * 
	 * @param device storage system name
	 * 
	 */  
	private boolean isEssType( String device )
    {
		// Only the text before the first colon counts. After upper-casing, "ds8000:x" matches
		// DS8K_TYPE, while an id without a colon is compared whole.
		String devId = device;
		
    	if ( hasColon( device ) )
    	{
           	String[] splitResult = device.split( COLON );
           	devId = splitResult[0];         
    	}
    
    	devId = devId.toUpperCase();
        boolean isEss = devId.equals( ESS_TYPE ) ||
        				devId.equals( DS6K_TYPE ) ||
        				devId.equals( DS8K_TYPE ) ||
        				devId.equals( DS_TYPE );
        
        return isEss; 
	}
	
	 protected boolean isHMCType( String device )
	    {
	    	// Compares the prefix with HMC_TYPE ignoring case, so "hmc:1" and "HMC" both match.
	    	String compareString = device;
	

	    	if ( hasColon( device ) )
	    	{
	           	String[] splitResult = device.split( COLON );
	           	compareString = splitResult[0];
	    	}
	    	
	        boolean isHMC = compareString.equalsIgnoreCase( HMC_TYPE );

	        return isHMC; 
		}
	
	private boolean isSVCType( String device )
    {
		// String.split treats the separator as a regular expression; an id without it yields
		// itself as prefix[0]. The comparison against the constants is case-sensitive.
		String[] prefix = device.split( SVCECConstants.stringSeparator() );
		Collection<String> deviceTypeConstants = SVCECConstants.deviceTypeConstants();
		
		return deviceTypeConstants.contains( prefix[0] );
	}

	private boolean isXIVType( String device )
	{
		// Unlike isSVCType, this splits on a colon and upper-cases, so "xiv:abc" matches but
		// "XIVABC" does not.
		String compareString = device;
		

		if ( hasColon( device ) )
		{
			String[] splitResult = device.split( COLON );
			compareString = splitResult[0];
		}

		boolean isXIV = compareString.toUpperCase().equals( TYPE_XIV );

		return isXIV; 
	}
	
	/**
	 * A null input throws here, so every isXxxType check needs a non-null id.
	 */
	private boolean hasColon( String input )
    {
    	return input.contains( COLON );
    }
		
	@GET
	@Path( "/paths/{id}" )
	@Produces( MediaType.APPLICATION_JSON )
	public String queryAllPaths( @PathParam( "id" ) String deviceId) throws Exception
	{
		// Queries ESS paths only and returns every field of each path as a map.
		final String METHOD = "queryAllPaths";
		Log.entry( this, METHOD );
		
		// If the id finds no paths, the lookup is repeated with the ESS name that ESSElementHelper
		// derives from the id.
		ESSPathIdentification[] ESSPathIds = getPaths( deviceId );
		
		// if no paths found with received deviceId, try with the ESS name
		if(ESSPathIds.length == 0)
		{
			ESSPathIds = getPaths( ESSElementHelper.getESSName( deviceId ) );
		}
		
		List<Map<String, Object>> genericPathIdList = new ArrayList<Map<String, Object>>();
		
		for (ESSPathIdentification essPathIdentification : ESSPathIds)
		{
			Map<String, Object> map = new HashMap<String, Object>();
					
			String elementID = essPathIdentification.getElementID();
			String elementKey = essPathIdentification.getElementKey();
			int numberofErrorPaths = essPathIdentification.getNumberOfErrorPaths();
			int numberofGoodPaths = essPathIdentification.getNumberOfGoodPaths();
			int numberofPaths = essPathIdentification.getNumberOfPaths();
			String pathString = essPathIdentification.getPathString();
			int pathType = essPathIdentification.getPathType();
			String sourceBoxName = essPathIdentification.getSourceBoxName();
			int sourceLSS = essPathIdentification.getSourceLSS();
			int sourceMachineType = essPathIdentification.getSourceMachineType();
			String sourcePlantofManufacturer = essPathIdentification.getSourcePlantOfManufacture();
			int sourceSSID = essPathIdentification.getSourceSSID();
			String sourceWWWN = essPathIdentification.getSourceWWNN();
			int state = essPathIdentification.getState();
			String storageType = essPathIdentification.getStorageType();
			String targetBoxName = essPathIdentification.getTargetBoxName();
			// Port data is flattened to comma-joined strings; for example states {1,0,2} become
			// "1,0,2".
			String pathPortStates = parseInts(essPathIdentification.getPathPortStates());
			String pathSourcePorts = parseStrings(essPathIdentification.getPathSourcePortsAsStrings());
			String pathTargetPorts = parseStrings(essPathIdentification.getPathTargetPortsAsStrings());
			int targetLSS = essPathIdentification.getTargetLSS();
			int targetMachineType = essPathIdentification.getTargetMachineType();
			String targetPlantofManufacturer = essPathIdentification.getTargetPlantOfManufacture();
			int targetSSID = essPathIdentification.getTargetSSID();
			String targetWWNN = essPathIdentification.getTargetWWNN();

			map.put( "elementid", elementID );
			map.put( "elementkey", elementKey );
			map.put( "numberoferrorpaths", numberofErrorPaths );
			map.put( "numberofgoodpaths", numberofGoodPaths );
			map.put( "numberofpaths", numberofPaths );
			map.put( "pathstring", pathString );
			map.put( "pathtype", pathType );
			map.put( "sourceboxname", sourceBoxName );
			map.put( "sourcelss", sourceLSS );
			map.put( "sourcemachinetype", sourceMachineType );
			map.put( "sourceplantofmanufacturer", sourcePlantofManufacturer );
			map.put( "sourcessid", sourceSSID );
			map.put( "sourcewwwn", sourceWWWN );
			map.put( "state", state );
			map.put( "storagetype", storageType );
			map.put( "targetboxname", targetBoxName );

			map.put( "pathportstates", pathPortStates );
			map.put( "pathsourceports", pathSourcePorts );
			map.put( "pathtargetports", pathTargetPorts );
			
			map.put( "targetlss", targetLSS );
			map.put( "targetmachinetype", targetMachineType );
			map.put( "targetplantofmanufacturer", targetPlantofManufacturer );
			map.put( "targetssid", targetSSID );
			map.put( "targetwwwn", targetWWNN );
			
			genericPathIdList.add( map );
		}
				
		Log.exit( this, METHOD );

		return Obj2Json.toJson( genericPathIdList ).serialize();
	}

	private String parseInts(int[] ints)
	{
		// Appends each value followed by a comma, then strips the final comma when there was at
		// least one element. For {3,7} it builds "3,7," and returns "3,7"; null or empty input
		// gives "".
		String retVal = "";
		if (ints != null)
		{
			int i = 0;
			for (i = 0; i < ints.length; i++)
			{
				retVal += ints[i] + ",";
			}
			
			if (i > 0)
			{
				retVal = retVal.substring( 0, retVal.length() - 1 );
			}
		}
		return retVal;
	}

	private String parseStrings(String[] strings)
	{
		// Same joining as parseInts; string concatenation turns a null element into the text
		// "null".
		String retVal = "";
		if (strings != null)
		{
			int i = 0;
			for (i = 0; i < strings.length; i++)
			{
				retVal += strings[i] + ",";
			}
			
			if (i > 0)
			{
				retVal = retVal.substring( 0, retVal.length() - 1 );
			}
		}
		return retVal;
	}
	
	private ESSPathIdentification[] getPaths( String sourceBoxName )
	{
		// Goes straight to the ESS manager, so it shares getEssMgr's wait and its exception when
		// that manager is missing.
		ESSPathStateResult r = getEssMgr().queryAllPaths( sourceBoxName );
		
		ESSPathIdentification[] ESSPathIds = r.getThePaths();
		
		return ESSPathIds;
	}
	
}
