/*
 * Runs device discovery on z/OS by sending command buffers through an IZOSCCWPipeWrapper and
 * parsing the returned area into ZOSFDSDHeader objects. Each buffer starts with an EBCDIC
 * eyecatcher. discover first sends an offline discovery (command 6) when the interval has passed
 * or on revalidate. It then sends an OEM discovery (command 11), retrying while the code is 904,
 * and polls for results with command 12 until data arrives or DISCOVERY_TIMEOUT ends. A successful
 * result is held in a soft-reference cache for MAX_CACHE_TIME, and also permanently when
 * usePermCache is set. The cache fields are shared state, guarded by the synchronized discover and
 * setUsePermCache methods.
 */
package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/*
 * Title:  This class is used to perform discovery on z/OS
 */

public class ZOSDiscoveryHelper implements ZOSSDMConstants
{

	/**
	 * EBCDIC code page used for the eyecatchers
	 */
	public static final String EBCDIC_ENCODING            = "Cp1047";

	/**
	 * Each eyecatcher is 12 characters, so it encodes to 12 single-byte Cp1047 bytes; that is why
	 * the flag byte used by both discovery buffers is index 12.
	 */
	public static final String OEM_DISCOVERY_EYECATCHER = "StartOEMDisc";

	public static final String OFFLINE_DISCOVERY_EYECATCHER = "StartOffline";

	public static final String GET_DISCOVERY_RESULTS_EYECATCHER = "GetOEM";

	 /**
	  * The value is in milliseconds (1,800,000 by default) and can be replaced by the maxCacheTime
	  * property; a soft-cached result is reused only while lastDiscoveryTime + MAX_CACHE_TIME >=
	  * now.
	  */
	 private long MAX_CACHE_TIME = 1000 * 60 * 30 /* 30 minutes */;

	/**
	 * Set when a discovery yields headers; the constructor also sets it to now for a native zosid.
	 */
	private long lastDiscoveryTime = 0;
	
	 /**
	  * Total polling window in milliseconds for command 12 results, measured from the first poll;
	  * the discoveryTimeout property can override it.
	  */
	 private long DISCOVERY_TIMEOUT = 1000 * 60 * 15 /* 15 minutes */;
	
	/**
	 * When true, the first result with headers is kept in permResult and returned by every later
	 * discover call, whatever useCache or revalidate say.
	 */
	private boolean usePermCache = false;

	/**
	 * Width of the per-entry total size field that findTrimLength reads.
	 */
	private static final int NUM_BYTES_START	                          = 4;

	private static final int OEM_DISCOVERY_BUFFER_SIZE         = 20;
	
	private static final int OFFLINE_DISCOVERY_BUFFER_SIZE = 16;

	/**
	 * Flag byte directly after the 12-byte OEM eyecatcher inside the 20-byte buffer.
	 */
	private static final int REQUESTED_DISCOVERY_TYPE_BYTE    = 12;

	protected static final int REQUESTED_DISCOVERY_TYPE_ALL_BIT     = 0;

	protected static final int REQUESTED_DISCOVERY_TYPE_NON_IBM_BIT = 1;

	protected static int REQUESTED_DISCOVERY_TYPE_SPECIFIC_BIT = 2; 	
	
	// time of the last offline discovery
	private long lastOfflineDiscovery = 0;
	 
	private static final long DEFAULT_OFFLINE_DISCOVERY_INTERVAL = 1000 * 60 * 15; // 15 minutes
	
	/**
	 * Minimum gap between offline discoveries; lastOfflineDiscovery starts at 0, so the first
	 * discover call always sends one.
	 */
	private long OFFLINE_DISCOVERY_INTERVAL = DEFAULT_OFFLINE_DISCOVERY_INTERVAL;	

	/**
	 * getNumberOfResults returns this constant, so buildZOSFDSDHeaders parses exactly one entry.
	 */
	public static final int NUMBER_OF_RESULTS = 1; //default

