package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVConsistencyGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryConsistencyGroupsResults;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.hw.xiv.XIVHardwareClientNoClient;
import com.ibm.csm.server.hw.xiv.XIVManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.driver.internal.XIVConsistencyGroupCreator;
import com.ibm.replication.hw.xiv.XIVClient;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base driver for XIV remote copy. Handles the consistency groups of a remote
 * copy session and the lookup of the hardware clients, pools and box
 * identifiers for the primary and secondary sides.
 */
public abstract class XIVRemoteCopyDriver extends XIVBaseDriver implements MMInterface{
	private static final long serialVersionUID = 1L;
	
	public static final String FORMAT_TARGETS_POLICY = "xiv.remotecopy.formatTargetVolumes";
	public static final String SUSPEND_CODE_NOT_AVAILABLE = Integer.toString(-1);

	protected static final String HW_MESSAGE_PREFIX = "IWNH";
	
	protected static final String LAST_REPLICATED_SNAPSHOT_PREFIX = "last-replicated";
	protected static final String MOST_RECENT_SNAPSHOT_PREFIX = "most-recent";
	protected static final String LAST_CONSISTENT_SNAPSHOT_PREFIX = "last-consistent";

	public XIVRemoteCopyDriver(String driverName, String sessionName, String sequenceName){
		super(driverName, sessionName,sequenceName);
	}
	
	
	/**
	 * Always reports not started.
	 */
	public boolean checkIfAlreadyStarted() {
		return false;
	}

	
	/**
	 * Builds a new list on every call, wrapping each repository pair in a PairExtended in
	 * repository order.
	 */
	public Collection<PairExtended> getPairsInDriver(){
		Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(getDriverName(),getSessionName(), getSequenceName());
		ArrayList<PairExtended> pExs = new ArrayList<PairExtended>(pairs.size());
		for(PairLocal p: pairs){
			pExs.add(new PairExtended(p));
		}
		return pExs;
	}
	

	protected String getPrimaryScheduleName() {
		XIVConsistencyGroup cg = getPrimaryConsistencyGroup();
		return buildScheduleName(cg);
	}

	protected String getSecondaryScheduleName() {
		XIVConsistencyGroup cg = getSecondaryConsistencyGroup();
		return buildScheduleName(cg);
	}
	
	/**
	 * The schedule name is the group name. It is null when no group is stored for that side.
	 */
	private String buildScheduleName(XIVConsistencyGroup cg) {
		if(cg != null){
			return cg.getCGroupName();
		}else{
			return null;
		}	
	}

	protected XIVConsistencyGroup getPrimaryConsistencyGroup(){
		return getConsistencyGroup(getSequenceDirection());
	}
	
	protected XIVConsistencyGroup getSecondaryConsistencyGroup(){
		return getConsistencyGroup(!getSequenceDirection());
	}
	
	/**
	 * The flag picks the stored column, not the side. The HW CG name column holds the primary
	 * group while the sequence direction is true and the secondary one once it flips.
	 * saveConsistencyGroup uses the same mapping, so the two must change together.
	 */
	private XIVConsistencyGroup getConsistencyGroup(boolean primary){
		String cgName;
		if(primary){
			cgName = Repository.driver.findDriverHWCGName(driverName, sessionName,sequenceName);
		}else{
			cgName = Repository.driver.findDriverSecondaryCGName(driverName, sessionName,sequenceName);
		}
		Log.debug(this, "getConsistencyGroup", "cgName = "+cgName);
		// A missing or empty stored name means no group is recorded. Null is returned without
		// parsing.
		if(null == cgName || "".equals(cgName)){
			return null;
		}else{
			return XIVConsistencyGroup.parse(cgName);
		}
	}
	
	protected void savePrimaryConsistencyGroup(XIVConsistencyGroup group){
		saveConsistencyGroup(group, true);
	}
	
