package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVReturnCode;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVConsistencyGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryConsistencyGroupsResults;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.XIVBaseDriver;
import com.ibm.replication.hw.xiv.XIVClient;

/**
 * This class is responsible for creating a consistency group on the hardware.
 * It attempts to do a nice job of generating unique names for us.
 */
public class XIVConsistencyGroupCreator {

	/**
	 * The maximum number of attempts before giving up on generating a name.
	 */
	private final static int MAX_ATTEMPTS = 30;

	private IXIVHardwareClient client = null;
	private XIVBaseDriver driver = null;

	private Element poolElement;
	private String serialNumber;
	private String role;

	public XIVConsistencyGroupCreator(XIVBaseDriver driver, IXIVHardwareClient client, Element poolElement, String role) {
		if (driver == null) {
			throw new IllegalArgumentException("Driver cannot be null");
		}
		this.driver = driver;

		if (client == null) {
			throw new IllegalArgumentException("Client cannot be null");
		}
		this.client = client;

		if (poolElement == null) {
			throw new IllegalArgumentException("Pool Element cannot be null");
		}
		this.poolElement = poolElement;

		this.role = role;
	}

	/**
	 * This method first tries the session name. If the name
	 * already exists on the hardware, it tries generated names until the maximum number of attempts
	 * is achieved.
	 * @return
	 * @throws ControlException
	 */
	public XIVConsistencyGroupResult createConsistencyGroup() throws ControlException {

		// serialNumber is set here rather than in the constructor. createConsistencyGroup(String)
		// and createConsistencyGroupWithRetry read it, so calling them before this method leaves
		// it null.
		serialNumber = XIVElementHelper.getSerialNumberFromID(poolElement.getElementID());

		try {
			//and then try to create the consistency group, this is the "normal" behavior
			return createConsistencyGroup(driver.getSessionName());
		} catch (NameAlreadyExistsException ex) {
			//if it already exists, then we try with our generated name logic
			return createConsistencyGroupWithRetry();
		}
	}

	/**
	 * This method will send a CommandResult (warning or good) back if we were able to create the consistency group in question.
	 * @param cgName
	 * @return
	 * @throws ControlException
	 * @throws NameAlreadyExistsException throws this if the name you asked for is taken.
	 */
	protected XIVConsistencyGroupResult createConsistencyGroup(String cgName) throws ControlException, NameAlreadyExistsException
	{
		final String METHOD = "createConsistencyGroup";
		Log.entry(this,METHOD, cgName);
		XIVConsistencyGroup group = new XIVConsistencyGroup(serialNumber, cgName);

		//try to create the consistency group on the hardware, then try to query it back.
		try {
			// NameAlreadyExistsException has its own catch ahead of the Throwable handler. Without
			// it, a name clash would become IWNR2999E and the generated-name retry would never
			// run.
			CommandResult result = client.createConsistencyGroup(group, poolElement.getNickname());
			if (result.isSuccessful()) {
				//update the consistency group with hardware properties
				XIVConsistencyGroupResult updateResult = updateConsistencyGroupID(group);
				Log.exit(this, METHOD, updateResult.getMsgKey());
				return updateResult;
			} else {

				// Only CONS_GROUP_NAME_EXISTS is turned into an exception. Any other failure, with
				// or without a return code, is handed back as a result carrying the hardware
				// message key and inserts.
				if (result.getStringReturnCode() != null) { // we may also get back an exception message with no stringReturn Code
					XIVReturnCode code = XIVReturnCode.parse(result.getStringReturnCode());
					if (code == XIVReturnCode.CONS_GROUP_NAME_EXISTS) {
						throw new NameAlreadyExistsException();
					}					
				}			
				//otherwise, throw a general error or let the caller parse this exception.
				Log.exit(this, METHOD, result.getMsgKey());
				return new XIVConsistencyGroupResult(result.getMsgKey(), result.getInserts());
			}

		} catch (NameAlreadyExistsException ex) {
			//pass this up to the caller to deal with
			throw ex;

		} catch (Throwable t) {
			//this could be a variety of issues
			Log.exception(this, METHOD, t);
			// A ControlException from the query-back in updateConsistencyGroupID also ends up
			// here, so its message key is replaced by IWNR2999E.
			throw new ControlException("IWNR2999E", new String[] {} ); // Internal Error
		}
	}