	/**
	 * A soft reference lets the garbage collector reclaim the cached result; if get() returns
	 * null, discover runs a new discovery.
	 */
	private SoftReference<ZOSDiscoveryResult> savedHelper = null;
	
	private ZOSDiscoveryResult permResult = null;

	private IZOSCCWPipeWrapper ccwPipe = null;
	
	final private ZOSID zosid;
	
	/**
	 * Defaults are replaced from <server.root, else user.dir, else
	 * .>/properties/TPCROEMDiscovery.properties. A missing file keeps every default. Properties
	 * are read in order, so a bad number stops at that key: keys before it keep their new values
	 * and keys after it keep their defaults.
	 */
	public ZOSDiscoveryHelper(IZOSCCWPipeWrapper _ccwPipe, ZOSID zosid)
	{
		this.zosid = zosid;
		
		 final String METHOD_NAME = "ZOSDiscoveryHelper<init>";
		
		 this.ccwPipe = _ccwPipe;
		
		 String WAS_HOME = System.getProperty("server.root", System.getProperty("user.dir", "."));
		
		 String DIRECTORY_SEPARATOR = System.getProperty("file.separator","/");
		
		 String PROPERTY_FILE_DIRECTORY = "properties";
		
		 String PROPERTY_FILE_LOCATION = WAS_HOME + DIRECTORY_SEPARATOR
		
		 + PROPERTY_FILE_DIRECTORY;
		
		 Logger.info(this, METHOD_NAME, "PROPERTY_FILE_LOCATION = " + PROPERTY_FILE_LOCATION);
		
		 java.io.InputStream in = null;
		
		 try
		
		 {
		
		 in = new java.io.FileInputStream(PROPERTY_FILE_LOCATION +
		
		 DIRECTORY_SEPARATOR + "TPCROEMDiscovery.properties");
		
		 java.util.Properties p = new java.util.Properties();
		
		 p.load(in);
		
		 usePermCache = Boolean.valueOf(p.getProperty("usePermCache", "false").trim()).booleanValue();
		
		 // Milliseconds, so 1800000 equals the 30-minute default.
		 MAX_CACHE_TIME =
		
		 Long.valueOf(p.getProperty("maxCacheTime", "1800000").trim()).longValue();
		
		 DISCOVERY_TIMEOUT =
		
		 Long.valueOf(p.getProperty("discoveryTimeout",
		
		 "900000").trim()).longValue();		
		
			OFFLINE_DISCOVERY_INTERVAL = Long.valueOf(p.getProperty("offlineDiscoveryInterval",Long.toString(DEFAULT_OFFLINE_DISCOVERY_INTERVAL))).longValue();		
		
		 }
		
		 catch (java.io.FileNotFoundException e)
		
		 {
		
		 //expected.  not necessary to tell anyone. The properties files is not
			
		//required
		
		 }
		
		 catch (java.io.IOException e)
		
		 {
		
		 Logger.exception(this, METHOD_NAME, e);
		
		 } catch (NumberFormatException e) {
			
			 Logger.exception(this, METHOD_NAME, e);
		 }
		
		 finally {
		
		 if (in != null) {
		
		 try {
		
		 in.close();
		
		 } catch (IOException ioe) {
		
		 Logger.exception(this, METHOD_NAME, ioe);
		
		 }
		
		 }
		
		 }
		
		 

		 //Force initialize variables that are used in getLastDiscoveryTime();
		if(zosid.isNative())
		{
			this.lastDiscoveryTime = System.currentTimeMillis();
		}

		 Logger.info(this, METHOD_NAME, "use perm cache = " + usePermCache + ", timeout = " + 
		
		 this.DISCOVERY_TIMEOUT + ", cache time = " + this.MAX_CACHE_TIME) ;
	}
	
	protected IZOSCCWPipeWrapper createZOSCCWPipeWrapper()
	{
		return ZOSCCWPipeWrapper.getInstance();
	}
	