	protected void saveSecondaryConsistencyGroup(XIVConsistencyGroup group){
		saveConsistencyGroup(group, false);
	}
	
	
	/**
	 * A null group writes a null name, which clears the stored group. Database errors are only
	 * logged, so callers cannot tell whether the save happened.
	 */
	private void saveConsistencyGroup(XIVConsistencyGroup group, boolean primary){
		SessionDBCmdHandler dbh = null;
		
		try{
			dbh = new SessionDBCmdHandler();
			String groupName;
			if(group == null){
				groupName = null;
			}else{
				groupName = group.toString();
			}
			Log.debug(this, "saveConsistencyGroup", "primary = "+primary+", groupName = "+groupName+", sessionName = "+sessionName);
			// The direction is read once so both branches below use the same column mapping as
			// getConsistencyGroup.
			final boolean seqDir = getSequenceDirection();
			if(primary){
				if(seqDir){
					Repository.driver.updateDriverHWCGName(driverName,sessionName, groupName, sequenceName, dbh);
				}else{
					Repository.driver.updateDriverSecondaryCGName(driverName, sessionName, groupName, sequenceName, dbh);
				}
			}else{
				if(seqDir){
					Repository.driver.updateDriverSecondaryCGName(driverName, sessionName, groupName, sequenceName, dbh);
				}else{
					Repository.driver.updateDriverHWCGName(driverName,sessionName, groupName, sequenceName, dbh);
				}
			}
		}catch(CSMDBException e){
			Log.exception(this, "exception updating cgName", e);
		}finally{
			if(dbh != null){
				try {
					dbh.close();
				} catch (CSMDBException e) {
					Log.exception(this, "exception closing connection", e);
				}
			}
		}		
	}
	
	/**
	 * Flow: query the stored group by name. If it exists but has a different cg id, forget it. If
	 * the name is not found, search by cg id for a rename. If nothing usable is left, create a new
	 * group and persist it. Any other query failure throws.
	 */
	private XIVConsistencyGroup createOrUpdateConsistencyGroup(final ResultPackage resultPack, final IXIVHardwareClient hw, final XIVConsistencyGroupCreator cgCreator, boolean isPrimaryCG) throws ControlException{
		final String METHOD = "createOrUpdateConsistencyGroup";
		Log.entry(this, METHOD);
	
		XIVConsistencyGroup driverGroup = isPrimaryCG ? getPrimaryConsistencyGroup() : getSecondaryConsistencyGroup();
		if (driverGroup == null) {
			Log.debug(this, METHOD, "No consistency group created");
		}
		else {
			// We think we have a consistency group
			QueryConsistencyGroupResult queryResult = hw.queryConsistencyGroup(driverGroup);
			if (queryResult.isSuccessful()) {
				// We were able to query the consistency group, so it must exist
				// Check if it's the same one, just in case something messed up the name
				XIVConsistencyGroup hwCG = (XIVConsistencyGroup) queryResult.getTheConsistencyGroup();
				// A name match alone is not enough, because another group may now carry the stored
				// name. Only an equal cg id proves it is the same group.
				if (!driverGroup.getCgID().equals(hwCG.getCgID())) {
					Log.warning(this, METHOD, "Hardware consistency group has the same name, but different cg id. Creating a new cg.");
					driverGroup = null;
					// Remove this consistency group from the repository
					saveConsistencyGroup(null, isPrimaryCG);
				}
			}
			else {	
				// Only this message key is treated as "group not found". Every other query failure
				// is passed to the caller as a ControlException.
				if (!"IWNH1642E".equals(queryResult.getMsgKey())) {
					Log.exit(this, METHOD, "Unable to query the consistency group");
					throw new ControlException(queryResult.getMsgKey(), queryResult.getInserts());
				}
				
				Log.debug(this, METHOD, "Unable to find consistency group - checking to see if the name changed.");
				driverGroup = updateConsistencyGroup(hw, driverGroup, isPrimaryCG);					
			}
		}
		
		if (driverGroup == null) {
			Log.debug(this, METHOD, "Creating a new consistency group");
			final XIVConsistencyGroupResult cgCreateResult = cgCreator.createConsistencyGroup();
			// The creation message goes into the result package before the success check, so it is
			// reported on failure as well.
			resultPack.setAdditionalMsg(cgCreateResult.getMsgKey(), cgCreateResult.getInserts());
			if (!cgCreateResult.isSuccessful()) {
				Log.exit(this, METHOD, "Unable to create consistency group");
				throw new ControlException(cgCreateResult.getMsgKey(), cgCreateResult.getInserts());
			}
			
			driverGroup = cgCreateResult.getConsistencyGroup();
			saveConsistencyGroup(driverGroup, isPrimaryCG);
		}
		
		Log.exit(this, METHOD);
		return driverGroup;
	}
	