	/**
	 * Will take the consistency group we've created locally here and then copy over any fields from the hardware
	 * @param group
	 * @return the updated set of fields on the consistency group... or an exception if we got a failed query back.
	 * @throws ControlException 
	 */
	protected XIVConsistencyGroupResult updateConsistencyGroupID(XIVConsistencyGroup group) throws ControlException
	{
		final String METHOD = "updateConsistencyGroupID";
		Log.entry(this,METHOD);
		QueryConsistencyGroupResult result = client.queryConsistencyGroup(group);

		if(result.isSuccessful()) {
			XIVConsistencyGroup hwGroup = (XIVConsistencyGroup) result.getTheConsistencyGroup();
			// The inserts are the group name as read back from the hardware, the device string,
			// and role, which may be null.
			String[] inserts = new String[] {hwGroup.getCGroupName(), getStorageDeviceString(), role };
			XIVConsistencyGroupResult returnResult = new XIVConsistencyGroupResult("IWNR2501I", inserts, hwGroup);
			Log.exit(this, METHOD);
			return returnResult;

		} else {
			Log.exit(this, METHOD, "Failed query with: "+result.getMsgKey());
			throw new ControlException(result.getMsgKey(), result.getInserts());
		}
	}

	/**
	 * @return a String that represents the storage device for this consistency group in the format of an ID + nickname,
	 * or the parent ID of the pool if the device cannot be determined.
	 */
	protected String getStorageDeviceString()
	{
		// If createConsistencyGroup() has not run yet, the serial is taken from the driver name
		// instead of the pool.
		String serial = (null == serialNumber) ? XIVElementHelper.getSerialNumberFromID(driver.getDriverName()) : serialNumber;
		XIVElementHelper queryHelper = new XIVElementHelper(ECMgr.getInstance(), serial);

		try
		{
			String productID = null;
			try
			{
				//get the productID from the hardware client
				IXIVHardwareClient xhwclient = CSM.getXivHwMgr().findXIVHardwareClient(serial);
				XIVClient xivClient = xhwclient.getXivClient();
				productID = xivClient.getProductID();
			}
			catch (Exception e) { Log.exception(this, "XIVHardwareClient", e); /*not much I can do about this to handle this */ }

			// productID is still null if the client lookup failed. Any failure from here on,
			// including a null element, falls back to the pool's parent ID.
			Element elem = queryHelper.getBoxElement(productID);
			return elem.getElementID()+" ("+elem.getNickname()+")";
		}
		catch(Throwable t)
		{
			return poolElement.getParentID();
		}
	}

	/**
	 * Queries the consistency groups on the hardware, then
	 * generates new names until one can be created or we run out of attempts.
	 *
	 * @return
	 * @throws ControlException 
	 */
	protected XIVConsistencyGroupResult createConsistencyGroupWithRetry() throws ControlException
	{
		//first, query the hardware to see what all the consistency groups look like on the machine.
		XIVQueryConsistencyGroupsResults result = client.queryConsistencyGroups(serialNumber);
		// The session name has already clashed at this point. If the groups cannot be listed,
		// nothing is retried.
		if(!result.isSuccessful())
		{
			//something in addition to having the driver name as the consistency group name has happened (like we cannot query CGs)
			throw new ControlException(result.getMsgKey(), result.getInserts());
		}

		// Candidates are the session name with a numbered suffix, starting at _001.
		NameGenerator generator = new NameGenerator(driver.getSessionName());

		for(int i = 0; i < MAX_ATTEMPTS; i++)
		{
			String cgName = generator.nextName();
			// The listing is taken once, before the loop. A name created on the hardware since
			// then still raises NameAlreadyExistsException and the loop moves on. Every candidate
			// uses up an attempt, even one skipped because it is already listed. Any other failure
			// is returned at once without retrying.
			if(result.getConsistencyGroupByName(cgName) == null)
			{
				try {
					//if we do not have a consistency group with this name, attempt to create it with this name
				 	return createConsistencyGroup(cgName);
				}
				catch (NameAlreadyExistsException ex) { ; } // {no op}
			}			 
		}
		
		// With MAX_ATTEMPTS at 30, this is reached after _001 through _030 have all been taken or
		// have clashed.
		throw new ControlException("IWNR2500E", new String[] { driver.getSessionName(), getStorageDeviceString() } );
	}
	
	/**
	 * Able to increment a counter.
	 *
	 */
	public static class NameGenerator {

		private int count = 1;
		private final String baseName;

		public NameGenerator(String baseName) {
			this.baseName = baseName;
		}

		/**
		 * Appends _(COUNT) to the base name and return the incremented name
		 * @return
		 */
		public String nextName() {
			// For base "SessA", the names are "SessA_001", "SessA_002" and so on. %03d is a
			// minimum width, so the 1000th name becomes "SessA_1000".
			return String.format("%s_%03d", baseName, count++);
		} 

	}

	/**
	 * A tag to mark that a name already exists
	 *
	 */
	protected static class NameAlreadyExistsException extends Exception {
		private static final long serialVersionUID = 1L;
		public NameAlreadyExistsException() { super(); }
	}

}