	/**
	 * Same as discover(useCache, false).
	 */
	public synchronized ZOSDiscoveryResult discover(boolean useCache)
	{
		return discover(useCache, false);
	}
	/**
	 * Method discover Issues the necessary calls on z/OS to get discovery results
	 * 
	 * @return ZOSDiscoveryResult
	 */
	public synchronized ZOSDiscoveryResult discover(boolean useCache, boolean revalidate)
	{
		final String METHOD_NAME = "discover";

		// The permanent cache is checked first, so revalidate cannot bypass it.
		if (this.usePermCache
				&& this.permResult != null)
		{
			Logger.info(this, METHOD_NAME, "Pernamently Cached version being returned");
			return this.permResult;
		}
	
		ZOSDiscoveryResult result = null;
		// Example: after a discovery at time t with the default cache time, a call at t+1,799,999
		// ms returns the cached result and one at t+1,800,001 ms runs discovery again.
		if (!revalidate 
						&& useCache 
						&& this.savedHelper != null 
						&& (this.lastDiscoveryTime + this.MAX_CACHE_TIME) >= System.currentTimeMillis())
		{
			if ((result = this.savedHelper.get()) != null)
			{
				Logger.info(this,METHOD_NAME,"Cached version being returned");
				return result;
			}
		}

		ZOSFDSDHeader[] headers = null;
		result = new ZOSDiscoveryResult();
		int returnCode = 0;
		try
		{

			// Before issuing a normal discovery, perform an offline discovery so that
			// discovery covers devices that are offline.
			long currentTime = System.currentTimeMillis();

			//only issue it if it exceeds the OFFLINE_DISCOVERY_INTERVAL or if we are revalidating
			if (((lastOfflineDiscovery + OFFLINE_DISCOVERY_INTERVAL) <= currentTime) || revalidate)
			{
				// Its return code is ignored, and lastOfflineDiscovery advances even when the
				// command fails.
				this.issueSDMOfflineDiscovery(revalidate);
				lastOfflineDiscovery = currentTime;
			}
			
			
			List<ZOSFDSDHeader> headers2 = new ArrayList<ZOSFDSDHeader>();
			ZOSFDSDHeader[] mergedHeaders = null;

			SDMOEMResult sdmOEMResult = null;

			//issue SDM OEM command
			returnCode = this.issueSDMDiscovery();
			final int MAX_RETRIES = 100;
						
			// The code comment reads 904 as SDM not yet running; up to 100 retries 10 seconds
			// apart cover about 1000 seconds, and an interrupt is only logged.
			if (returnCode == 904)
			{
				// SDM is not running so lets wait for it to startup and then kick off discovery
				for (int tries = 0;
						(returnCode == 904)
							&& (tries < MAX_RETRIES);
									tries++)
				{
					try
					{
						Logger.info(this, METHOD_NAME, "SDM is not yet running --- wait 10 seconds and try again");
						Thread.sleep(10000);
					}
					catch (InterruptedException ie)
					{
						Logger.exception(this, METHOD_NAME, ie);
					}
					returnCode = issueSDMDiscovery();
				}
			}

			// Any nonzero code ends up here, including 904 once the retries run out.
			if (returnCode != 0)
			{
				Logger
					.error(
						this,
						METHOD_NAME,
						"zCommand 11 failed with return code = "
							+ returnCode);

				result.setReturnCode(returnCode);

				result.setSuccessful(false);

				return result;
			}
			
			////////////////////////////////////////////////////
			// We successfully issued SDM Discover request 
			///////////////////////////////////////////////////

			sdmOEMResult =  issueSDMDicoveryResults();
			
			Logger.info(this, METHOD_NAME, sdmOEMResult.toString());
			
			returnCode = sdmOEMResult.getReturnCode();

			// Polling keeps waiting on these three codes, so reaching here means DISCOVERY_TIMEOUT
			// ran out while one of them was still returned.
			if (returnCode == 923 || 
					returnCode == 111 ||
					returnCode == 110)
			{
				Logger.error(this, METHOD_NAME, "Timeout: No results returned");
				result.setReturnCode(returnCode);

				result.setSuccessful(false);

				return result;
			}
			else if (returnCode != 0)
			{
				Logger.error(
						this,
						METHOD_NAME,
						"zCommand 12 failed with return code = "
						+ returnCode);

				result.setReturnCode(returnCode);

				result.setSuccessful(false);

				return result;
			}

			if (sdmOEMResult.getNumberOfResults() < NUMBER_OF_RESULTS)
			{
				Logger.error(this, METHOD_NAME, "No results returned");

				result.setReturnCode(returnCode);

				result.setSuccessful(false);

				return result;
			}
			
			headers2.addAll(Arrays.asList(buildZOSFDSDHeaders(sdmOEMResult)));

			mergedHeaders = headers2.toArray(new ZOSFDSDHeader[headers2.size()]);
			headers = mergedHeaders;	
			
			// Only a non-empty header array refreshes the timestamp and caches; otherwise the
			// result keeps successful false and has no headers.
			if (headers != null && headers.length > 0)
			{
				this.lastDiscoveryTime = System.currentTimeMillis();
				result.setHeaders(headers);
				if (this.usePermCache)
				{
					this.permResult = result;
				}
				this.savedHelper = new SoftReference<ZOSDiscoveryResult>(result);
			}

			return result;
		}

		catch (UnsupportedEncodingException e)
		{

			Logger.exception(this, METHOD_NAME, e);

			result.setSuccessful(false);
			result.setException(e);

			return result;

		}

		catch (IllegalArgumentException e)
		{

			// Raised while building results, for example by the SDMOEMResult null check.
			Logger.exception(this, METHOD_NAME, e);
			result.setSuccessful(false);
			result.setException(e);
			return result;

		}

	}