	/**
	 * Returns the hardware group only when it differs from the stored one; the repository is then
	 * updated to it. It returns null when the cg id is gone from the system (the stored name is
	 * cleared) and also when the found group equals the stored one.
	 */
	private XIVConsistencyGroup updateConsistencyGroup(IXIVHardwareClient hw, XIVConsistencyGroup driverGroup, boolean isPrimaryCG) throws ControlException{
		final String METHOD = "updateConsistencyGroup";
		Log.entry(this, METHOD);
		
		XIVConsistencyGroup updatedGroup = null;
		final boolean startingSeqDir = getSequenceDirection();

		final String serial = driverGroup.getSystemName();
		
		// Let's see if it just changed its name	
		XIVQueryConsistencyGroupsResults queryAllResult = hw.queryConsistencyGroups(serial);
		
		// The column written by saveConsistencyGroup depends on the sequence direction. If the
		// direction flipped during the query, saving would land in the other side's column, so the
		// call stops with IWNR2119E.
		if (startingSeqDir != getSequenceDirection()) {
			// The sequence direction flipped during the query - this is not good
			Log.error(this, METHOD, "Sequence direction changed during query");
			throw new ControlException("IWNR2119E", new String[]{});
		}
		
		if (queryAllResult.isSuccessful()) {
			XIVConsistencyGroup hwCG = queryAllResult.getConsistencyGroupByHwCGID(driverGroup.getCgID());
			if (hwCG == null) {
				Log.debug(this, METHOD, "Consistency group was not found on the hardware, updating in the database");
				saveConsistencyGroup(null, isPrimaryCG);
			}
			else if (!hwCG.equals(driverGroup)) {
				Log.debug(this, METHOD, "Consistency group name changed on the hardware");
				saveConsistencyGroup(hwCG, isPrimaryCG);
				updatedGroup = hwCG;
			}
		}
		else {
			Log.exit(this, METHOD, "Unable to query for all consistency groups");
			throw new ControlException(queryAllResult.getMsgKey(), queryAllResult.getInserts());
		}
		
		Log.exit(this, METHOD, updatedGroup);
		return updatedGroup;
	}
	
	protected XIVConsistencyGroup updatePrimaryConsistencyGroup() throws ControlException {
		return updateConsistencyGroup(getPrimaryHWClient(), getPrimaryConsistencyGroup(), true);
	}
	
	protected XIVConsistencyGroup updateSecondaryConsistencyGroup() throws ControlException {
		return updateConsistencyGroup(getSecondaryHWClient(), getSecondaryConsistencyGroup(), false);
	}

	/**
	 * Returns the current hardware name of the group with the same cg id, whether or not it
	 * changed. It returns null when that id is no longer on the system.
	 */
	protected String getConsistencyGroupNameByCGID(XIVConsistencyGroup xivConsistencyGroup) throws ControlException {
		final String METHOD = "getConsistencyGroupNameByCGID";
		Log.entry(this, METHOD);

		IXIVHardwareClient hw = getHWClient(xivConsistencyGroup);

		// Let's see if it just changed its name	
		XIVQueryConsistencyGroupsResults queryAllResult = hw.queryConsistencyGroups(xivConsistencyGroup.getSystemName());
				
		if (queryAllResult.isSuccessful()) {
			XIVConsistencyGroup hwCG = queryAllResult.getConsistencyGroupByHwCGID(xivConsistencyGroup.getCgID());
			if (hwCG == null) {
				Log.exit(this, METHOD, "Consistency group was not found on the hardware");
				return null;
			}
			else  {
				Log.exit(this, METHOD, "Consistency group name had changed");
				return hwCG.getCGroupName();
			}
		}
		else {
			Log.exit(this, METHOD, "Unable to query for all consistency groups");
			throw new ControlException(queryAllResult.getMsgKey(), queryAllResult.getInserts());
		}
	}
	