	/**
	 * Builds a 16-byte buffer: eyecatcher in bytes 0–11, byte 12 set to the rediscover flag only
	 * when revalidating, and the rest zero.
	 */
	private int issueSDMOfflineDiscovery(boolean revalidate) throws UnsupportedEncodingException	
	{
		final String METHOD = "issueSDMOfflineDiscovery";

		// The cast yields (byte) -128, the high bit of the byte.
		final byte REDISCOVER_BIT = (byte) 0x0080;	
		
		byte[] array = new byte[OFFLINE_DISCOVERY_BUFFER_SIZE];

		copyEyecatcherBytes(array, OFFLINE_DISCOVERY_EYECATCHER);

		if (revalidate)
		{
			array[OFFLINE_DISCOVERY_EYECATCHER.length()] = REDISCOVER_BIT; //set rediscover bit
		}	
			
		int returnCode = ccwPipe.sendzOSCommand(6,
				array.length, array);

		return returnCode;
	}

	/**
	 * Method issueSDMDiscovery Issues SDM Discovery command
	 * 
	 * @return int
	 */
	private int issueSDMDiscovery() throws UnsupportedEncodingException
	{

		// 20-byte buffer: eyecatcher in bytes 0–11, REQUESTED_DISCOVERY_TYPE_ALL_BIT set in byte
		// 12, and the other bytes zero.
		byte[] array = new byte[OEM_DISCOVERY_BUFFER_SIZE];

		copyEyecatcherBytes(array, OEM_DISCOVERY_EYECATCHER);

		array[REQUESTED_DISCOVERY_TYPE_BYTE] = ByteFunctions.setByteBitValue(
					 				array[REQUESTED_DISCOVERY_TYPE_BYTE], REQUESTED_DISCOVERY_TYPE_ALL_BIT, true);
		
		int returnCode = ccwPipe.sendzOSCommand(11,
			array.length, array);

		return returnCode;
	}

	/**
	 * Each pass allocates a fresh buffer of the current size and writes the eyecatcher again, so a
	 * grown size takes effect on the next call.
	 */
	private SDMOEMResult issueSDMDicoveryResults() throws UnsupportedEncodingException
	{

		final String METHOD_NAME = "issueSDMDicoveryResults";

		int size = 1024;

		long startTime = System.currentTimeMillis();

		byte[] sdmArray;
		int returnCode;
		//First call could result in ZSDM.INSUFFICIENT_SIZE, this would give us the size required
		do
		{
			//allocate area for the response; the response is varaible in length,
			//but will be no larger than size 
			sdmArray = new byte[size];

			//Calls CCW pipe wrapper to make the JNI call
			copyEyecatcherBytes(sdmArray, GET_DISCOVERY_RESULTS_EYECATCHER);

			returnCode = ccwPipe.sendzOSCommand(12,
				sdmArray.length, 8, sdmArray);
			
			// Bytes 4–7 of the returned buffer give the extra size. Example: size 1024 with 3000
			// reported becomes 4024; with 500 reported it becomes 2048, because growth is at least
			// 1024.
			if (returnCode == 945)
			{

				byte[] sizeBytes = new byte[4];
				System
					.arraycopy(sdmArray, 4, sizeBytes, 0, sizeBytes.length);

				int extraSize = ByteArrayConverter
					.buildIntegerFromByteArray(sizeBytes);

				Logger
					.debug(this, METHOD_NAME,
						"Insufficient size.  Current Size = " + size + ", Needed size = "
							+ extraSize);

				// grow the buffer by at least 1024 bytes
			  if (extraSize <= 1024)
			  {
				  extraSize = 1024;
			  }

				size += extraSize;

			}
			else if (returnCode == 923)
			{

				Logger.debug(this, METHOD_NAME,

					"No results available.  Will wait and try again.");

				Logger.info(this, METHOD_NAME, ZOSUtility.buildHexTraceStringNoTrailingZeroes(sdmArray.length, sdmArray));
				
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ie)
				{
					//Allow the loop to sleep if interrupted by JVM
				}

			}
			
			
			else if (returnCode == 110 ||
				 					returnCode == 111)
			{

				Logger.debug(this, METHOD_NAME, "No results available.  Will wait and try again.");

				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ie)
				{
					//Allow the loop to sleep if interrupted by JVM
				}

			}
			else
			{
				// Any other code, including 0, ends polling at once.
				break;
			}
		}
		// Checked after each attempt; a 945 retries without sleeping, while 923, 110 and 111 sleep
		// one second.
		while (startTime + DISCOVERY_TIMEOUT > System
			.currentTimeMillis());

		// After a timeout the last code (945, 923, 110 or 111) stays here, and a diagnostic
		// request is sent for any nonzero code.
		if (returnCode != 0)
		{
			//wasn't succesful
			Logger
				.info(
					this,
					METHOD_NAME,
					"Waited for "
						+ (DISCOVERY_TIMEOUT / 60000)
						+ " minutes and no results were available.");
			ZOSUtility.issueDiagnosticRequest(ccwPipe);
		}

		return new SDMOEMResult(sdmArray, returnCode);

	}

	/**
	 * The encoded eyecatcher overwrites the start of the array and leaves later bytes as they are;
	 * arraycopy throws if the eyecatcher is longer than the array.
	 */
	private void copyEyecatcherBytes(byte[] array, String eyecatcher)
		throws UnsupportedEncodingException
	{
		byte[] eyecatcherBytes = null;

		eyecatcherBytes = eyecatcher.getBytes(EBCDIC_ENCODING);

		System.arraycopy(eyecatcherBytes, 0, array, 0, eyecatcherBytes.length);

	}

	/**
	 * Returns 0 when the array cannot hold the size field. Example: offset 0 needs at least 16
	 * bytes, because the 4-byte field starts at byte 12.
	 */
	private int findTrimLength(byte[] array, int offset)
	{
		// the total size field starts 12 bytes into each entry
		if (array.length < offset + 12 + NUM_BYTES_START)
		{
			return 0;
		}

		byte[] totalSizeBytes = new byte[NUM_BYTES_START];
		System.arraycopy(array, offset + 12, totalSizeBytes, 0,
			totalSizeBytes.length);
		return ByteArrayConverter.buildIntegerFromByteArray(totalSizeBytes);
	}

	/**
	 * Walks the area that follows the 8-byte control area. Each entry is copied using the total
	 * size at offset+12, and offset then advances by that size. An entry with size 0 or more than
	 * the area length is logged and skipped without moving offset.
	 */
	private ZOSFDSDHeader[] buildZOSFDSDHeaders(SDMOEMResult sdmOEMResult)
		throws IllegalArgumentException, UnsupportedEncodingException
	{
		final String METHOD_NAME = "buildZOSFDSDHeaders";

		ZOSFDSDHeader[] headers = null;

		byte[] array = sdmOEMResult.getArray();
		int numHeaders = sdmOEMResult.getNumberOfResults();

		List<ZOSFDSDHeader>  headersList = new LinkedList<ZOSFDSDHeader>();
		int offset = 0;
		for (int i = 0; i < numHeaders; i++)
		{

			int totalSize = findTrimLength(array, offset);
			if (totalSize == 0 || totalSize > array.length)
			{
				Logger.error(this, METHOD_NAME,
					"Invalid ZOSFDSDHeader entry.  TotalSize = " + totalSize);
				continue;
			}


			byte[] oneHeaderArray = new byte[totalSize];
			System.arraycopy(array, offset, oneHeaderArray, 0, totalSize);
			headersList.add(new ZOSFDSDHeader(zosid, oneHeaderArray));

			offset += totalSize;

		}
		headers = headersList.toArray(new ZOSFDSDHeader[0]);
		return headers;

	}

	/**
	 * Wraps the raw command 12 buffer: an 8-byte control area, with bytes 4–7 read by getNumBytes,
	 * followed by the entries.
	 */
	private static class SDMOEMResult
	{
		private static final int SDM_OEM_RESULT_NUM_BYTES_START = 4;
		
		//SDM_OEM control area is 8 bytes
		private static final int SDM_HEADER_LENGTH = 2*SDM_OEM_RESULT_NUM_BYTES_START;		

		byte[] sdmArray;

		int returnCode; /* User return code from command */

		public SDMOEMResult(byte[] sdmArray, int returnCode)
		{
			if (sdmArray == null)
			{
				throw new IllegalArgumentException("Array may not be null");
			}
			this.sdmArray = sdmArray;
			this.returnCode = returnCode;
		}

		private byte[] getArray()
		{
			// Copies everything after the control area; a 1024-byte buffer gives 1016 bytes.
			byte[] array = new byte[sdmArray.length - SDM_HEADER_LENGTH];
			System.arraycopy(sdmArray, SDM_HEADER_LENGTH, array, 0, array.length);
			return array;
		}

		private int getReturnCode()
		{
			return returnCode;
		}

		/**
		 * Returns -1 when the buffer is shorter than the control area; only toString calls it.
		 */
		private int getNumBytes()
		{
			if (sdmArray.length < SDM_HEADER_LENGTH)
			{
				return -1;
			}
			byte[] byteArray = new byte[SDM_OEM_RESULT_NUM_BYTES_START];
			System.arraycopy(sdmArray, SDM_OEM_RESULT_NUM_BYTES_START, byteArray, 0,
				byteArray.length);
			return ByteArrayConverter.buildIntegerFromByteArray(byteArray);
		}

		// a single result is always assumed
		private int getNumberOfResults()
		{
			return NUMBER_OF_RESULTS ;
		}

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer("{SDMOEMResult: ");
			sb.append("returnCode = ").append(returnCode);
			sb.append(", numberOfResults = ").append(this.getNumberOfResults());
			sb.append(", numBytes = ").append(this.getNumBytes());
			sb.append(", array.length = ").append(this.sdmArray.length);
			sb.append("}");

			return sb.toString();
		}
	}


     /**
      * Uses the same lock as discover; clearing the flag leaves permResult set, so turning it back
      * on returns the old result.
      */
     protected synchronized void setUsePermCache(boolean usePermCache)
     {
          this.usePermCache = usePermCache;
     }
 }