	public IXIVHardwareClient getPrimaryHWClient(){
		String serial;
		if(getSequenceDirection()){
			serial = XIVMMHelper.getRole1Serial(getDriverName());
		}else{
			serial = XIVMMHelper.getRole2Serial(getDriverName());
		}
		return getHWClientBySerial(serial);
	}
	
	public IXIVHardwareClient getSecondaryHWClient(){
		String serial;
		if(getSequenceDirection()){
			serial = XIVMMHelper.getRole2Serial(getDriverName());
		}else{
			serial = XIVMMHelper.getRole1Serial(getDriverName());
		}
		return getHWClientBySerial(serial);
	}
	
	protected IXIVHardwareClient getHWClient(XIVConsistencyGroup group){
		if(group == null){
			return null;
		}
		return getHWClientBySerial(group.getSystemName());
	}
	
	/**
	 * A null or empty serial gives null. A serial the manager has no client for gives a
	 * XIVHardwareClientNoClient for that serial, so a non-empty serial never yields null.
	 */
	private IXIVHardwareClient getHWClientBySerial(String boxSerial){
		if(boxSerial==null || "".equals(boxSerial)){
			return null;
		}else{
			final XIVManager mgr = getHwProxy();
			IXIVHardwareClient client = mgr.findXIVHardwareClient(boxSerial);
			if(client == null){
				client = new XIVHardwareClientNoClient(boxSerial);
			}
			return client;
		}
	}
	
	protected Element getPrimaryPool(){
		if(getSequenceDirection()){
			return getRole1Pool();
		}else{
			return getRole2Pool();
		}
	}

	/**
	 * Only the first catalog entity is used. An unsuccessful lookup or an empty result gives null.
	 */
	protected Element getRole1Pool(){
		final ElementCatalogResult ecr = ECMgr.getInstance().getElement(XIVMMHelper.getRole1PoolElementID(getDriverName()));
        if(ecr.isSuccessful() && (ecr.getEntities().length > 0)){
        	return (Element) (Object) ecr.getEntities()[0];
        }else{
        	return null;
        }
	}
	
	protected Element getSecondaryPool(){
		if(getSequenceDirection()){
			return getRole2Pool();
		}else{
			return getRole1Pool();
		}
	}
	
	protected Element getRole2Pool(){
		final ElementCatalogResult ecr = ECMgr.getInstance().getElement(XIVMMHelper.getRole2PoolElementID(getDriverName()));
        if(ecr.isSuccessful() && (ecr.getEntities().length > 0)){
        	return (Element) (Object) ecr.getEntities()[0];
        }else{
        	return null;
        }
	}
	
	/**
	 * The primary pool is required. The error insert names the pool element ID of whichever role
	 * is primary under the current sequence direction.
	 */
	protected XIVConsistencyGroup createOrUpdatePrimaryCG(final ResultPackage resultPack) throws ControlException {
		final IXIVHardwareClient hw = getPrimaryHWClient();
		final Element primaryPool = getPrimaryPool();
		if(primaryPool == null){
			String element;
			if (getSequenceDirection())
				element = XIVMMHelper.getRole1PoolElementID(getDriverName());
			else
				element = XIVMMHelper.getRole2PoolElementID(getDriverName());
			throw new ControlException("IWNE9002E", new String[]{element});
		}
		// The pool comes from the current primary side, while the role passed is always role 1.
		XIVConsistencyGroupCreator cgCreator = new XIVConsistencyGroupCreator(this, hw, primaryPool, getRole1());
		return createOrUpdateConsistencyGroup(resultPack, hw, cgCreator, true);
	}
	
	protected XIVConsistencyGroup createOrUpdateSecondaryCG(final ResultPackage resultPack) throws ControlException {
		final IXIVHardwareClient hw = getSecondaryHWClient();
		final Element secondaryPool = getSecondaryPool();
		if(secondaryPool == null){
			String element;
			if (getSequenceDirection())
				element = XIVMMHelper.getRole2PoolElementID(getDriverName());
			else
				element = XIVMMHelper.getRole1PoolElementID(getDriverName());
			throw new ControlException("IWNE9002E", new String[]{element});
		}
		XIVConsistencyGroupCreator cgCreator = new XIVConsistencyGroupCreator(this, hw, secondaryPool, getRole2());
		return createOrUpdateConsistencyGroup(resultPack, hw, cgCreator, false);
	}
	
	protected String getPrimaryBoxName() throws ControlException{
		
		String serial;
		if(getSequenceDirection()){
			serial = XIVMMHelper.getRole1Serial(getDriverName());
		}else{
			serial = XIVMMHelper.getRole2Serial(getDriverName());
		}
		final Element e = this.getBoxElement(serial);
		return e.getNickname();
	}
	
	protected String getSecondaryBoxName() throws ControlException{
		String serial;
		if(getSequenceDirection()){
			serial = XIVMMHelper.getRole2Serial(getDriverName());
		}else{
			serial = XIVMMHelper.getRole1Serial(getDriverName());
		}
		final Element e = this.getBoxElement(serial);
		return e.getNickname();
	}

	/**
	 * The product ID comes from the live hardware client first. Any failure there, including a
	 * missing client, is logged and falls back to the ID derived from the role 1 pool element. If
	 * both fail, null is passed to createBoxElementID.
	 */
	protected String getRole1BoxID() {
		String METHOD = "getRole1BoxID";
		String serial = XIVMMHelper.getRole1Serial(getDriverName());		
		String productID = null;
		try {
			IXIVHardwareClient xhwclient = CSM.getXivHwMgr().findXIVHardwareClient(serial);
			XIVClient xivClient = xhwclient.getXivClient();
			productID = xivClient.getProductID();
		} catch (Exception e) {
			Log.exception(this, "XIVHardwareClient", e);
		}
		try {
			if (productID == null)
				productID =  XIVUtils.getProductIDFromElementID(XIVMMHelper.getRole1PoolElementID(getDriverName()));				
			} catch (Exception e) {
				Log.exception(this, METHOD, e);				
			}
		return XIVElementHelper.createBoxElementID(serial, productID);			
	}

	/**
	 * Same lookup as getRole1BoxID, using the role 2 serial and pool element.
	 */
	protected String getRole2BoxID(){
		String METHOD = "getRole2BoxID";
		String serial = XIVMMHelper.getRole2Serial(getDriverName());
		String productID = null;
		try {
			IXIVHardwareClient xhwclient = CSM.getXivHwMgr().findXIVHardwareClient(serial);
			XIVClient xivClient = xhwclient.getXivClient();
			productID = xivClient.getProductID();
		} catch (Exception e) {
			Log.exception(this, "XIVHardwareClient", e);
		}
		try {
			if (productID == null)
				productID = XIVUtils.getProductIDFromElementID (XIVMMHelper.getRole2PoolElementID(getDriverName()));				
		} catch (Exception e) {
			Log.exception(this, METHOD, e);				
		}
		return XIVElementHelper.createBoxElementID(serial, productID);
	}
	
	/**
	 * A failed product ID lookup only logs, and null is passed to the helper. A CSMException from
	 * the helper is rethrown as IWNR2999E carrying its message.
	 */
	private Element getBoxElement(String serial) throws ControlException{
		String METHOD = "getBoxElement";
		final XIVElementHelper helper = new XIVElementHelper(ECMgr.getInstance(), serial);
		try {
			String productID = null;
			try {
				IXIVHardwareClient xhwclient = CSM.getXivHwMgr().findXIVHardwareClient(serial);
				XIVClient xivClient = xhwclient.getXivClient();
				productID = xivClient.getProductID();
			} catch (Exception e) {
				Log.exception(this, "XIVHardwareClient", e);
			}
			return helper.getBoxElement(productID);
		} catch (CSMException csmex) {
			Log.exception(this, METHOD, csmex);
			throw new ControlException("IWNR2999E", new String[]{csmex.getMessage()});
		}
	}

}
