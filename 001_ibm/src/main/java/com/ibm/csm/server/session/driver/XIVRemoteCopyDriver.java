package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroupMemberChangedEvent;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.base.xiv.XIVVolumeIdentification;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupRenameEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.xiv.XIVConsistencyGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryConsistencyGroupsResults;
import com.ibm.csm.common.hw.results.xiv.XIVQueryMirrorResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapshotResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.XIVSequenceSpecifics;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.hw.xiv.XIVElementCreator;
import com.ibm.csm.server.hw.xiv.XIVHardwareClientNoClient;
import com.ibm.csm.server.hw.xiv.XIVManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.CGMirrorStateCheck;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.driver.internal.VolumeMirrorStateCheck;
import com.ibm.csm.server.session.driver.internal.XIVConsistencyGroupCreator;
import com.ibm.csm.server.session.driver.internal.xiv.AbstractAssimilationLogic;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.replication.hw.xiv.XIVClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base driver for XIV remote copy. Handles the consistency groups of a remote
 * copy session and the lookup of the hardware clients, pools and box
 * identifiers for the primary and secondary sides.
 * 
 * Drives XIV remote mirroring for a session: starting and stopping mirrors, role changes and
 * consistency group membership. Hardware results are written to pairs through their new-value
 * setters, and per-volume results are matched to pairs by position.
 * 
 * Remote copy driver for XIV storage systems. It terminates and destroys the pairs of a session,
 * restarts suspended and target available pairs, and maps pairs to the relationships the hardware
 * reports. Pairs inside the consistency group are handled through the group; pairs outside it are
 * handled one volume mirror at a time.
 * 
 * Turns XIV consistency group and pair events into stored pair states and sequence-wide state
 * change events; subclasses decide when a mirror counts as prepared.
 * 
 * Base for XIV remote copy drivers: reacts to hardware mirror events for single pairs and
 * consistency group mirrors, and tears down mirrors, snapshots and groups when pairs are deleted.
 * Subclasses decide when a preparing pair may join the consistency group.
 * 
 * Remote-copy driver for XIV sequences. Every hardware batch call here is matched to pairs by
 * position, so each result array must hold one entry per pair, in the order the pairs were
 * iterated.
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


  /**
   * Makes the secondary group Slave before activating at the primary. If the role change fails,
   * its result is stored on every pair and activation is never attempted. After activation, only
   * pairs that belong to the consistency group are updated.
   */
  protected CommandResult startConsistencyGroupMirror(Collection<PairExtended> pairs, Date cmdDate)
      {

    String METHOD = "startConsistencyGroupMirror()";
    Log.entry(this, METHOD);

    IXIVHardwareClient primaryClient = getPrimaryHWClient();
    XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();

    IXIVHardwareClient secondaryClient = getSecondaryHWClient();
    XIVConsistencyGroup secondaryGroup = getSecondaryConsistencyGroup();

    // Change Role to Slave
    CommandResult changeRoleResult = secondaryClient.changeConsistencyGroupMirrorRole(secondaryGroup
        .getCGroupName(), XIVMirrorRole.Slave);

    Log.debug(this, METHOD, "Result from changing role: " + changeRoleResult);

    if (!changeRoleResult.isSuccessful())
    {
      for (PairExtended p : pairs)
        p.setLastResult(changeRoleResult);

      Log.exit(this, METHOD, "Failed to change role");
      return changeRoleResult;
    }

    // Activate Mirror Consistency Group. State: Preparing
    CommandResult result = primaryClient.activateConsistencyGroupMirror(primaryGroup
        .getCGroupName());

    Log.debug(this, METHOD, "Result from activating consistency group mirror: " + result);

    /*
     * The mirror is already active; check the secondary mirror to decide whether the primary
     * has to be deactivated and activated again.
     */
    if ("SYNC_ALREADY_ACTIVE".equals(result.getStringReturnCode()))
    {
      // The primary is deactivated and re-activated when the secondary mirror is inactive or its
      // status cannot be read. An active secondary keeps the existing mirror.
      boolean deactivatePrimary = false;

      try
      {

        XIVMirror secondaryMirror = getSecondaryCGMirrorStatus();

        if (secondaryMirror.isActive())
          Log.debug(this, METHOD, "Secondary mirror is currently active, not going to deactivate");
        else
        {
          Log.debug(this, METHOD, "Secondary mirror is inactive, deactivating the primary");
          deactivatePrimary = true;
        }
      }
      catch (ControlException controlEx)
      {

        Log.exception(this, METHOD, controlEx);
        deactivatePrimary = true;
      }

      if (deactivatePrimary)
      {
        // The deactivation result is only logged, and reactivation is attempted regardless.
        CommandResult deactivatePrimaryResult = primaryClient
            .deactivateConsistencyGroupMirror(primaryGroup.getCGroupName());

        Log.debug(this, METHOD, "Result from deactivating the primary: " + deactivatePrimaryResult);

        // Try reactivating the mirror.
        result = primaryClient.activateConsistencyGroupMirror(primaryGroup.getCGroupName());

        if ("SYNC_ALREADY_ACTIVE".equals(result.getStringReturnCode()))
        {

          Log.debug(this, METHOD, "Still reporting already active, going to go ahead "
              + "and treat it as success.");

          // IWNH1000I makes a result that still reports SYNC_ALREADY_ACTIVE carry a success
          // message.
          result.setMsgKey("IWNH1000I");
        }

      }
      else
        // force it to be a success since the secondary mirror is active
        result.setMsgKey("IWNH1000I");
    }

    // In all of the next code, we are changing values directly on the expanded pairs.

    boolean direction = getSequenceDirection();

    Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairs);

    // SYNC_ALREADY_ACTIVE is accepted whether or not isSuccessful() is true, since the branch
    // above only replaces the message key.
    if (result.isSuccessful() || "SYNC_ALREADY_ACTIVE".equals(result.getStringReturnCode()))
    {
      for (PairExtended p : pairsInCG)
      {
        // only update state if not prepared or preparing already; don't wipe that state out.
        if (!"Preparing".equals(p.getState()) && !"Prepared".equals(p.getState()))
        {
          p.setNewState("Preparing");
          p.setNewIsConsistent(false);
        }

        // The message, shadowing, direction and timestamp are set for every group pair, including
        // those already Preparing or Prepared.
        p.setNewMsgID("IWNR2011I", cmdDate);

        p.setNewIsShadowing(true);
        p.setNewDirection(direction);
        p.setNewTimestamp("");
      }
    }
    else
      PairCollections.setHardwareErrorMessageOnPairs(pairsInCG, result.getStringReturnCode(),
          cmdDate);

    Log.exit(this, METHOD, result);
    return result;
  }

  ///////////////////////////////////////////////////////
  //
  // Start Volume Mirror Commands
  //
  ///////////////////////////////////////////////////////

  protected CmdResult activateVolumeMirrors(Collection<PairExtended> pairs, Date timestamp)
    {

    String METHOD = "activateVolumeMirrors";
    Log.entry(this, METHOD, pairs.size());

    // short circuit.
    if (pairs.isEmpty())
    {

      // An empty collection returns a default CommandResult without contacting the hardware.
      Log.exit(this, METHOD, "no pairs to activate");
      return new CommandResult();
    }

    IXIVHardwareClient primaryClient = getPrimaryHWClient();

    boolean direction = getSequenceDirection();

    Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
    CommandResult result = primaryClient.activateVolumeMirrors(sourceVolumes);
    CommandResult pairResult;

    int i = 0;
    // Results are read by position, so getTheResults() must hold one entry per pair in the
    // iteration order of pairs. Fewer entries would throw ArrayIndexOutOfBoundsException.
    for (PairExtended pEx : pairs)
    {
      pairResult = result.getTheResults()[i];

      // The check below reads the new state, so a Preparing or Prepared value already set on the
      // pair keeps its message. Unlike the group path, IWNR2011I is set only when the state
      // changes.
      if (pairResult.isSuccessful()
          || "SYNC_ALREADY_ACTIVE".equals(pairResult.getStringReturnCode()))
      {

        /*
         * Don't update if we're already Preparing or Prepared.
         */
        if (!"Prepared".equals(pEx.getNewState()) && !"Preparing".equals(pEx.getNewState()))
        {
          pEx.setNewState("Preparing");
          pEx.setNewIsConsistent(false);
          pEx.setNewMsgID("IWNR2011I", timestamp);
        }

        pEx.setNewIsShadowing(true);
        pEx.setDirection(direction);
        pEx.setNewTimestamp("");
      }

      else
      {
        Log.debug(this, METHOD, "Pair w/ source "
            + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname())
            + " failed to activate with: " + pairResult.getStringReturnCode());

        // record the hardware error on the pair
        PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(),
            timestamp);
      }
      i++;
    }

    Log.exit(this, METHOD, result);
    return result;
  }

  ///////////////////////////////////////////////////////
  //
  // Stop mirror commands.
  //
  ///////////////////////////////////////////////////////

  protected CommandResult deactivateConsistencyGroupMirror(Collection<PairExtended> pairs,
      XIVConsistencyGroup xivConsistencyGroup, Date timestamp)
  {

    String METHOD = "deactivateConsistencyGroupMirror";
    Log.entry(this, METHOD);

    // Precondition check.
    if (xivConsistencyGroup == null)
    {

      // A null group is reported as IWNR2112E without touching any pair.
      CommandResult result = new CommandResult("IWNR2112E", new String[]
      {});

      Log.exit(this, METHOD, result);
      return result;
    }

    // The client is chosen from the group itself, so this can deactivate at either site.
    IXIVHardwareClient client = getHWClient(xivConsistencyGroup);

    CommandResult result = client.deactivateConsistencyGroupMirror(xivConsistencyGroup
        .getCGroupName());

    Log.debug(this, METHOD, "deactivate Consistency Group returned with: "
        + result.getStringReturnCode());

    // Replacing the message key makes the tolerated codes read as a success message.
    if (isDeactivationResultSuccessful(result))
      result.setMsgKey("IWNH1000I");

    if (isDeactivationResultSuccessful(result))
    {
      // Update each pair that is successfully deactivated
      for (PairExtended pEx : pairs)
      {

        // Target Available and Defined pairs keep their current state.
        if (isPairTargetAvailableOrDefined(pEx))
          continue;

        pEx.setNewState("Suspended");
        pEx.setNewPendingState("");
        pEx.setNewIsShadowing(false);
        pEx.setNewMsgID("IWNR2027I", timestamp);
      }
    }
    else
      PairCollections.setHardwareErrorMessageOnPairs(pairs, result.getStringReturnCode(), timestamp);

    Log.exit(this, METHOD, result);
    return result;
  }

  /**
   * This helper method simply tests a pair's state to see whether it is Target Available or
   * Defined. In either case, we don't want to deactivate the pair, as we can't deactivate a pair
   * that isn't set up for replication in the first place.
   */
  protected boolean isPairTargetAvailableOrDefined(PairExtended pEx)
  {
    return "Target Available".equals(pEx.getState()) || "Defined".equals(pEx.getState());
  }

  /**
   * This helper method simply checks the result code of the command. Errors related to the mirror
   * already being inactive are swallowed by this method because the desired state for all pairs
   * is inactive, and we are already inactive.
   */
  protected boolean isDeactivationResultSuccessful(CommandResult result)
  {
    // Any of these codes counts as success even when isSuccessful() is false. The codes are
    // compared without regard to case.
    return result.isSuccessful()
        || "SYNC_ALREADY_INACTIVE".equalsIgnoreCase(result.getStringReturnCode())
        || "CONS_GROUP_NO_MIRROR".equalsIgnoreCase(result.getStringReturnCode())
        || "VOLUME_NO_MIRROR".equalsIgnoreCase(result.getStringReturnCode())
        || "VOLUME_BELONGS_TO_MIRRORED_CONS_GROUP".equalsIgnoreCase(result.getStringReturnCode());
  }

  /**
   * Unlike activateVolumeMirrors, this method has no empty check, so an empty collection is still
   * sent to the primary client.
   */
  protected CommandResult deactivateVolumeMirrors(Collection<PairExtended> pairs, Date timestamp)
  {

    String METHOD = "deactivateVolumeMirrors";
    Log.entry(this, METHOD);

    IXIVHardwareClient primaryClient = getPrimaryHWClient();

    boolean direction = getSequenceDirection();

    Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
    ArrayList<PairExtended> deactivateAtSecondaryPairs = new ArrayList<PairExtended>();

    CommandResult result = primaryClient.deactivateVolumeMirrors(sourceVolumes);
    CommandResult pairResult;

    boolean allSuccessful = true;
    int i = 0;
    for (PairExtended pEx : pairs)
    {
      pairResult = result.getTheResults()[i];

      if (isDeactivationResultSuccessful(pairResult))
      {

        if (isPairTargetAvailableOrDefined(pEx))
        {
          // The index must advance before continue, or every later pair would read the result of
          // the pair before it.
          i++;
          continue;
        }

        pEx.setNewState("Suspended");
        pEx.setNewPendingState("");
        pEx.setNewIsShadowing(false);
        pEx.setNewMsgID("IWNR2012I", timestamp);
      }

      else
      {
        // The primary is not master for this volume, so the pair is queued for a retry at the
        // secondary instead of being marked failed. allSuccessful is cleared only if that retry
        // also fails.
        if ("LOCAL_PEER_IS_NOT_MASTER".equals(pairResult.getStringReturnCode()))
        {

          Log.debug(this, METHOD, "Pair w/ source "
              + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname())
              + " failed to deactivate with: " + pairResult.getStringReturnCode());

          deactivateAtSecondaryPairs.add(pEx);
        }
        else
        {
          Log.debug(this, METHOD, "Pair w/ source "
              + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname())
              + " failed to deactivate with: " + pairResult.getStringReturnCode());

          // record the hardware error on the pair
          PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(),
              timestamp);

          allSuccessful = false;
        }
      }

      i++;
    }

    // Deactivate the pairs at secondary
    if (!deactivateAtSecondaryPairs.isEmpty())
    {

      Log.debug(this, METHOD, "Need to deactivate pairs at secondary");

      // Inverting the direction picks the volume names held by the secondary, which matches the
      // client the command is sent to.
      Collection<String> targetVolumes = PairCollections.getVolumeNames(deactivateAtSecondaryPairs,
          !direction);
      CommandResult deactivateAtSecondaryResult = getSecondaryHWClient()
          .deactivateVolumeMirrors(targetVolumes);

      i = 0;
      for (PairExtended pEx : deactivateAtSecondaryPairs)
      {
        // Secondary results are indexed separately, in the order of deactivateAtSecondaryPairs.
        pairResult = deactivateAtSecondaryResult.getTheResults()[i];

        if (isDeactivationResultSuccessful(pairResult))
        {

          if (isPairTargetAvailableOrDefined(pEx))
          {
            i++;
            continue;
          }

          pEx.setNewState("Suspended");
          pEx.setNewPendingState("");
          pEx.setNewIsShadowing(false);
          pEx.setNewMsgID("IWNR2012I", timestamp);
        }

        else
        {
          Log.debug(this, METHOD, "Pair w/ source "
              + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname())
              + " failed to deactivate @ secondary with: " + pairResult.getStringReturnCode());

          // record the hardware error on the pair
          PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(),
              timestamp);

          allSuccessful = false;
        }

        i++;
      }
    }

    // Overrides the combined result. A run whose failures were all tolerated codes or were
    // recovered at the secondary is reported as success with IWNR2012I.
    if (allSuccessful)
    {
      result.setResultType(0);
      result.setMsgKey("IWNR2012I");
    }

    Log.exit(this, METHOD, result);
    return result;
  }

  ///////////////////////////////////////////////////////
  //
  // Individual Volume Mirror Commands
  //
  ///////////////////////////////////////////////////////

  protected CmdResult changeTargetRoleToSlave(Collection<PairExtended> pairs, Date timestamp)
  {

    String METHOD = "changeTargetRoleToSlave";

    Log.entry(this, METHOD, pairs);

    // false runs the role change on the secondary client.
    CmdResult result = hwChangeRole(pairs, false, XIVMirrorRole.Slave, timestamp);

    Log.exit(this, METHOD, result);
    return result;
  }

  /**
   * This method is responsible for performing a change role operation at a given hardware client,
   * on a list of volumes, to the desired role.
   * 
   * @param atSource
   *          whether to change the role at the primary (true) or the secondary (false) client
   */
  protected CmdResult hwChangeRole(Collection<PairExtended> pairs, boolean atSource,
      XIVMirrorRole role, Date timestamp)
  {

    String METHOD = "changeRoleToSlave";
    Log.entry(this, METHOD, pairs, atSource, timestamp);

    IXIVHardwareClient client = atSource ? getPrimaryHWClient() : getSecondaryHWClient();

    boolean seqDir = getSequenceDirection();
    // True when atSource equals the sequence direction. For example, a change at the secondary
    // (atSource false) with direction true gives false, so target volume names are sent to the
    // secondary client.
    boolean isSrcVol = (atSource && seqDir) || (!(atSource) && !seqDir);

    Collection<String> volumeNames = PairCollections.getVolumeNames(pairs, isSrcVol);

    CommandResult result = client.changeVolumeMirrorRoles(volumeNames, role);

    CommandResult pairResult;

    // the per-volume results are in the same order as the pairs
    int i = 0;
    for (PairExtended pEx : pairs)
    {
      pairResult = result.getTheResults()[i];

      if (!pairResult.isSuccessful())
      {
        Log.debug(this, METHOD, "Pair w/ source "
            + (isSrcVol ? pEx.getSourceNickname() : pEx.getTargetNickname()) + " failed to "
            + "change role with: " + pairResult.getStringReturnCode());

        // record the hardware error on the pair
        PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(),
            timestamp);
      }

      else
        pEx.setNewMsgID("IWNR2011I", timestamp);

      i++;
    }

    Log.exit(this, METHOD, result);
    return result;
  }

  ///////////////////////////////////////////////////////
  //
  // Operations on Consistency Group Volumes
  //
  ///////////////////////////////////////////////////////

  public CmdResult addVolumeMirrorsToCG(Collection<PairExtended> pairs, Date timestamp)
  {

    // Uses the primary consistency group and allows one designation retry.
    return addVolumeMirrorsToCG(pairs, getPrimaryConsistencyGroup(), timestamp, true);
  }

  /**
   * Adds the volume mirrors of the pairs to the given consistency group.
   * 
   * @param recurse
   *          is an indication as to whether or not we should retry the add after attempting to fix
   *          synch status at the volume level (e.g., change designation) and retrying.
   */
  protected CmdResult addVolumeMirrorsToCG(Collection<PairExtended> pairs,
      XIVConsistencyGroup xivConsistencyGroup, Date timestamp, boolean recurse)
  {

    String METHOD = "addVolumeMirrorsToCG";

    Log.entry(this, METHOD, pairs.size());

    IXIVHardwareClient primaryClient = getPrimaryHWClient();

    boolean direction = getSequenceDirection();

    Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairs, direction);

    CommandResult result = primaryClient.addVolumes(xivConsistencyGroup, sourceVolumes);
    CommandResult pairResult;

    ArrayList<PairExtended> pairsToChangeDesignation = new ArrayList<PairExtended>();
    ArrayList<PairExtended> pairsAlreadyInCG = new ArrayList<PairExtended>();
    ArrayList<PairExtended> consGroupSlave = new ArrayList<PairExtended>();

    int i = 0;
    for (PairExtended pEx : pairs)
    {
      pairResult = result.getTheResults()[i];

      if (pairResult.isSuccessful())
      {
        pEx.setLastResult(new CmdResult("IWNR2075I", new String[]
        { this.sessionName, pEx.getCopysetID(), pEx.getSourceID(), pEx.getTargetID(),
            this.sequenceName }, timestamp));

        pEx.setNewIsInHWConsistencyGroup(true);
        pEx.setNewState("Prepared");
        pEx.setNewIsConsistent(true);
      }
      else if (!ignoreErrorOnAddToConsistencyGroup(pairResult, pEx))
      {
        // Reached only for errors that are not ignored. An ignored error leaves the pair untouched
        // and out of every retry list.
        if ("CONS_GROUP_MIRROR_DESIGNATION_MISMATCH".equals(pairResult.getStringReturnCode()))
        {
          Log.debug(this, METHOD, "Going to attempt to change the designation on pair "
              + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()));

          pairsToChangeDesignation.add(pEx);
        }
        else if ("VOLUME_BELONGS_TO_CG".equals(pairResult.getStringReturnCode()))
        {
          pairsAlreadyInCG.add(pEx);
        }
        else
        {
          PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(),
              timestamp);

          // The error is recorded first. CONS_GROUP_IS_SLAVE pairs are then retried against the
          // secondary group using the secondary-side volume names.
          if ("CONS_GROUP_IS_SLAVE".equals(pairResult.getStringReturnCode()))
            consGroupSlave.add(pEx);
        }
      }

      i++;
    }

    if (!consGroupSlave.isEmpty())
    {

      Log.debug(this, METHOD, "CONS_GROUP_IS_SLAVE errors - trying @ secondary");
      Collection<String> targetVolumes = PairCollections.getVolumeNames(consGroupSlave, !direction);

      CommandResult secondaryResult = getSecondaryHWClient().addVolumes(
          getSecondaryConsistencyGroup(), targetVolumes);

      i = 0;
      for (PairExtended pEx : consGroupSlave)
      {
        pairResult = secondaryResult.getTheResults()[i];

        if (pairResult.isSuccessful())
        {
          pEx.setLastResult(new CmdResult("IWNR2075I", new String[]
          { this.sessionName, pEx.getCopysetID(), pEx.getSourceID(), pEx.getTargetID(),
              this.sequenceName }, timestamp));

          pEx.setNewIsInHWConsistencyGroup(true);
          pEx.setNewState("Prepared");
          pEx.setNewIsConsistent(true);
        }

        // change designation stuff, shouldn't need to do this for secondary, but could be same
        // issue.
        else if (!ignoreErrorOnAddToConsistencyGroup(pairResult, pEx))
        {
          if ("CONS_GROUP_MIRROR_DESIGNATION_MISMATCH".equals(pairResult.getStringReturnCode()))
          {
            Log.debug(this, METHOD, "Going to attempt to change the designation on pair "
                + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()));

            pairsToChangeDesignation.add(pEx);
          }
          else if ("VOLUME_BELONGS_TO_CG".equals(pairResult.getStringReturnCode()))
          {
            pairsAlreadyInCG.add(pEx);
          }
          else
            PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(),
                timestamp);
        }

        i++;
      }
    }

    // Pairs queued from the secondary retry are also changed at the primary first, using
    // primary-side names.
    if (!pairsToChangeDesignation.isEmpty() && recurse)
    {
      Collection<String> volumes = PairCollections.getVolumeNames(pairsToChangeDesignation,
          direction);

      CommandResult changeResults = getPrimaryHWClient().changeVolumeDesignations(volumes);

      Log.debug(this, METHOD, "Change designation results: " + changeResults);

      Collection<PairExtended> pairsToReadd = new ArrayList<PairExtended>();
      Collection<PairExtended> pairsToChangeAtSecondary = new ArrayList<PairExtended>();

      int k = 0;
      for (PairExtended pEx : pairsToChangeDesignation)
      {
        pairResult = changeResults.getTheResults()[k];

        if (pairResult.isSuccessful())
          pairsToReadd.add(pEx);

        else if ("LOCAL_PEER_IS_NOT_MASTER".equals(pairResult.getStringReturnCode()))
        {
          Log.debug(this, METHOD, "Local peer is not master for " + pEx.getSourceNickname()
              + ", trying secondary");

          // The error is recorded before the secondary attempt. A pair whose designation change
          // succeeds there joins the re-add list.
          PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(),
              timestamp);

          // If change volume designation on primary is failing - try on secondary
          pairsToChangeAtSecondary.add(pEx);
        }
        else
        {
          PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(),
              timestamp);
        }

        k++;
      }

      // Reverse the direction for this query and change the designations.
      if (!pairsToChangeAtSecondary.isEmpty())
      {
        Collection<String> secondaryVolumes = PairCollections.getVolumeNames(
            pairsToChangeAtSecondary, !direction);

        CommandResult changeAtSecondaryResults = getSecondaryHWClient().changeVolumeDesignations(
            secondaryVolumes);

        k = 0;
        for (PairExtended pEx : pairsToChangeAtSecondary)
        {
          pairResult = changeAtSecondaryResults.getTheResults()[k];

          if (pairResult.isSuccessful())
            pairsToReadd.add(pEx);
          else
            PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(),
                timestamp);

          k++;
        }
      }

      // Passing false allows at most one round of designation changes, so a pair that mismatches
      // again is not retried.
      CmdResult r = addVolumeMirrorsToCG(pairsToReadd, xivConsistencyGroup, timestamp, false);

      Log.debug(this, METHOD, String.valueOf(r));

      // Returns here whenever a designation retry ran. The already-in-group check below is then
      // skipped for this call, and the caller gets the re-add result rather than the first add
      // result.
      return r;
    }

    if (!pairsAlreadyInCG.isEmpty())
    {

      Log.debug(this, METHOD, "Pairs are already reporting as in the consistency group.");

      // Use the primary hardware client for this query.
      XIVQueryVolumeResult volumeQuery = getPrimaryHWClient().queryVolumes(xivConsistencyGroup);

      if (volumeQuery.isSuccessful())
      {
        // Sadly, we must iterate through the result here and make sure that our pairs do actually
        // correspond to the volume element IDs we're looking for
        for (PairExtended pEx : pairsAlreadyInCG)
        {
          // The primary-side ID is used because the query ran on the primary client.
          String primaryVolumeID = direction ? pEx.getSourceID() : pEx.getTargetID();

          // Only a volume actually listed in this group counts as added. A pair not found here
          // gets VOLUME_BELONGS_TO_CG as its error.
          if (volumeQuery.getVolumeByElementID(primaryVolumeID) != null)
          {
            pEx.setLastResult(new CmdResult("IWNR2075I", new String[]
            { this.sessionName, pEx.getCopysetID(), pEx.getSourceID(), pEx.getTargetID(),
                this.sequenceName }, timestamp));

            pEx.setNewIsInHWConsistencyGroup(true);
            pEx.setNewState("Prepared");
            pEx.setNewIsConsistent(true);
          }
          else
            PairCollections.setHardwareErrorMessageOnPair(pEx, "VOLUME_BELONGS_TO_CG", timestamp);
        }
      }
      else
      {
        Log.warning(this, METHOD, "Volume query failed, going to mark all of the "
            + "pairs as already in the cg.");

        // Without the query, membership cannot be confirmed, so every such pair gets the error.
        for (PairExtended pEx : pairsAlreadyInCG)
          PairCollections.setHardwareErrorMessageOnPair(pEx, "VOLUME_BELONGS_TO_CG", timestamp);
      }
    }

    // The first add result is returned even when retries changed individual pairs.
    Log.exit(this, METHOD, result);
    return result;
  }

	
	/**
	 * Lets each subclass decide, per pair, whether a failed add to a consistency group is
	 * tolerated.
	 */
	protected abstract boolean ignoreErrorOnAddToConsistencyGroup(CommandResult result, PairExtended pair);
	
	protected CmdResult removeVolumesFromCG(Collection<PairExtended> pairs, XIVConsistencyGroup xivConsistencyGroup, Date timestamp) {
		final String METHOD = "removeVolumesFromCG";
		Log.entry(this, METHOD, pairs.size());
		
		IXIVHardwareClient primaryClient = getPrimaryHWClient();
		
		// Invokes method on IXIVHardwareCilent that will perform the low level hardware call to XIV
		boolean direction = this.getSequenceDirection();
		Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
		CommandResult result = primaryClient.removeVolumes(xivConsistencyGroup, sourceVolumes);
		
		// A command that failed as a whole has no per-volume results; the pairs stay unchanged.
		if(!result.isSuccessful() && result.getTheResults() == null) {
			Log.exit(this, METHOD, "no valid pair results: " + result);
			return result;
		}
		
		boolean allSuccessful = true;
		// Check results of the command, and take appropriate action for each pair
		int i=0;
		for(PairExtended pEx : pairs) {
			
			// The per-volume results are read by position, so getVolumeNames must return names in
			// the same order the pairs iterate; i must advance once per pair.
			CommandResult pairResult = result.getTheResults()[i];
			
			if(!pairResult.isSuccessful()) {
								
				// A volume already outside the group counts as removed, but its membership flag is
				// left unchanged and it does not clear allSuccessful.
				if("VOLUME_NOT_IN_CONS_GROUP".equals(pairResult.getStringReturnCode())) {
					Log.debug(this, METHOD,
							"Pair w/ source " + pEx.getSourceNickname() + " failed to remove due to not being in CG, but ignoring");
				}
				else {
				
					allSuccessful = false;
					
					Log.debug(this, METHOD,
							"Pair w/ source " + pEx.getSourceNickname() + " failed to remove from CG with: "
									+ pairResult.getStringReturnCode());				
					
					PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
				}
			
			} else {
				// For the success case, update the consistency group membership
				pEx.setNewIsInHWConsistencyGroup(false);
			}
			
			++i;
		}
		
		// The success message key is set only when every pair was removed or was already outside
		// the group.
		if(allSuccessful) {
			result.setMsgKey("IWNH1000I");
		}
		
		Log.exit(this, METHOD, result);

		return result;
	}
	
	protected CommandResult removeVolumesFromSecondaryCG(Collection<PairExtended> pairs, XIVConsistencyGroup xivConsistencyGroup, Date timestamp) {
		final String METHOD = "removeVolumesFromSecondaryCG";
		Log.entry(this, METHOD, pairs.size());
		
		IXIVHardwareClient secondary = getSecondaryHWClient();
		
		// Invokes method on IXIVHardwareCilent that will perform the low level hardware call to XIV
		boolean direction = this.getSequenceDirection();
		// Volumes on the secondary are the other side of the sequence direction, hence !direction.
		Collection<String> targetVolumes = PairCollections.getVolumeNames(pairs, !direction);
		CommandResult result = secondary.removeVolumes(xivConsistencyGroup, targetVolumes);
		
		// The command failed as a whole without per-volume results, so there is nothing to map
		// back onto pairs; they are returned unchanged.
		if(!result.isSuccessful() && result.getTheResults() == null) {
			Log.exit(this, METHOD, "no valid pair results: " + result);
			return result;
		}
		
		boolean allSuccessful = true;
		// Check results of the command, and take appropriate action for each pair
		int i=0;
		for(PairExtended pEx : pairs) {
			
			CommandResult pairResult = result.getTheResults()[i];
			
			if(!pairResult.isSuccessful()) {

				if("VOLUME_NOT_IN_CONS_GROUP".equals(pairResult.getStringReturnCode())) {
					Log.debug(this, METHOD,
							"Pair w/ source " + pEx.getSourceNickname() + " failed to remove due to not being in CG, but ignoring");
				}
				else {
								
					allSuccessful = false;
					
					Log.debug(this, METHOD,
							"Pair w/ source " + pEx.getSourceNickname() + " failed to remove from CG with: "
									+ pairResult.getStringReturnCode());				
					
					PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
				}
			
			} else {
				// For the success case, update the consistency group membership
				pEx.setNewIsInHWConsistencyGroup(false);
			}
			
			++i;
		}
		
		if(allSuccessful) {
			result.setMsgKey("IWNH1000I");
		}
		
		Log.exit(this, METHOD, result);

		return result;
	}
	
	/**
	 * Removes the given volumes (by name) from the target consistency group.
	 * 
	 * @param client the client to use
	 * @param xivConsistencyGroup the consistency group in which to remove volumes
	 * @param volumes the names of the volumes to remove
	 * @param timestamp the timestamp of the command
	 * @return the command result
	 */
	protected CommandResult removeVolumesFromCG(IXIVHardwareClient client, XIVConsistencyGroup xivConsistencyGroup, Collection<String> volumes,
			Date timestamp) {
		final String METHOD = "removeVolumesFromCG";
		Log.entry(this, METHOD, volumes.size());
		
		// No per-pair bookkeeping is done; the caller interprets the result.
		CommandResult result = client.removeVolumes(xivConsistencyGroup, volumes);
		Log.exit(this, METHOD, result);
		
		return result;
	}
	
	protected CmdResult deleteConsistencyGroupMirrors(Collection<PairExtended> pairs, Date timestamp) {
		final String METHOD = "deleteConsistencyGroupMirrors";
		Log.entry(this, METHOD);
		
		Log.debug(this, METHOD, "Deleting the consistency group mirror at the primary.");
		// Delete CG mirrors at primary, most of the real logic is in this command.
		CommandResult result = hwDeleteConsistencyGroupMirror(pairs, true, timestamp);
		// The secondary is touched only after the primary mirror is gone, and pairs become Defined
		// only after both sides succeed.
		if (!result.isSuccessful()) {
			Log.exit(this, METHOD, "Warning, the deletion of the consistency group mirror failed with: " + result);
			return result;
		}
		
		Log.debug(this, METHOD, "Deleting the consistency group mirror at the secondary");
		// Delete CG mirrors at secondary, most of the real logic is in this command.
		CommandResult secondaryResult = hwDeleteConsistencyGroupMirror(pairs, false, timestamp);
		if (!secondaryResult.isSuccessful()) {
			Log.exit(this, METHOD, "Warning, the deletion of the secondary consistency group mirror failed with: " + secondaryResult);
			return secondaryResult;
		}
		
		// Update the state of the pairs in the user collection.
		for(PairExtended pEx : pairs) {
			pEx.setNewState("Defined");
			pEx.setNewPendingState("");
			pEx.setNewIsShadowing(false);
			pEx.setNewIsConsistent(false);
		}
		
		Log.exit(this, METHOD, result);

		return result;
	}
	
	/**
	 * Deletes the consistency group mirror on one side, with one recovery and one retry.
	 * MIRROR_IS_ACTIVE deactivates first; LOCAL_PEER_IS_NOT_MASTER switches this side to Master
	 * first, and if that reports MIRROR_IS_INITIAL the retry forces deletion on the slave. Any
	 * other code, or a failed recovery step, fails every pair.
	 */
	private CommandResult hwDeleteConsistencyGroupMirror(Collection<PairExtended> pairs, boolean atPrimary, Date timestamp) {
		final String METHOD = "hwDeleteConsistencyGroupMirror";
		Log.entry(this, METHOD);
		
		Log.debug(this, METHOD, "Performing deletion of consistency group mirror (atPrimary = " + atPrimary + ")");
		boolean forceOnSlave = false;
		boolean failure = false;
		boolean retryDeletion = false;
		
		IXIVHardwareClient client = atPrimary ? getPrimaryHWClient() : getSecondaryHWClient();
		XIVConsistencyGroup group = atPrimary ? getPrimaryConsistencyGroup() : getSecondaryConsistencyGroup();
		
		// No hardware call is made when no group is saved for this side, and the pairs are left as
		// they are.
		if(group == null) {
			// This is not a failure. The CG may be null at times, if a CG wasn't created.
			Log.exit(this, METHOD, "No group to delete the cg mirror for, returning success.");
			return new CommandResult();
		}
		
		// Delete the consistency group mirror.
		CommandResult result = client.deleteCGMirror(group.getCGroupName());
	
		if (isMirrorDeletionResultSuccessful(result)) {
			// Have successfully deleted the CG mirror.
			result.setMsgKey("IWNH1000I");				
			
			// Update pair status
			for(PairExtended pEx : pairs) {
				// Pending Tgt_Defined marks the mirror as removed on this side while the pair's
				// main state is still unchanged.
				pEx.setNewPendingState("Tgt_Defined");
				pEx.setNewMsgID("IWNR2013I", timestamp);
				pEx.setNewIsConsistent(false);
			}
		} else if ("MIRROR_IS_ACTIVE".equals(result.getStringReturnCode())) {
			// In this case, try to deactivate first.
			Log.debug(this, METHOD, "Primary cg mirror is reporting active, deactivating now.");
			CommandResult deactResult = client.deactivateConsistencyGroupMirror(group.getCGroupName());
			
			if (isDeactivationResultSuccessful(deactResult)) {
				// The deactivation succeeded, attempt to redrive deletion.
				retryDeletion = true;
			} else {
				// Mark failure
				failure = true;
			}
					
		} else if ("LOCAL_PEER_IS_NOT_MASTER".equals(result.getStringReturnCode())) {
			Log.debug(this, METHOD, "cg mirror is not the master, changing role to be master");
			// In this case, we need to change the role of this pair.
			CommandResult changeRoleResult = client.changeConsistencyGroupMirrorRole(group.getCGroupName(), XIVMirrorRole.Master);
			
			if ("MIRROR_IS_INITIAL".equals(changeRoleResult.getStringReturnCode())) {
				// The hardware reports we need to force delete on slave.
				Log.debug(this, METHOD, "hardware reporting cg is initial, need to delete with force on slave.");
				retryDeletion = true;
				forceOnSlave = true;
				
			} else if (changeRoleResult.isSuccessful()) {
				// The role change worked, at this point we can try to delete again.
				retryDeletion = true;
				
			} else {
				// Mark failure
				failure = true;
			}
		} else {
			// No clue what happened.
			Log.debug(this, METHOD, "Received another error message. Not sure how to handle.");
			// Mark failure.
			failure = true;
		}
		
		if (retryDeletion) {
			Log.debug(this, METHOD, "Attempting to redrive the deletion of the mirror (forceOnSlave = " + forceOnSlave + ")");
			result = client.deleteCGMirror(group.getCGroupName(), forceOnSlave);
			
			if (isMirrorDeletionResultSuccessful(result)) {
				// Have successfully deleted the CG mirror.
				failure = false;
				result.setMsgKey("IWNH1000I");				
				// Update pair status
				for(PairExtended pEx : pairs) {
					pEx.setNewPendingState("Tgt_Defined");
					pEx.setNewMsgID("IWNR2013I", timestamp);
					pEx.setNewIsConsistent(false);
				}
			} else {
				// There was some error redriving the command, mark failure.
				failure = true;
			}
		}
		
		if (failure) {
			Log.debug(this, METHOD, "There was a failure attempting to delete the primary cg mirror");
			for(PairExtended pEx : pairs) {
				// After a failed deactivation or role change, result still holds the first
				// delete's return code, so that code, not the recovery step's, is recorded on
				// every pair.
				PairCollections.setHardwareErrorMessageOnPair(pEx, result.getStringReturnCode(), timestamp);
			}
		}
		
		Log.exit(this, METHOD, result);

		return result;
	}
	
	/**
	 * A mirror that is already gone counts as deleted, so repeating a deletion that partly
	 * succeeded earlier does not fail.
	 */
	protected boolean isMirrorDeletionResultSuccessful(CommandResult result) {
		return result.isSuccessful()
		|| "VOLUME_NO_MIRROR".equals(result.getStringReturnCode())
				|| "CONS_GROUP_NO_MIRROR".equals(result.getStringReturnCode());
	}
	
	/**
	 * Deletes at the primary, then at the secondary, and returns true only if every pair ended
	 * deleted on both sides. For example, with 5 pairs, 4 deleted at the primary and 3 of those at
	 * the secondary, this returns false. A null or empty collection returns true with no hardware
	 * calls.
	 */
	protected boolean deleteVolumeMirrors(Collection<PairExtended> pairs, Date timestamp) {
		final String METHOD = "deleteVolumeMirrors";
		Log.entry(this, METHOD);
		
		if (pairs != null && !pairs.isEmpty()) {
			Log.debug(this, METHOD, "Deleting mirrors at the primary");
			// delete mirrors at the primary
			Collection<PairExtended> successfulPairs = deleteVolumeMirrorsHelper(pairs, true, timestamp);
			Log.debug(this, METHOD, "Deleting mirrors at the secondary");
			// delete mirrors at the secondary
			Collection<PairExtended> successfulSecondaryPairs = deleteVolumeMirrorsHelper(successfulPairs, false, timestamp);
			
			// Keep only the pairs that were deleted at both the primary and the secondary
			successfulPairs.retainAll(successfulSecondaryPairs);
			
			// Mark the fully deleted pairs as defined, skipping those that failed.
			int fullyDeletedCount = 0;
			for(PairExtended pEx : successfulPairs) {
				// The message ID reflects the last command run on the pair, so this checks the
				// secondary outcome.
				if(pEx.isNewMsgIDSuccess()) {
					pEx.setNewState("Defined");
					pEx.setNewPendingState("");
					pEx.setNewIsShadowing(false);
					pEx.setNewIsConsistent(false);
					
					++fullyDeletedCount;
				}

			}
			
			boolean allDeleted = (fullyDeletedCount == pairs.size());
			Log.exit(this, METHOD, allDeleted);

			return allDeleted;
		}
		
		Log.exit(this, METHOD);

		return true;
	}
	
	/**
	 * Deletes volume mirrors on one side and returns the pairs deleted there. Pairs failing with
	 * MIRROR_IS_ACTIVE are deactivated and retried. Those failing with LOCAL_PEER_IS_NOT_MASTER
	 * get the Master role and are retried, or are force-deleted on the slave if the role change
	 * reports MIRROR_IS_INITIAL. Any other failure code is not retried and keeps its error
	 * message.
	 */
	private Collection<PairExtended> deleteVolumeMirrorsHelper(Collection<PairExtended> pairs, boolean atSource, Date timestamp) {
		final String METHOD = "deleteVolumeMirrorsHelper";
		Log.entry(this, METHOD, atSource);
		
		// Attempt deletion of mirrors with force delete turned off, then analyze
		// the results and take further appropriate action.
		hwDeleteVolumeMirrors(pairs, atSource, timestamp, false);

		Collection<PairExtended> successfulPairs = new ArrayList<PairExtended>();
		
		// Create sets for each of the needed different recovery actions
		Collection<PairExtended> pairsToSuspend = new ArrayList<PairExtended>();
		Collection<PairExtended> pairsToChangeRole = new ArrayList<PairExtended>();
		
		// Separate lists for pairs that need to be fixed
		for(PairExtended pEx : pairs) {
			// Successes go into successful pair list
			if(pEx.isNewMsgIDSuccess()) {
				successfulPairs.add(pEx);
				
				// The pending state is set only for the successful ones
				pEx.setNewPendingState("Tgt_Defined");
			} else {
				
				// Take appropriate error recovery action.
				if("MIRROR_IS_ACTIVE".equals(pEx.getHWReturnCode())) {
					// If the pair is active add to appropriate recovery list
					pairsToSuspend.add(pEx);
				} else if("LOCAL_PEER_IS_NOT_MASTER".equals(pEx.getHWReturnCode())) {
					// Each failed pair lands in at most one recovery list, so no pair is deleted
					// twice in one pass.
					pairsToChangeRole.add(pEx);
				}
			}
		}
		
		Collection<PairExtended> reAttemptDeletePairs = new ArrayList<PairExtended>();
		Collection<PairExtended> forceDeleteOnSlavePairs = new ArrayList<PairExtended>();
		
		// If there are any pairs active, let's just suspend them first, the affected pairs will
		// be added to the list of pairs for re-attempting deletion.
		if(!pairsToSuspend.isEmpty()) {
			Log.debug(this, METHOD, "Suspending pairs that are currently active ...");
			deactivateVolumeMirrors(pairsToSuspend, timestamp);
			
			// Pairs whose deactivation failed drop out here and keep the deactivation error.
			for(PairExtended pEx : pairsToSuspend) {
				if(pEx.isNewMsgIDSuccess()) {
					// Add successful retries to the sub-collection
					reAttemptDeletePairs.add(pEx);
				}
			}
			
		}
		
		// If there are any pairs that have the wrong role, let's change their roles,
		// then the affected pairs will be re-added to the list for re-attempting deletion. Will
		// first attempt with force off then follow on with force on for specific failure message.
		if(!pairsToChangeRole.isEmpty()) {
			Log.debug(this, METHOD, "Changing the role of pairs that are currently slaves ...");
			hwChangeRole(pairsToChangeRole, atSource, XIVMirrorRole.Master, timestamp);
			
			for(PairExtended pEx : pairsToChangeRole) {
				if(pEx.isNewMsgIDSuccess()) {
					// Add successful retries to the sub-collection
					reAttemptDeletePairs.add(pEx);
				} else if ("MIRROR_IS_INITIAL".equals(pEx.getHWReturnCode())) {
					forceDeleteOnSlavePairs.add(pEx);
				}
			}			
		}
				
		// After suspension and role changing, re-attempt deletion on those found to be fixable.
		if(!reAttemptDeletePairs.isEmpty()) {
			Log.debug(this, METHOD, "Re-attempting the deletion of pairs that initially failed.");
			hwDeleteVolumeMirrors(reAttemptDeletePairs, atSource, timestamp, false);
			
			// Figure out which of the reAttemptDelete were successful and fill successful pairs
			for(PairExtended pEx : reAttemptDeletePairs) {
				if(pEx.isNewMsgIDSuccess()) {
					successfulPairs.add(pEx);
					pEx.setNewPendingState("Tgt_Defined");
				}
			}
		}
		
		// Re-attempt with force on slave since an initial mirror was detected.
		if(!forceDeleteOnSlavePairs.isEmpty()) {
			Log.debug(this, METHOD, "Re-attempting the deletion of pairs that initially failed.");
			// Only pairs that hit MIRROR_IS_INITIAL during the role change reach this forced
			// delete.
			hwDeleteVolumeMirrors(forceDeleteOnSlavePairs, false, timestamp, true);
			
			// Figure out which of the forced deletions were successful and fill successful pairs
			for(PairExtended pEx : forceDeleteOnSlavePairs) {
				if(pEx.isNewMsgIDSuccess()) {
					successfulPairs.add(pEx);
					pEx.setNewPendingState("Tgt_Defined");
				}
			}
		}
		
		Log.exit(this, METHOD, "Returning " + successfulPairs.size() + " pairs");

		return successfulPairs;		
	}
	
	private CommandResult hwDeleteVolumeMirrors(Collection<PairExtended> pairs, boolean atSource, Date timestamp, boolean forceOnSlave) {
		final String METHOD = "hwDeleteVolumeMirrors";
		Log.entry(this, METHOD);

		IXIVHardwareClient client = atSource ? getPrimaryHWClient() : getSecondaryHWClient();
		
		boolean direction = this.getSequenceDirection();
		Collection<String> sourceVolumes = null;
		// atSource picks both the client and which side's volume names are sent, so the two always
		// match.
		if(atSource) {
			sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
		} else {
			sourceVolumes = PairCollections.getVolumeNames(pairs, !direction);
		}
		
		CommandResult result = client.deleteVolumeMirrors(sourceVolumes, forceOnSlave);
		
		boolean allSuccess = true;
		// Check results of the command, and take appropriate action for each pair
		int i=0;
		for(PairExtended pEx : pairs) {
			// Results are matched to pairs by position, the same order the names were collected
			// in.
			CommandResult pairResult = result.getTheResults()[i];
			
			if(isMirrorDeletionResultSuccessful(pairResult)) {
				// For the success case
				pEx.setNewMsgID("IWNR2013I", timestamp);
			} else {
				Log.debug(this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()) + " failed to delete volume mirrors with: " + pairResult.getStringReturnCode());
				PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
				
				allSuccess = false;
			}
			
			++i; // update offset into results
		}
		
		if(allSuccess) {
			result.setMsgKey("IWNH1000I");
		}
		
		Log.exit(this, METHOD, result);

		return result;
	}
	
	protected CmdResult unlockSecondaryVolumes(Collection<PairExtended> pairs, Date timestamp) {
		final String METHOD = "unlockSecondaryVolumes";
		Log.entry(this, METHOD);
		
		IXIVHardwareClient secondaryClient = getSecondaryHWClient();
		
		// Invokes method on IXIVHardwareCilent that will perform the low level hardware call to XIV
		boolean sequenceDir = this.getSequenceDirection();		
		Collection<String> volumes = PairCollections.getVolumeNames(pairs, !sequenceDir);
		CommandResult result = secondaryClient.unlockVolumes(volumes);
		
		// Check results of the command, and take appropriate action for each pair
		int i=0;
		// Failures are only recorded on the pairs; no aggregate message key is set here.
		for(PairExtended pEx : pairs) {
			
			CommandResult pairResult = result.getTheResults()[i];
			
			if(!pairResult.isSuccessful()) {
				
				Log.debug(this, METHOD, "Pair w/ source " + pEx.getSourceNickname() + " failed to unlock secondary volumes with: " + pairResult.getStringReturnCode());
				PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
			}
			
			++i;
		}
		
		Log.exit(this, METHOD, result);

		return result;
	}
	
	/**
	 * Works on volume names only, so no pair state or error message is updated.
	 */
	protected CmdResult unlockSecondaryVolumesByName(Collection<String> volumeNames, Date timestamp) {
		final String METHOD = "unlockSecondaryVolumesByName";
		Log.entry(this, METHOD);
		
		IXIVHardwareClient secondaryClient = getSecondaryHWClient();	
		
		// Unlock the list of secondary volumes
		CommandResult result = secondaryClient.unlockVolumes(volumeNames);
	
		Log.exit(this, METHOD, result);

		return result;
	}
	
	/**
	 * Deletes the primary consistency group and updates the internal pointer
	 * to it.
	 * 
	 * @param xivConsistencyGroup the consistency group to delete
	 * @param cmdDate the timestamp of the command
	 * 
	 * @return the command result
	 * @throws ControlException
	 */
	protected CommandResult deletePrimaryConsistencyGroup(XIVConsistencyGroup xivConsistencyGroup, Date cmdDate) throws ControlException {		
		final String METHOD = "deletePrimaryConsistencyGroup";
		Log.entry(this, METHOD);
		
		IXIVHardwareClient client = getPrimaryHWClient();
		
		CommandResult cmdResult = deleteConsistencyGroup(client, xivConsistencyGroup, cmdDate);
		
		// Update the CG pointers
		if(cmdResult.isSuccessful()) {
			// The saved group is cleared only on success, so a failed delete keeps the reference
			// for a later attempt. Once cleared, hwDeleteConsistencyGroupMirror skips this side.
			savePrimaryConsistencyGroup(null);
		}
				
		Log.exit(this, METHOD, cmdResult);
		
		return cmdResult;
	}
	
	/**
	 * Deletes the secondary consistency group and updates the internal pointer
	 * to it.
	 * 
	 * @param xivConsistencyGroup the consistency group to delete
	 * @param cmdDate the timestamp of the command
	 * 
	 * @return the command result
	 * @throws ControlException
	 */
	protected CommandResult deleteSecondaryConsistencyGroup(XIVConsistencyGroup xivConsistencyGroup, Date cmdDate) throws ControlException {
		final String METHOD = "deleteSecondaryConsistencyGroup";
		Log.entry(this, METHOD);
		
		IXIVHardwareClient client = getSecondaryHWClient();
		
		CommandResult cmdResult = deleteConsistencyGroup(client, xivConsistencyGroup, cmdDate);
		
		// Update the CG pointers
		if(cmdResult.isSuccessful()) {
			// Cleared only on success, as with the primary group.
			saveSecondaryConsistencyGroup(null);
		}
				
		Log.exit(this, METHOD, cmdResult);
		
		return cmdResult;
	}


    /**
     * This method deletes the consistency group.
     *
     * @param client The hardware client
     * @param xivConsistencyGroup The XIV consistency group that will be deleted.
     * @param cmdDate The command date
     *
     * @return A CommandResult from the call to delete the consistency group
     *
     * @throws ControlException
     */
    private CommandResult deleteConsistencyGroup(IXIVHardwareClient client,
            XIVConsistencyGroup xivConsistencyGroup, Date cmdDate)
    throws ControlException
    {
        final String METHOD = "deleteConsistencyGroup";
        Log.entry(this, METHOD);

        // With no group there is nothing to delete, and the caller gets a new CommandResult
        // without any hardware call.
        if (xivConsistencyGroup == null) {
            Log.exit(this, METHOD, "null consistency group");
            return new CommandResult();
        }
        CommandResult cmdResult = client.deleteConsistencyGroup(xivConsistencyGroup);

        // A non-empty CG is emptied and deleted again. A bad CG name is reported
        // with an informational message instead of a failure.
        //
        if (!cmdResult.isSuccessful())
        {
            String returnCode = cmdResult.getStringReturnCode();

            // The local and the remote "not empty" codes take the same path. The group is queried,
            // its volumes are removed, they are unlocked, and the delete is tried exactly once
            // more.
            if ("CONS_GROUP_NOT_EMPTY".equals(returnCode) || "REMOTE_CONS_GROUP_NOT_EMPTY".equals(returnCode))
            {
                XIVQueryVolumeResult xivQueryVolumeResult = client.queryVolumes(xivConsistencyGroup);
                if (xivQueryVolumeResult.isSuccessful())
                {
                    Collection<String> volumes = getVolumesInCG(xivQueryVolumeResult);

                    cmdResult = removeVolumesFromCG(client, xivConsistencyGroup, volumes, cmdDate);
                    if (!cmdResult.isSuccessful())
                    {
                        Log.exit(this, METHOD, "Removing volumes from CG failed");
                        return cmdResult;
                    }

                    // Unlock the secondary volumes that were removed from the consistency group.
                    unlockSecondaryVolumesByName(volumes, cmdDate);

                    // This is the only retry. A second failure, including another "not empty"
                    // code, is returned as it is.
                    cmdResult = client.deleteConsistencyGroup(xivConsistencyGroup);
                    if (!cmdResult.isSuccessful())
                    {
                        Log.exit(this, METHOD, "Deleting consistency group failed");
                        return cmdResult;
                    }
                }
                else
                {
                    Log.exit(this, METHOD, "querying for list of volumes in CG failed");
                    return xivQueryVolumeResult;
                }
            }
            else if ("CONS_GROUP_BAD_NAME".equals(returnCode))
            {
                // Only the message key changes here. The same result object falls through to the
                // common exit below, and its success state is not touched here.
                cmdResult.setMsgKey("IWNH1000I");
            }
            else
            {
                Log.exit(this, METHOD, "Deleting consistency group failed");
                return cmdResult;
            }

        }

        Log.exit(this, METHOD, cmdResult);
        return cmdResult;
    }

    /**
     * Gets the volume names in the CG.
     *
     * @param xivQueryVolumeResult The result from the query on this CG.
     *
     * @return Collection<String> The collection of volume names in the CG.
     */
    protected Collection<String> getVolumesInCG(XIVQueryVolumeResult xivQueryVolumeResult)
    {
        Collection<XIVVolume> xivVolumes = xivQueryVolumeResult.getVolumes();
        Collection<String> volumes = new ArrayList<>(xivVolumes.size());

        for (XIVVolume xivVolume : xivVolumes)
        {
            // Snapshots are left out, so only regular volumes are later removed from the group and
            // unlocked.
            if (xivVolume.isSnapshot())
            {
                continue;
            }
            volumes.add(xivVolume.getName());
        }

        return volumes;
    }

    /**
     * Restarts the suspended and target available pairs that are not in the consistency group.
     * Target available pairs are terminated, re-created and started before the volume
     * mirrors are activated.
     *
     * @param pairs The pairs to start.
     * @param cmdDate The command date
     *
     * @throws ControlException
     */
    protected void startTargetAvailableOrSuspendedPairs(Collection<PairExtended> pairs, Date cmdDate) throws ControlException
    {
        final String METHOD = "startTargetAvailablePairs";
        Log.entry(this, METHOD);

        if ((pairs != null) && !pairs.isEmpty())
        {

            Collection<PairExtended> pairsToActivate = new ArrayList<>(pairs.size());

            // Build list of the pairs outside of the CG
            Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG(pairs);
            // Pairs not in CG -- need to check for "target available" pairs and re-establish them
            if (!pairsNotInCG.isEmpty())
            {
                // Suspended pairs can all be activated
                //
                pairsToActivate.addAll(PairCollections.getPairsByState("Suspended", pairsNotInCG));

                Collection<PairExtended> targetAvailablePairs =
                        PairCollections.getPairsByState("Target Available", pairsNotInCG);

                // Re-establish any target available pairs
                //
                if (!targetAvailablePairs.isEmpty())
                {
                    //  1. Change the role of the target to slave
                    //  2. Terminate pairs
                    //  3. re-create pairs

                    changeTargetRoleToSlave(targetAvailablePairs, cmdDate);

                    Collection<PairExtended> pairsToTerminateAtTarget = new ArrayList<>();
                    Collection<PairExtended> pairsToTerminateAtSource = new ArrayList<>();
                    // The hardware return code of each pair decides where it is terminated:
                    // "MIRROR_IS_INITIAL" at the target (false) and "VOLUME_NO_MIRROR" at the
                    // source (true). A pair with any other code is in neither list and is not
                    // re-created here.
                    for (PairExtended pEx : targetAvailablePairs)
                    {
                        if ("MIRROR_IS_INITIAL".equals(pEx.getHWReturnCode()))
                        {
                            pairsToTerminateAtTarget.add(pEx);
                        }
                        else if ("VOLUME_NO_MIRROR".equals(pEx.getHWReturnCode()))
                        {
                            pairsToTerminateAtSource.add(pEx);
                        }
                    }

                    // This collection will hold the recreated pairs. The pairs must be unlocked and started...
                    //
                    Collection<PairExtended> pairsToCreateMirrors = new ArrayList<>();

                    if (!pairsToTerminateAtTarget.isEmpty())
                    {
                        Log.debug(this, METHOD, "Terminating " + pairsToTerminateAtTarget.size() + " pairs at the target...");
                        hwTerminatePairs(pairsToTerminateAtTarget, false, cmdDate);

                        for (PairExtended pEx : pairsToTerminateAtTarget)
                        {
                            // Only pairs whose terminate call succeeded are re-created. The others
                            // are logged and left as they are.
                            if (pEx.isNewMsgIDSuccess())
                            {
                                pairsToCreateMirrors.add(pEx);
                            }
                            else
                            {
                                Log.debug(this, METHOD, "Unable to recreate pair " + pEx.getSourceNickname() +
                                        ((pEx.getDirection()) ? "-> " : "<- ") + pEx.getTargetNickname() + " due to error.");
                            }
                        }
                    }

                    if (!pairsToTerminateAtSource.isEmpty())
                    {
                        Log.debug(this, METHOD, "Terminating " + pairsToTerminateAtSource.size() + " pairs at the source...");
                        hwTerminatePairs(pairsToTerminateAtSource, true, cmdDate);

                        for (PairExtended pEx : pairsToTerminateAtSource)
                        {
                            if (pEx.isNewMsgIDSuccess())
                            {
                                pairsToCreateMirrors.add(pEx);
                            }
                            else
                            {
                                Log.debug(this, METHOD, "Unable to recreate pair " + pEx.getSourceNickname() +
                                        ((pEx.getDirection()) ? "-> " : "<- ") + pEx.getTargetNickname() + " due to error.");
                            }
                        }
                    }

                    if (!pairsToCreateMirrors.isEmpty())
                    {
                        // The secondary volumes are unlocked before the defined pairs are started.
                        unlockSecondaryVolumes(pairsToCreateMirrors, cmdDate);
                        startDefinedPairs(pairsToCreateMirrors, cmdDate);
                    }
                }
                // Activate the suspended and re-created volume mirrors
                activateVolumeMirrors(pairsNotInCG, cmdDate);
            }

            else
            {
                Log.debug(this, METHOD, "All pairs are in the consistency group");
            }

            Log.exit(this, METHOD);
        }
        else
        {
            Log.exit(this, METHOD, "No pairs");
        }
    }

    /**
     * This method exists simply to make the code more readable by allowing
     * a method invocation instead of several statements.
     * @return CmdResult[]
     */
    protected CmdResult[] returnCmdFailed(Collection<PairExtended> pairs, ResultPackage resultPack, CmdResult cmdResult)
    {
        // The pair states are written to the database before the message is attached and the
        // results are assembled.
        updatePairsInDB(pairs);

        resultPack.setAdditionalMsg(cmdResult);
        return localCmdExit(pairs, resultPack);
    }

    /**
     * This method exists simply to make the code more readable by allowing
     * a method invocation instead of several statements.
     * @return Collection<CmdResult>
     */
    protected Collection<CmdResult> returnCmdFailedCol(Collection<PairExtended> pairs, ResultPackage resultPack, CmdResult cmdResult)
    {
        updatePairsInDB(pairs);

        resultPack.setAdditionalMsg(cmdResult);
        return localCmdExitCol(pairs, resultPack);
    }

    /**
     * Collects the command results before returning them to Server.
     * @return CmdResult[]
     */
    protected CmdResult[] localCmdExit(Collection<PairExtended> pairs, ResultPackage resultPack)
    {
        Collection<CmdResult> msgsToReturn = cmdExit(pairs, resultPack);
        return msgsToReturn.toArray(new CmdResult[msgsToReturn.size()]);
    }

    /**
     * Collects the command results before returning them to Server.
     * @return Collection<CmdResult>
     */
    protected Collection<CmdResult> localCmdExitCol(Collection<PairExtended> pairs, ResultPackage resultPack)
    {
        Collection<CmdResult> msgsToReturn = cmdExit(pairs, resultPack);
        return msgsToReturn;
    }

    /**
     * Collects the command results of the result package and of the pairs.
     * @return Collection<CmdResult>
     */
    protected Collection<CmdResult> cmdExit(Collection<PairExtended> pairs, ResultPackage resultPack)
    {
        ArrayList<CmdResult> msgsToReturn = new ArrayList<>();
        // The results of the package come first, followed by the results for each pair.
        Collections.addAll(msgsToReturn, resultPack.cmdExit());
        Collections.addAll(msgsToReturn, ResultPackage.cmdExit(pairs, false, new ArrayList<>(), resultPack.getCmdDate()));

        return msgsToReturn;
    }

    @Override
    public CmdResult[] terminate(CmdFlags flags, String timestamp)
    throws ControlException
    {
        final String METHOD = "terminate";
        Log.entry(this, METHOD);

        try
        {
            // Parse the command date and fetch the pairs in the driver
            Date cmdDate = RMUtil.parseFormattedDate(timestamp);
            Collection<PairExtended> pairs = getPairsInDriver();

            // resultPack collects the command results
            ResultPackage resultPack = new ResultPackage(cmdDate);

            // Get a list of pairs in CG and pair by target state
            Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairs);
            // The target available set is taken from the pair states as they are before any
            // hardware call in this command.
            Collection<PairExtended> targetAvailablePairsInCG = PairCollections.getPairsByState("Target Available", pairsInCG);

            XIVConsistencyGroup xivConsistencyGroup = getPrimaryConsistencyGroup();
            XIVConsistencyGroup xivSecondaryCG = getSecondaryConsistencyGroup();

            // Pick up a changed consistency group name
            checkCGNameChange(xivConsistencyGroup, xivSecondaryCG);

            // Terminate the pairs not in CG
            Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG(pairs);
            if (!pairsNotInCG.isEmpty())
            {
                // Do not deactivate non-existent pairs.
                // Non-existent pairs have "Defined" so for this
                // collection select all that are NOT in Defined state

                Collection<PairExtended> activePairs = PairCollections.getPairsNotInState("Defined", pairsNotInCG);

                if (!activePairs.isEmpty())
                {
                    CmdResult cmdResult = deactivateVolumeMirrors(activePairs, cmdDate);

                    if (!cmdResult.isSuccessful())
                    {
                        Log.exit(this, METHOD, "Deactivating pairs not in Consistency Group failed");
                        // Every failure path stops at the first failed step. The pairs are still
                        // written to the database, and the failed result is added to the returned
                        // messages.
                        return returnCmdFailed(pairs, resultPack, cmdResult);
                    }
                }
            }
            else
            {
                Log.debug(this, METHOD, "All pairs are in the consistency group");
            }

            // Deactivate the consistency group mirror on the primary.
            //
            CommandResult deactivateCGMirrorResult = deactivateConsistencyGroupMirror(pairsInCG, xivConsistencyGroup, cmdDate);
            if (!deactivateCGMirrorResult.isSuccessful())
            {
                Log.exit(this, METHOD, "Deactivating consistency group failed");
                return returnCmdFailed(pairs, resultPack, deactivateCGMirrorResult);
            }

            // Deactivate the secondary consistency group as well when pairs in the CG
            // are target available.
            //
            if (!targetAvailablePairsInCG.isEmpty())
            {
                // All pairs in the group are passed for the secondary group, not only the target
                // available ones.
                deactivateCGMirrorResult = deactivateConsistencyGroupMirror(pairsInCG, xivSecondaryCG, cmdDate);
                if (!deactivateCGMirrorResult.isSuccessful())
                {
                    Log.exit(this, METHOD, "Deactivating secondary consistency group failed");
                    return returnCmdFailed(pairs, resultPack, deactivateCGMirrorResult);
                }
            }

            // Delete the consistency group mirrors
            //
            CmdResult cmdResult = deleteConsistencyGroupMirrors(pairsInCG, cmdDate);
            if (!cmdResult.isSuccessful())
            {
                Log.exit(this, METHOD, "Deleting the consistency group mirror failed");
                return returnCmdFailed(pairs, resultPack, cmdResult);
            }

            // This call reports only true or false. On failure the pairs are saved and their own
            // results are returned, with no extra message added.
            if (!deleteVolumeMirrors(pairsNotInCG, cmdDate))
            {
                updatePairsInDB(pairs);
                Log.exit(this, METHOD, "Attempt to delete the volume mirrors failed");
                return cmdExit(pairs, resultPack).toArray(new CmdResult[0]);
            }

            // The "Defined" filter is applied after the deletions, so it uses the pair states as
            // they stand at this point.
            Collection<PairExtended> activePairs = PairCollections.getPairsNotInState("Defined", pairs);
            unlockSecondaryVolumes(activePairs, cmdDate);
            updatePairsInDB(pairs);
            Log.exit(this, METHOD);
            // On success only the package results are returned; per-pair results are not added,
            // unlike on the failure paths.
            return resultPack.cmdExit();

        }
        catch (ControlException ce)
        {
            Log.exception(this, METHOD, ce);
            // A ControlException becomes a single result made from its message ID and inserts. The
            // pairs are not written to the database on this path.
            CmdResult[] cmdResults = new CmdResult[]
                    {
                        new CmdResult(ce.getMessageID(), ce.getInserts())
                    };
            return cmdResults;
        }
    }

    /**
     * Compares the XIVConsistencyGroup passed in against the one on the XIV.  If the
     * name has changed on the XIV then set the new name to the XIVConsistencyGroup object.
     *
     * @param xivConsistencyGroup The XIVConsistencyGroup object.
     * @param xivSecondaryCG The secondary XIVConsistencyGroup object.
     *
     * @throws ControlException
     */
    protected void checkCGNameChange(XIVConsistencyGroup xivConsistencyGroup, XIVConsistencyGroup xivSecondaryCG)
    throws ControlException
    {
        String primaryGroup = (xivConsistencyGroup == null) ? null : getConsistencyGroupNameByCGID(xivConsistencyGroup);
        // The secondary name is looked up again only when the primary name changed. No stored
        // group, or one no longer on the storage system, leaves both group names as they are.
        if ((primaryGroup != null) && !primaryGroup.equals(xivConsistencyGroup.getCGroupName()))
        {
            xivConsistencyGroup.setCGroupName(primaryGroup);
            String secondaryGroup = getConsistencyGroupNameByCGID(xivSecondaryCG);
            xivSecondaryCG.setCGroupName(secondaryGroup);
        }
    }

    @Override
    public SequenceSpecifics getSequenceSpecifics()
    throws ControlException
    {
        final String METHOD = "getSequenceSpecifics";
        Log.entry(this, METHOD);

        try
        {
            // The finally block logs the exit even when one of the getters throws.
            return new XIVSequenceSpecifics(getRole1BoxID(), getRole2BoxID(), getRole1Pool(), getRole2Pool());
        }
        finally
        {
            Log.exit(this, METHOD);
        }
    }

    /**
     * Ask the hardware for a snapshot of the states of the provided set of pairs
     * in the direction of the current sequence.
     * Only the pairs in the provided set will be returned.
     * @param pairs The pairs to query.
     * @return The pairs mapped to their relationship info.
     */
    public <P extends PairLocal> Map<P, XIVContinuousRelationship> hwQueryPairs(Collection<P> pairs)
    {
        // The direction of the current sequence decides which side is queried as the source.
        return hwQueryPairsByDirection(pairs, getSequenceDirection());
    }

    /**
     * Ask the hardware for a snapshot of the states of the provided set of pairs
     * by particular direction. Only the pairs in the provided set will be
     * returned!
     * @param pairs The pairs to query.
     * @param direction The pair direction by which to query (true = S->T, false = T->S)
     * @return The pairs mapped to their relationship info.
     */
    public <P extends PairLocal> Map<P, XIVContinuousRelationship> hwQueryPairsByDirection(Collection<P> pairs, boolean direction)
    {
        final String METHOD = "hwQueryPairsByDirection";
        Log.entry(this, METHOD, direction);

        // Build lists for RC query
        List<XIVVolumeIdentification> sources = new ArrayList<>(pairs.size());
        List<XIVVolumeIdentification> targets = new ArrayList<>(pairs.size());

        // Build pairs by concatenated IDs for trivial retrieval from result.
        Map<String, P> pairsByKey = new HashMap<>();

        for (P p : pairs)
        {
            XIVVolumeIdentification source = null;
            XIVVolumeIdentification target = null;
            try
            {
                // A pair whose volume identification cannot be built is logged and skipped. It
                // gets no entry in the lists or the key map, so it never appears in the result.
                source = new XIVVolumeIdentification(p.getSourceID(), p.getSourceNickname()) ;
                target = new XIVVolumeIdentification(p.getTargetID(), p.getTargetNickname());

                if (direction)
                {
                    sources.add(source);
                    targets.add(target);
                    // The key is the source ID followed directly by the target ID, in query order.
                    // With direction false the target ID comes first, so the key matches the
                    // source and target the hardware reports back. For example, source "A" and
                    // target "B" give key "AB" when direction is true and "BA" when it is false.
                    pairsByKey.put(p.getSourceID() + p.getTargetID(), p);
                    Log.debug(this, METHOD, "Querying with source = " + source + " and target = " + target);
                }
                else
                {
                    sources.add(target);
                    targets.add(source);
                    pairsByKey.put(p.getTargetID() + p.getSourceID(), p);
                    Log.debug(this, METHOD, "Querying with source = " + target + " and target = " + source);
                }
            }
            catch (VolumeBuildException e)
            {
                Log.exception(this, METHOD, e);
            }
        }

        // Role 1 is queried for direction true and role 2 for direction false.
        String boxSerial = (direction) ? XIVMMHelper.getRole1Serial(getDriverName()) : XIVMMHelper.getRole2Serial(getDriverName());
        Log.debug(this, METHOD, "Box serial is: "+boxSerial);

        IXIVHardwareClient client = getHWClientBySerial(boxSerial);

        RelationshipResult relationshipResult = client.queryRemoteCopyRelationships(
                sources.toArray(new XIVVolumeIdentification[pairs.size()]), targets.toArray(new XIVVolumeIdentification[pairs.size()]));

        Map<P, XIVContinuousRelationship> relationshipMap = new HashMap<>(pairs.size());

        Log.debug(this, METHOD, relationshipResult.getMsgKey());

        // A failed query returns an empty map, not an exception.
        if (relationshipResult.isSuccessful())
        {
            Relationship[] relationships = relationshipResult.getTheRelationships();
            for (Relationship r : relationships)
            {
                String source = r.getSource().getElementID().toString();
                String target = r.getTarget().getElementID().toString();

                // lookup pair
                P pEx = pairsByKey.get(source + target);
                // Relationships that match no requested key are ignored. A pair with no returned
                // relationship is absent from the map.
                if (pEx != null)
                {
                    // Every relationship from this client is cast to XIVContinuousRelationship.
                    relationshipMap.put(pEx, (XIVContinuousRelationship) r);
                }
            }
        }

        Log.exit(this, METHOD);
        return relationshipMap;

    }

    @Override
    public Collection<CmdResult> destroy()
    {
        final String METHOD = "destroy";
        Log.entry(this, METHOD);

        // Set the command date
        Date cmdDate = new Date();

        // Get the pairs in the driver and the consistency groups
        ResultPackage resultPack = new ResultPackage(cmdDate);
        Collection<PairExtended> pairs = getPairsInDriver();
        Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairs);
        Collection<PairExtended> targetAvailablePairsInCG = PairCollections.getPairsByState("Target Available", pairsInCG);

        XIVConsistencyGroup xivConsistencyGroup = getPrimaryConsistencyGroup();
        XIVConsistencyGroup xivSecondaryCG = getSecondaryConsistencyGroup();
        // With no primary group the method returns an empty list at once. No pair is removed and
        // nothing is written to the database.
        if (xivConsistencyGroup == null)
        {
            Log.exit(this, METHOD, "CG does not exist.");
            return new ArrayList<>();
        }
        try
        {
            // Compare the names
            String primaryGroup = getConsistencyGroupNameByCGID(xivConsistencyGroup);
            // A null name from the storage system leaves both group names as they are.
            if ((primaryGroup != null) && !primaryGroup.equals(xivConsistencyGroup.getCGroupName()))
            {
                xivConsistencyGroup.setCGroupName(primaryGroup);
                String secondaryGroup = getConsistencyGroupNameByCGID(xivSecondaryCG);
                xivSecondaryCG.setCGroupName(secondaryGroup);
            }

            // Remove the pairs from the CG on the primary, then on the secondary.
            CmdResult cmdResult = removeVolumesFromCG(pairsInCG, xivConsistencyGroup, cmdDate);
            if (!cmdResult.isSuccessful())
            {
                Log.exit(this, METHOD, "Removing volumes on primary storage system failed");
                return returnCmdFailedCol(pairs, resultPack, cmdResult);
            }

            // The primary group object is also passed for the removal on the secondary side.
            cmdResult = removeVolumesFromSecondaryCG(pairsInCG, xivConsistencyGroup, cmdDate);
            if (!cmdResult.isSuccessful())
            {
                Log.exit(this, METHOD, "Removing volumes on secondary storage system failed");
                return returnCmdFailedCol(pairs, resultPack, cmdResult);
            }

            // Deactivate the consistency groups
            cmdResult = deactivateConsistencyGroupMirrors(pairsInCG, targetAvailablePairsInCG, xivConsistencyGroup, xivSecondaryCG, cmdDate);
            if (!cmdResult.isSuccessful())
            {
                Log.exit(this, METHOD);
                return returnCmdFailedCol(pairs, resultPack, cmdResult);
            }

            // Delete the consistency group mirrors
            //
            cmdResult = deleteConsistencyGroupMirrors(pairsInCG, cmdDate);
            if (!cmdResult.isSuccessful())
            {
                Log.exit(this, METHOD, "Deleting consistency group mirror failed");
                return returnCmdFailedCol(pairs, resultPack, cmdResult);
            }

            // Delete the consistency groups from the storage systems.
            if (xivConsistencyGroup != null)
            {
                CommandResult commandResult = deletePrimaryConsistencyGroup(xivConsistencyGroup, cmdDate);
                if (!commandResult.isSuccessful())
                {
                   Log.exit(this, METHOD, "Deleting Consistency Group on primary storage system failed");
                   return returnCmdFailedCol(pairs, resultPack, commandResult);
                }
            }

            if (xivSecondaryCG != null)
            {
                cmdResult = deleteSecondaryConsistencyGroup(xivSecondaryCG, cmdDate);
                if (!cmdResult.isSuccessful())
                {
                   Log.exit(this, METHOD, "Deleting Consistency Group on seconday storage system failed");
                   return returnCmdFailedCol(pairs, resultPack, cmdResult);
                }
            }
        }
        catch (ControlException e)
        {
            Log.exception(this, METHOD, e);
            // Unlike terminate, a ControlException here is reported with message IWNH9999E, using
            // the exception text and "destroy" as inserts. The pairs are still written to the
            // database.
            CmdResult cmdResult = new CmdResult();
            cmdResult.setMsgKey("IWNH9999E");
            cmdResult.setInserts(new String[]
                    {
                        e.getMessage(), "destroy"
                    });
            return returnCmdFailedCol(pairs, resultPack, cmdResult);
        }
        // A full success returns an empty list, and the package results are not used.
        return new ArrayList<CmdResult>();
    }

    /**
     * Deactivates the consistency group for both the primary and secondary
     * sides.
     *
     * @return A CmdResult
     * @throws ControlException
     */
    private CmdResult deactivateConsistencyGroupMirrors(Collection<PairExtended> pairsInCG, Collection<PairExtended> targetAvailablePairsInCG,
            XIVConsistencyGroup xivConsistencyGroup, XIVConsistencyGroup xivSecondaryCG, Date cmdDate)
    throws ControlException
    {
        final String METHOD = "deactivateConsistencyGroupMirrors";
        Log.entry(this, METHOD);

        CmdResult cmdResult = deactivateConsistencyGroupMirror(pairsInCG, xivConsistencyGroup, cmdDate);
        if (!cmdResult.isSuccessful())
        {
            Log.exit(this, METHOD, "Deactivating consistency group on primary storage system failed");
            return cmdResult;
        }

        // The secondary group is deactivated only when some grouped pairs are target available,
        // and only those pairs are passed. Otherwise the primary result is returned.
        if (!targetAvailablePairsInCG.isEmpty())
        {
            cmdResult = deactivateConsistencyGroupMirror(targetAvailablePairsInCG, xivSecondaryCG, cmdDate);
            if (!cmdResult.isSuccessful())
            {
                Log.exit(this, METHOD, "Deactivating consistency group on secondary storage system failed");
                return cmdResult;
            }
        }
        return cmdResult;
    }

   
    /**
     * Each pair event is applied on its own, and the listener is called only for events that
     * produced a state change.
     */
    @Override
    public void changePairStates(Collection<PairEvent> pairEvents,
            StateChangeEventListener listener) 
    {   String METHOD = "changePairStates";
        Log.entry(this, "changePairStates");
        
        Collection<PairLocal> pairsToQuery = new ArrayList<PairLocal>();
        for (PairEvent evt : pairEvents) {
        	pairsToQuery.add(evt.getPair());
        }
        
        for (PairEvent evt : pairEvents) {
            PairLocal pair = evt.getPair();
            XIVContinuousRelationship rel = (XIVContinuousRelationship)evt.getRelationship();
            
            StateChangeEvent sce = changePairState(pair, rel);
             if (sce == null) continue;
             
             listener.stateChangeEvent(getRefToDriverLocal(), sce);
        }
        Log.exit(this, "changePairStates");
    }
    
    @Override
    public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent event) {
        String METHOD = "changeConsistencyGroupState";
        Log.entry(this, "changeConsistencyGroupState",event);
        
        if (!(event instanceof XIVConsistencyGroupEvent)) {
         Log.exit(this, "changeConsistencyGroupState","Not an XIVConsistencyGroupEvent.");           
            return null;
        }
        
        StateChangeEvent sce = null;
        XIVConsistencyGroupEvent xivEvent = (XIVConsistencyGroupEvent)event;
        switch (xivEvent.getConsistencyGroupEventType())
        {	case ACTIVATED:
        		sce = handleConsistencyGroupActivatedEvent(xivEvent);
        		break;
            case DEACTIVATED:
                sce = handleConsistencyGroupDeactivatedEvent(xivEvent);
                break;
            case RPO_OK:
            	// RPO_OK clears any lagging message, then runs the same prepared-state check as
            	// SYNC_ENDED.
            	removeAnyRpoLaggingMessage();
            	// DON'T do a break here
            case SYNC_ENDED:
                sce = handleConsistencyGroupSyncEndedEvent(xivEvent);
                break;
            case MEMBER_DELETED:
            case MEMBER_ADDED:
                // This cast throws ClassCastException if an event of these types is not an
                // XIVConsistencyGroupMemberChangedEvent at runtime.
                sce = handleMemberChangedEvent((XIVConsistencyGroupMemberChangedEvent) (Object) xivEvent);
                break;
            case RENAMED:
                // A rename only updates the stored group info, so no state change event is
                // returned.
                handleCGRenamedEvent((XIVConsistencyGroupRenameEvent) (Object) xivEvent);
                break;
            case MIRROR_DELETED:
            	sce = handleCGMirrorDeletedEvent(xivEvent);
                break;
            case RPO_LAGGING:
            	// The lagging notice comes first, then pair states are re-evaluated like a sync
            	// ended event, so a prepared mirror still moves its pairs to Prepared.
            	handleRpoLagging();
            	sce = handleConsistencyGroupSyncEndedEvent(xivEvent);
            	break;
            case REVERSE_ROLES_TO_MASTER:
            	sce = handleCGMirrorReverseRolesEvent(xivEvent);
            	break;
            default:
                Log.debug(this, "changeConsistencyGroupState","Not handling event type: " + xivEvent.getConsistencyGroupEventType());
                break;
        }
        return sce;
    }

    /**
     * Called when the RPO of the mirror is lagging, so that subclasses can notify the user.
     */
    protected void handleRpoLagging() {
			// We do nothing by default, assume not notify
		
	}
    /**
     * Called on RPO_OK before pair states are re-evaluated; it does nothing by default.
     */
    protected void removeAnyRpoLaggingMessage() {
			// We do nothing by default, assume not notify
		
	}
    
    /**
     * Handle an XIV Mirror activated event.
     * @param xivEvent The event from the XIV.
     * @return A StateChangeEvent containing information about new state(s).
     */
    protected StateChangeEvent handleConsistencyGroupActivatedEvent(XIVConsistencyGroupEvent xivEvent) {
        String METHOD = "handleConsistencyGroupActivatedEvent";
        Log.entry(this, "handleConsistencyGroupActivatedEvent",xivEvent);
        StateChangeEvent sce = null;
        Collection<PairExtended> pairsInDriver = getPairsInDriver();
        Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairsInDriver);
        
        XIVMirror primaryMirror;
        // If the mirror status cannot be read, the event is dropped and no pair is updated.
        try {
            primaryMirror = getPrimaryCGMirrorStatus();
        } catch (ControlException controlEx) {
            Log.exception(this, "handleConsistencyGroupActivatedEvent", controlEx);
         Log.exit(this, "handleConsistencyGroupActivatedEvent","Unable to handle cg mirror status");
            return null;
        }
        // An inactive mirror means the activation no longer reflects the hardware, so nothing is
        // updated.
        if (!primaryMirror.isActive()) {
            Log.trace(this, METHOD, "Stale event, throwing out. " + xivEvent);
            return null;
        }
        
        Date timestamp = new Date();
        // The prepared check is made once on the primary mirror and applied to every pair in the
        // group.
        boolean isPrepared = this.isMirrorPrepared(primaryMirror);
        
        // Determine if all the pairs are prepared and update them to be the same.
        for (PairExtended pEx : pairsInCG) {
            if (pEx==null) continue;
            // Pairs already in Prepared are skipped in both branches, so this event never moves a
            // Prepared pair back to Preparing.
            if (!isPrepared && !"Prepared".equals(pEx.getState())) {
                pEx.setNewState("Preparing");
                pEx.setNewPendingState("Prepared");
                pEx.setNewIsConsistent(false);
                pEx.setNewIsShadowing(true);
                pEx.setNewTimestamp("");
                pEx.setNewMsgID("IWNR2077I", timestamp);
            } else if (isPrepared && !"Prepared".equals(pEx.getState())) {
                pEx.setNewState("Prepared");
                pEx.setNewPendingState("");
                pEx.setNewIsConsistent(true);
                pEx.setNewIsShadowing(true);
                pEx.setNewTimestamp("");
                pEx.setNewMsgID("IWNR2076I", timestamp);
            }
        }
        
        // Batch commit the states to avoid multiple notifications.
        updatePairsInDB(pairsInCG);
        
        // The ALL event is sent only when every pair in the driver is in the group; with 5 pairs
        // and 4 in the group, the method returns null.
        if (pairsInDriver.size() == pairsInCG.size()) {
            String state = isPrepared ? "Prepared" : "Preparing";
            sce = new StateChangeEvent("ALL " + this.getSequenceName() + state);
        }
        Log.exit(this, "handleConsistencyGroupActivatedEvent",sce);
        return sce;
    }
    
    /**
     * Handle a consistency group deactivated event.
     * @param xivEvent The XIV event.
     * @return A StateChangeEvent containing information about the new state(s).
     */
    protected StateChangeEvent handleConsistencyGroupDeactivatedEvent(XIVConsistencyGroupEvent xivEvent) {
        String METHOD = "handleConsistencyGroupDeactivatedEvent";
        Log.entry(this, "handleConsistencyGroupDeactivatedEvent",xivEvent);
        
        // Ignore the deactivation events on the secondary.
        if (xivEvent.getXIVConsistencyGroup().equals(getSecondaryConsistencyGroup())) {
            // Only the primary side's deactivation is acted on, so each deactivation is not
            // handled once for each side.
            Log.exit(this, "handleConsistencyGroupDeactivatedEvent","Deactivation event is from the secondary, drop it.");
            return null;
        }
        
        XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
        if (primaryGroup == null) {
         Log.exit(this, "handleConsistencyGroupDeactivatedEvent","Deactivation event occurred but the primary group is null, terminate prior?");
            return null;
        }
        
        // Verify that this is not a stale event.
        String primaryCGName = primaryGroup.getCGroupName();
        XIVQueryMirrorResult result = getPrimaryHWClient().queryConsistencyGroupMirror(primaryCGName);

        // If the mirror is active, then the deactivate event is probably a stale event.
        if (result.isSuccessful() && result.getMirror().isActive()) {
            Log.trace(this, METHOD, "Stale event, throwing out. " + xivEvent);
            return null;
        }
        
        Collection<PairExtended> pairsInDriver = getPairsInDriver();
        Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairsInDriver);
        Date timestamp = new Date();
        String formattedTimestamp = RMUtil.getFormattedDate(timestamp);
        
        // Update the pair state references.
        for (PairExtended pEx : pairsInCG) {
            if (pEx ==null) continue;
            // Pairs that are Defined, Suspended or Target Available keep their state, timestamp
            // and message.
            if ("Defined".equals(pEx.getState()) || isPairSuspendedOrTargetAvailable(pEx)) continue;
            
            // The suspended message is set only when neither the pending nor the current state is
            // already Suspended, so it is not set twice.
            if (!"Suspended".equals(pEx.getPendingState())) {
				if (!"Suspended"
						.equals(pEx.getState())) {
					PairCollections.setSuspendedMessageOnPair(pEx,
							result.getMirror(), timestamp);
				}
			} 

            pEx.setNewState("Suspended");
            pEx.setNewTimestamp(formattedTimestamp);
            pEx.setNewPendingState("");
            pEx.setNewIsShadowing(false);
        }
        updatePairsInDB(pairsInCG);
        
        // Check to see if the pairs outside the consistency group are still shadowing.
        // If they aren't then we want to tell features that the sequence has been deactivated.
        Collection<PairExtended> pairsShadowingNotInCG = PairCollections.getPairsShadowingAndNotInCG(pairsInDriver);
        StateChangeEvent event = null;
        // Pairs outside the group that are still shadowing mean the sequence as a whole is not
        // suspended, so no ALL event is sent.
        if (pairsShadowingNotInCG.isEmpty()) {
            event = new StateChangeEvent("ALL " + this.getSequenceName() + "Suspended");
        }
     Log.exit(this, "handleConsistencyGroupDeactivatedEvent",event);
        
		return event;
    }
	
    /**
     * Determine if a pair is already in the Suspended or Target Available state.
     * A pair in such a state should not be put into the Suspended state again.
     * @return boolean
     */
    protected <P extends PairLocal> boolean isPairSuspendedOrTargetAvailable (P pair) {
    	// Putting the constants first makes a null state return false instead of throwing.
    	return ("Suspended".equals(pair.getState()) ||
    			"Target Available".equals(pair.getState()));
    }
    /**
     * Handle a sync ended event and update the pair states of all members when 
     * the mirror is prepared. This is also called for RPO events.
     * @param xivEvent The XIVConsistencyGroupEvent.
     * @return A StateChangeEvent when all pairs became prepared, otherwise null.
     */
    protected StateChangeEvent handleConsistencyGroupSyncEndedEvent(XIVConsistencyGroupEvent xivEvent) {
        String METHOD = "handleConsistencyGroupSyncEndedEvent";
        Log.entry(this, "handleConsistencyGroupSyncEndedEvent",xivEvent);
        StateChangeEvent sce = null;
        XIVMirror primaryCGMirror = null;
        try {
        	primaryCGMirror = getPrimaryCGMirrorStatus();
        } catch (ControlException controlEx) {
            Log.exception(this, "handleConsistencyGroupSyncEndedEvent", controlEx);
         Log.exit(this, "handleConsistencyGroupSyncEndedEvent","Error when querying, drop event");
            return sce;
        }
        Log.debug(this, METHOD, "Current sync state is: " + primaryCGMirror.getSyncState());
        if (this.isMirrorPrepared(primaryCGMirror)) {
            sce = updateAllPairStatesInCG("Prepared", 
                    new CmdResult("IWNR2076I", new String[0]), "", true, true);
        }
     Log.exit(this, "handleConsistencyGroupSyncEndedEvent",sce);
        return sce;
    }
    
    /**
     * Handles a role reversal that leaves both sides as Master, putting the group's pairs into
     * Target Available.
     */
    protected StateChangeEvent handleCGMirrorReverseRolesEvent(XIVConsistencyGroupEvent xivEvent) {
    	String METHOD = "handleCGMirrorReverseRolesEvent";
    	Log.entry(this, "handleCGMirrorReverseRolesEvent", xivEvent);
    	
    	StateChangeEvent sce = null;
    	
    	Collection<PairExtended> pairsInDriver = getPairsInDriver();
    	Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairsInDriver);
    	Date timestamp = new Date();
    	
    	XIVMirror primaryMirror = null;
    	XIVMirror secondaryMirror = null;
    	try {
			primaryMirror = getPrimaryCGMirrorStatus();
			secondaryMirror = getSecondaryCGMirrorStatus();
		} catch (ControlException cex) {
			// Ignore the event if the mirrors do not even exist.
			Log.debug(this, METHOD, "Either the primary or secondary mirror does not exist.");
			Log.exception(this, METHOD, cex);
			return null;
		}
		
		// Pairs change only when both sides report the Master role; any other role mix returns
		// null and leaves the pairs as they are.
		if (XIVMirrorRole.Master == primaryMirror.getCurrentRole() && XIVMirrorRole.Master == secondaryMirror.getCurrentRole()) {
			// Both sides are masters, so the pairs are put into "Target Available".
			for (PairExtended pEx : pairsInCG) {
	            if (pEx==null) { continue; }
	            // Pairs for which isPairTargetAvailableOrDefined holds are left untouched, so
	            // their message is not reset.
	            if (isPairTargetAvailableOrDefined(pEx)) { 
	            	continue; 
	            }
	            
	            pEx.setNewState("Target Available");
	            pEx.setNewPendingState("");
	            pEx.setNewIsShadowing(false);
	            pEx.setNewMsgID("IWNR2746E", timestamp);
	        }
			updatePairsInDB(pairsInCG);
			if (pairsInDriver.size() == pairsInCG.size()) {
	            String state = "Target Available";            
	            sce = new StateChangeEvent("ALL " 
	                    + this.getSequenceName() + "Target Available");
	        }
		}
		Log.exit(this, "handleCGMirrorReverseRolesEvent", sce);
    	return sce;
    }
    /**
     * Decides from the mirror's state whether pairs count as Prepared; used by the activation and
     * sync ended handlers.
     */
    protected abstract boolean isMirrorPrepared(XIVMirror mirror);
    
    /**
     * Update all of the pair states in the consistency group.
     * @param state The state to set each pair to.
     * @param lastResult The result whose message is set on each pair.
     * @param pendingState The pending state to set each pair to.
     * @param isConsistent The consistent flag of the pair.
     * @param isShadowing The shadowing flag of the pair.
     * @return A StateChangeEvent signifying that all pairs are in state.
     */
    protected StateChangeEvent updateAllPairStatesInCG(String state, 
            CmdResult lastResult, String pendingState, boolean isConsistent, boolean isShadowing) {
        // The group's pairs are all stored in one batch after the loop, like in the other
        // handlers.
        Collection<PairExtended> pairsInDriver = this.getPairsInDriver();
        Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairsInDriver);
        
        // Update the pair states
        for (PairExtended pEx : pairsInCG) { 
            // Null entries in the group collection are skipped rather than failing the batch.
            if (pEx == null) continue;
            pEx.setNewState(state);
            pEx.setNewPendingState(pendingState);
            pEx.setNewIsConsistent(isConsistent);
            pEx.setNewIsShadowing(isShadowing);
            pEx.setNewMsgID(lastResult.getMsgKey(), lastResult.getBaseDate());
        }
        // Save all the states.
        updatePairsInDB(pairsInCG);
        
        StateChangeEvent event;
        // If all pairs are in the CG then return an ALL event.
        if (pairsInCG.size() == pairsInDriver.size()) {
        	event = new StateChangeEvent("ALL " 
                    + this.getSequenceName() + state);
        }
        else {
        	event = null;
        }
		return event;
    }
    
    /**
     * Handle an XIV member added or deleted event and try to perform cleanup.
     * @param xivEvent the XIVConsistencyGroupEvent.
     * @return A StateChangeEvent when the pair was updated, otherwise null.
     */
    protected StateChangeEvent handleMemberChangedEvent(XIVConsistencyGroupMemberChangedEvent xivEvent) {
        String METHOD = "handleMemberChangedEvent";
        Log.entry(this, "handleMemberChangedEvent",xivEvent);
        
        XIVVolume vol = xivEvent.getVolume();
        String systemName = xivEvent.getConsistencyGroup().getSystemName();
        String productID = null;
        try{
        	//get xivclient based on system name
        	XIVManager xmgr = CSM.getXivHwMgr();
			IXIVHardwareClient xhwclient = xmgr.findXIVHardwareClient(systemName);
			XIVClient xivClient = xhwclient.getXivClient();
			productID = xivClient.getProductID();
        }catch(Exception e){
            Log.exception(this, "XIVHardwareClient", e);
        }
        String volElementID = XIVElementCreator.buildVolumeElementID(systemName,vol.getId(),productID);
        // The volume may be either end of a pair, so the source is searched first and then the
        // target.
        PairLocal pl = Repository.pair.findPairBySourceAndSequence(
        		volElementID, getSessionName(), getSequenceName());
        if (pl == null) {
        	pl = Repository.pair.findPairByTargetAndSequence(
        			volElementID, getSessionName(), getSequenceName());
        }
        if (pl == null) {
            Log.exit(this, "handleMemberChangedEvent","Unable to find "
                    + volElementID + " (" + vol.getName() + ") in the session.");
            return null;
        }
        
        // Wrap the pair in a PairExtended.
        PairExtended pEx = new PairExtended(pl);
        String pairTraceString = pEx.getSourceID() + " ("+pEx.getSourceNickname()+") -> "
                + pEx.getTargetID() + " (" + pEx.getTargetNickname()+ ")";
        if (xivEvent.getConsistencyGroupEventType() == XIVConsistencyGroupEvent.EventType.MEMBER_DELETED) {
        	if (pEx.getIsInHWConsistencyGroup()) {
	            Log.debug(this, METHOD, "Pair " + pairTraceString + " may have been removed from cg...issuing query");
	            // The sequence direction picks the volume ID that is checked against the primary
	            // group's members.
	            String volumeID = this.getSequenceDirection() ? pEx.getSourceID() : pEx.getTargetID();
	            if (!isVolumeInCG(volumeID)) {
	            	Log.warning(this, METHOD, "Pair " + pairTraceString + " was removed from CG");
	            	pEx.setNewIsConsistent(false);
	            	pEx.setNewIsInHWConsistencyGroup(false);
	            	// Defined pairs get no error message, and only Prepared falls back to
	            	// Preparing; other states are kept.
	            	if ( !"Defined".equals(pEx.getState()) ) {
	            		pEx.setNewMsgID("IWNR2514E", new Date());
	            	}
	            	if ( "Prepared".equals(pEx.getState()) ) {
	            		pEx.setNewState("Preparing");
	            	}
	            }
	            else
	            	Log.warning(this, METHOD, "Pair " + pairTraceString 
	            			+ " was NOT removed from CG.....possibly a stale event");
        	}
	        else {
	            Log.debug(this, METHOD, "Pair " + pairTraceString + " was already removed from the cg.");
	        }
        }
        else if (xivEvent.getConsistencyGroupEventType() == XIVConsistencyGroupEvent.EventType.MEMBER_ADDED) {
        	if (!pEx.getIsInHWConsistencyGroup()) {
	            Log.debug(this, METHOD, "Pair " + pairTraceString + " was added to the cg");
	            // Query to verify that the pair is in the consistency group.
	            Map<PairExtended, XIVContinuousRelationship> pairMap = this.hwQueryPairs(Collections.singleton(pEx));
	            XIVContinuousRelationship rel = pairMap.get(pEx);
	            if (rel != null) {
	            	// A pair still Defined on the hardware is not flagged as being in the group
	            	// yet.
	            	if ("Defined".equals(rel.getPairState())) {
	            		Log.debug(this, METHOD, "Pair " + pairTraceString + " is defined on the hardware.");
	            	}
	            	else {
		                pEx.setNewIsInHWConsistencyGroup(true);
		                pEx.setLastResult(new CmdResult("IWNR2075I", new String[]{sessionName, pEx.getCopysetID(), 
		                		pEx.getSourceID(), pEx.getTargetID(), sequenceName}, new Date()));
		                if ("Prepared".equals(rel.getPairState())) {
			                pEx.setNewIsConsistent(true);		                
		                	} else {
		                	pEx.setNewIsConsistent(false);
			            }
		                // The pair takes its state straight from the hardware query, and it is
		                // consistent only when that state is Prepared.
		                pEx.setNewState(rel.getPairState());
	            	}
	            }
	            else {
	            	Log.warning(this, METHOD, "Something must have gone wrong, query failed?");
	            }
        	} else {
	            Log.debug(this, METHOD, "Pair is already in consistency group");
			}
        }
        else {
        	Log.warning(this, METHOD, "Unknown member change event: " + xivEvent.getConsistencyGroupEventType());
        }

        StateChangeEvent sce = null;
        // The event is sent only when the database update reports success, for both added and
        // deleted members.
        if (updatePairsInDB(Collections.singleton(pEx))) {
            sce = new StateChangeEvent(" COPYING BUT NOT RECOVERABLE");
        }
        Log.exit(this, "handleMemberChangedEvent",sce);
        return sce;
    }
    
    /**
     * Determine whether or not the volume is in the consistency group.
     * @param volumeElementID
     * @return
     */
    private boolean isVolumeInCG(String volumeElementID) {
    	String METHOD = "isVolumeInCG";
    	IXIVHardwareClient hwClient = this.getPrimaryHWClient();
    	// All volumes of the primary group are queried and matched by element ID, so membership
    	// reflects the hardware rather than the stored flag.
    	XIVQueryVolumeResult queryResult = hwClient.queryVolumes(this.getPrimaryConsistencyGroup());
    	XIVVolume volume = queryResult.getVolumeByElementID(volumeElementID);
    	Log.debug(this, METHOD, "Pair from CG query: " + volume);
    	if (volume == null) {
    		return false;
    	} else {
    		return true;
    	}	
    }
    
    protected void handleCGRenamedEvent(XIVConsistencyGroupRenameEvent renameEvent) {
        String METHOD = "handleCGRenamedEvent";
        Log.entry(this, "handleCGRenamedEvent",renameEvent);
        XIVConsistencyGroup oldCGinfo = renameEvent.getOldConsistencyGroupInfo();
        XIVConsistencyGroup newCGinfo = renameEvent.getNewConsistencyGroupInfo();
        XIVConsistencyGroup primaryConsistencyGroup = this.getPrimaryConsistencyGroup();
        XIVConsistencyGroup secondaryConsistencyGroup = this.getSecondaryConsistencyGroup();
        // The primary is checked first; if the old info matches neither group, nothing is saved,
        // as after an earlier rename.
        if (oldCGinfo.equals(primaryConsistencyGroup)) {
            Log.debug(this, METHOD, "Updating the primary cg information");
            this.savePrimaryConsistencyGroup(newCGinfo);
        }
        else if (oldCGinfo.equals(secondaryConsistencyGroup)) {
            Log.debug(this, METHOD, "Updating the secondary cg information");
            this.saveSecondaryConsistencyGroup(newCGinfo);
        }
        else {
            Log.debug(this, METHOD, "No updates performed - the cg name may have been updated already.");
        }
     Log.exit(this, "handleCGRenamedEvent");
    }


	/**
	 * This method updates the pair state in the case where a consistency 
	 * group mirror is deleted from the underlying hardware.
	 * <p> 
	 * The state to update the pairs in DB to is "Defined". Pairs that are 
	 * already Defined get the message IWNR2072E. On successful housekeeping 
	 * of DB records, this method also returns a StateChangeEvent for the 
	 * PolicyExecutor to handle accordingly. 
	 * <p> 
	 * <pre>
	 * Overall steps involved:
	 * 1. Query HW for existing consistency group mirror.
	 * 2. If mirror is not found, update all pairs in the hardware consistency 
	 *    group to Defined. If a consistency group mirror is found, no pair 
	 *    state updates are made. 
	 * 3. Return StateChangeEvent appropriately. 
	 *    Matching the ALL X State pattern. 
	 * 
	 * In the case where the consistency group mirror is unable to be 
	 * retrieved from the hardware, we will return without housekeeping.
	 * </pre>
	 * @param event XIVConsistencyGroupEvent (eventing framework) which caused this method to be called.
	 * 
	 * @return StateChangeEvent to notify StateMgr/Sequence/PolicyExecutor of a state change to handle accordingly (if non-null). 
	 */
	protected StateChangeEvent handleCGMirrorDeletedEvent(XIVConsistencyGroupEvent event)
	{
		final String METHOD = "handleCGMirroDeletedEvent";
		Log.entry(this, METHOD, event);
		
		StateChangeEvent sce = null;
		
		XIVMirror primaryMirror = null;
		try
		{
			// A failed query returns null with no DB changes, so a query error can never reset
			// pairs to Defined.
			primaryMirror = getPrimaryCGMirrorStatus();
		}
		catch (ControlException controlEx)
		{
			Log.exception(this, METHOD, controlEx);
			return null;
		}

		// One timestamp is shared so every pair updated in this pass carries the same message
		// date.
		Date date = new Date();

		if (primaryMirror == null)
		{
			Log.debug(this, METHOD, "Primary mirror is not found on the hardware.");

			Collection<PairExtended> allPairsInDriver = getPairsInDriver();
			Collection<PairExtended> pairsMarkedAsInCG = PairCollections.getPairsInCG(allPairsInDriver);
			for (PairExtended pEx : pairsMarkedAsInCG)
			{
				pEx.setNewState("Defined");
				pEx.setNewIsConsistent(false);
				pEx.setNewPendingState("");
				pEx.setNewIsShadowing(false);
				pEx.setNewIsInHWConsistencyGroup(false);

				// Tests the state read from the DB, not the new state just set, so only pairs
				// already Defined, or pending Defined, get this message.
				if ("Defined".equals(pEx.getState()) || "Defined".equals(pEx.getPendingState()))
					pEx.setNewMsgID("IWNR2072E", date);
			}
			
			// Pair records are written even when no event is raised below.
			updatePairsInDB(pairsMarkedAsInCG);
			
			// List size comparison mechanism is used: the event is only raised when 
			// every pair in the driver is marked as in the hardware consistency group.
			if (pairsMarkedAsInCG.size() == allPairsInDriver.size())
			{
				// Example: with 4 pairs in the driver and 3 marked in the group, no event is
				// built. The sequence name is followed directly by "Defined".
				sce = new StateChangeEvent("ALL " + getSequenceName() + "Defined");
			}
		}
		else
		{
			Log.debug(this, METHOD, "Mirror Exists, not doing anything for the time being.");
		}
		
		Log.exit(this, METHOD, sce);
		return sce;
	}

	/**
	 * Called only when the hardware reports Preparing or Prepared. A true result puts the pair's
	 * volume mirror into the consistency group.
	 */
	protected abstract boolean isPairReadyToAddToCG(PairExtended pEx, XIVContinuousRelationship relationship);

	@Override
	public StateChangeEvent changePairState(PairLocal pair, Relationship newRelState)
	{
		final String METHOD = "changePairState";
		Log.entry(this, METHOD);

		// Both casts assume XIV relationship objects; any other Relationship type throws
		// ClassCastException.
		XIVVolumeIdentification source = (XIVVolumeIdentification) newRelState.getSource();
		XIVVolumeIdentification target = (XIVVolumeIdentification) newRelState.getTarget();

		Log.trace(this, METHOD, "Relationship Information:",
			new String[] {
				"source: " + source + " (" + source.getName() + ")",
				"target: " + target + " (" + target.getName() + ")",
				"Pair state from DB: " + pair.getState(),
				"Pair pending state from DB: " + pair.getPendingState(),
				"HW event state: " + newRelState.getPairState(),
				"HW state change reason code: " + newRelState.getStateChangeReasonCode(),
				"HW event source state: " + newRelState.getSourceState(),
				"HW event target state: " + newRelState.getTargetState(),
				"Sequence for pair: " + getSequenceName() } );

		StateChangeEvent sce = null;
		XIVContinuousRelationship relationship = (XIVContinuousRelationship) newRelState;
		
		// Ignore state changes for pairs in a hardware consistency group.
		if (pair.getIsInHWConsistencyGroup())
		{
			Log.exit(this, METHOD, "Pair is in the hardware consistency group. Not processing event.");
			return sce;
		}

		// Driver helpers take collections, so pExs must be rebuilt whenever pEx is replaced, as at
		// the requery below.
		PairExtended pEx = new PairExtended(pair);
		Collection<PairExtended> pExs = Collections.singleton(pEx);

		// it's possible to miss an event if the pair was changed multiple times at 
		// the hardware level in a short period of time. This monitor code is a 
		// precautionary measure.
		if (!pEx.getPendingState().equals(relationship.getPairState()) && !pEx.getState().equals(relationship.getPairState())) 
		{
			Log.trace(this, METHOD, "Event was not expected - requerying the hardware to confirm status.");
			
			// When the hardware has no relationship for the pair, processing continues with the
			// state carried by the event.
			Map<PairExtended, XIVContinuousRelationship> hwQueryMap = hwQueryPairsByDirection(pExs, pEx.getDirection());
			
			XIVContinuousRelationship r = hwQueryMap.get(pEx);
			
			if (r == null)
			{
				Log.error(this, METHOD, "Unable to find relationship - an error occurred confirming event.");
			}
			else
			{
				Log.trace(this, METHOD, "Updated relationship info: HW event state: " + r.getPairState());
				relationship = r;
			}

			// Re-reads the pair. If its state differs from the copy taken at entry, another path
			// has already changed it and this event is dropped.
			PairLocal updatedPair = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), getSessionName());
			
			if (!pEx.getState().equals(updatedPair.getState()))
			{
				Log.trace(this, METHOD, "Some other code changed the pair state - dropping event. " + pair.getSourceID());
				return sce;
			}
			
			pEx = new PairExtended(updatedPair);
			pExs = Collections.singleton(pEx);
		}

		XIVMirror secMirror = null;
		try
		{
			// A query failure leaves secMirror null, which every branch below treats as no
			// failover.
			secMirror = getSecondaryMirrorStatus(pEx);
		}
		catch (ControlException cex)
		{
			Log.exception(this, METHOD, cex);
		}

		// Prepared is handled like Preparing. Only Suspended or Target Available pairs are moved
		// to Preparing; other states are left as they are but still checked for joining the group.
		if ("Preparing".equals(relationship.getPairState()) || "Prepared".equals(relationship.getPairState()))
		{
			if ("Suspended".equals(pEx.getState()) || "Target Available".equals(pEx.getState()))
			{
				pEx.setNewState("Preparing");
				pEx.setNewTimestamp("");
				pEx.setNewIsShadowing(true);
				pEx.setNewMsgID("IWNR2077I", new Date());
				pEx.setNewPendingState("Prepared");
			}
			
			// Evaluated even when no state change was set above.
			if (isPairReadyToAddToCG(pEx, relationship))
			{
				Log.debug(this, METHOD, "Adding pair to consistency group...");
				addVolumeMirrorsToCG(pExs, new Date());
			}
		}
		else if (isUnexpectedSuspend(pair, relationship))
		{
			Log.debug(this, METHOD, "Marking pair suspended");
			
			// Checked before the mirror role so a pair already Target Available is never turned
			// back into Suspended.
			if ("Target Available".equals(pEx.getState()))
			{
				Log.debug(this, METHOD, "pair is target available, not changing to suspended.");
			}
			else if (secMirror != null && XIVMirrorRole.Master.equals(secMirror.getCurrentRole())) 
			{
				// lfo has occurred from primary to secondary
				Log.debug(this, METHOD, "looks like failover occurred, changing to target available");
				// A secondary holding the Master role means the roles have switched, so the pair
				// is made Target Available rather than Suspended.
				pEx.setNewState("Target Available");
				pEx.setNewTimestamp("");
				pEx.setNewIsShadowing(false);
				pEx.setNewMsgID("IWNR2746E", new Date());
				pEx.setNewPendingState("");
			}
			else
			{
				pEx.setNewState("Suspended");
				pEx.setNewIsShadowing(false);
				// The suspend message is chosen from the mirror carried by the relationship.
				PairCollections.setSuspendedMessageOnPair(pEx, relationship.getMirror(), new Date());
			}
		}
		else if (isExpectedSuspend(pair, relationship))
		{
			Log.debug(this, METHOD, "Checking if pair is Target Available");
			
			// An expected suspend changes nothing unless the secondary has become Master. Pairs
			// already Target Available are skipped so the failover message is not issued again.
			if (secMirror != null && XIVMirrorRole.Master.equals(secMirror.getCurrentRole()) && !"Target Available".equals(pEx.getState()))
			{
				// The secondary has become master: failover occurred.
				Log.debug(this, METHOD, "looks like failover occurred, changing to target available");
				pEx.setNewState("Target Available");
				pEx.setNewTimestamp("");
				pEx.setNewIsShadowing(false);
				pEx.setNewMsgID("IWNR2746E", new Date());
				pEx.setNewPendingState("");
			}
		}				
		else if (isUnexpectedDefined(pair, relationship))
		{
			Log.debug(this, METHOD, "Marking pair defined");
			// Clears group membership and the new flag as well, so the pair has to be set up again
			// from the start.
			pEx.setNewState("Defined");
			pEx.setNewPendingState("");
			pEx.setNewIsShadowing(false);
			pEx.setNewIsConsistent(false);
			pEx.setNewIsInHWConsistencyGroup(false);
			pEx.setNewIsNew(false);
			pEx.setNewMsgID("IWNR2072E", new Date());
		}

		// An event is built only when the DB update succeeds; otherwise null is returned. It
		// carries the old and new values so listeners can compare them.
		if (updatePairsInDB(pExs))
		{
			sce = new StateChangeEvent(null, 
				pEx.getState(), pEx.getIsConsistent(), pEx.getIsShadowing(), !pEx.getLastResult().isSuccessful(), pEx.getTimestamp(),
				pEx.getNewState(), pEx.getNewIsConsistent(), pEx.getNewIsShadowing(), pEx.isNewMsgIDSuccess(), pEx.getNewTimestamp());
		}
			
		Log.exit(this, METHOD);
		return sce;
	}
	
	protected boolean isExpectedSuspend(PairLocal pair, XIVContinuousRelationship newRelState)
	{
		// Both the DB and the hardware already report Suspended, so nothing is new.
		return "Suspended".equals(pair.getState()) && "Suspended".equals(newRelState.getPairState());
	}

	protected boolean isUnexpectedSuspend(PairLocal pair, XIVContinuousRelationship newRelState)
	{
		// A disconnected link counts as suspended even when the hardware state string is something
		// else.
		boolean relationshipIsSuspended = "Suspended".equals(newRelState.getPairState()) || !newRelState.isConnected();
		if (!relationshipIsSuspended)
			return false;

		//
		//  It is suspended.  See if we already knew that.
		//
		return !"Defined".equals(pair.getState()) && !"Suspended".equals(pair.getState()) && !"Suspended".equals(pair.getPendingState()) && !"Defined".equals(pair.getPendingState());
	}

	protected boolean isUnexpectedDefined(PairLocal pair, XIVContinuousRelationship relationship)
	{
		// DB state          /   Pending State    / Rel State
		// -------------------------------------------------
		// Defined               any                Defined - expected
		// any                   Defined            Defined - expected
		// Target Available      Tgt_Defined        Defined - expected
		// anything else                            Defined - unexpected
                    
		boolean relationshipIsDefined = "Defined".equals(relationship.getPairState());
		if (!relationshipIsDefined)
			return false;
        
		if ("Target Available".equals(pair.getState()) && "Tgt_Defined".equals(pair.getPendingState()))
		{
			//  Hang on there!  This isn't unexpected since we did a failover to the
			//  secondary site.
			return false;
		}

		if ("Defined".equals(pair.getState()) || "Defined".equals(pair.getPendingState()))
			//  We already knew that...
			return false;

		//  Nope, wasn't anticipated, so we will convert the state to Defined.
		return true;
	}

	@Override
	public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException
	{
		final String METHOD = "deletePair";
		
		Log.entry(this, METHOD, pair.getSourceID(), flags.toString());
		// Wraps the single pair so single and batch deletes share one path.
		ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
		pairs.add(pair);
		return deletePairs(pairs, flags, timestamp);
	}

	@Override
	public CmdResult[] deletePairs(ArrayList<PairLocal> pairs, CmdFlags flags, String timestamp)
		throws ControlException
	{
		final String METHOD = "deletePairs";
		Log.entry(this, METHOD, flags.toString());
		
		// Parsed once; every message and result from this delete uses this date.
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		XIVConsistencyGroup xivConsistencyGroup = null;
		XIVConsistencyGroup xivSecondaryCG = null;

		ResultPackage resultPack = new ResultPackage(cmdDate);

		//  Validate the pairs and setup the collection to use during the 
		//  processing.
		ArrayList<PairExtended> pairCollection = new ArrayList<PairExtended>(pairs.size());
		ArrayList<PairExtended> pairsToRemoveFromGroup = new ArrayList<PairExtended>(pairs.size());
		// Defined pairs have no hardware mirror and get their message at once. If every pair is
		// Defined, all hardware work is skipped.
		boolean activePairs = false;
		for (PairLocal pair : pairs)
		{
			PairExtended pEx = new PairExtended(pair);
			pairCollection.add(pEx);

			if (pEx.getIsInHWConsistencyGroup())
				pairsToRemoveFromGroup.add(pEx);

			if ("Defined".equals(pair.getState()))
				pEx.setNewMsgID("IWNR2002I", cmdDate);
			else
				activePairs = true;
		}

		//  Only perform delete processing if there is some actual hardware
		//  work to do.
		if (activePairs)
		{
			//  First remove volumes from the primary and secondary 
			//  consistency groups.
			if (!pairsToRemoveFromGroup.isEmpty())
			{
				// The groups are fetched only when some pair is in the hardware group; otherwise
				// xivConsistencyGroup stays null and the last-pair cleanup below is skipped.
				xivConsistencyGroup = getPrimaryConsistencyGroup();
				xivSecondaryCG = getSecondaryConsistencyGroup();
				
				String primaryGroup = getConsistencyGroupNameByCGID(xivConsistencyGroup);
				// Group names are refreshed from the hardware by group id. The secondary name is
				// refreshed only when the primary name has changed; a group no longer on the
				// storage system leaves both names as they are.
				if ((primaryGroup != null) && !primaryGroup.equals(xivConsistencyGroup.getCGroupName()))
				{
					xivConsistencyGroup.setCGroupName(primaryGroup);
					String secondaryGroup = getConsistencyGroupNameByCGID(xivSecondaryCG);
					xivSecondaryCG.setCGroupName(secondaryGroup);
				}
				// Volumes leave the groups before their mirrors are deactivated. On failure only
				// the pairs that were in a group are reported as failed.
				CmdResult cmdResult = removeVolumesFromCG(pairsToRemoveFromGroup, xivConsistencyGroup, cmdDate);
				if (!cmdResult.isSuccessful())
				{
					Log.exit(this, METHOD, "Removing pair from consistency group failed");
					return returnCmdFailed(pairsToRemoveFromGroup, resultPack, cmdResult);
				}
				
				cmdResult = removeVolumesFromSecondaryCG(pairsToRemoveFromGroup, xivConsistencyGroup, cmdDate);
				if (!cmdResult.isSuccessful())
				{
					Log.exit(this, METHOD, "Removing pair from secondary consistency group failed");
					return returnCmdFailed(pairsToRemoveFromGroup, resultPack, cmdResult);
				}
			}       

			// A soft delete leaves the volume mirrors and snapshots on the hardware.
			if (!flags.getSoftDelete())
			{
				CmdResult cmdResult = deactivateVolumeMirrors(pairCollection, cmdDate);
				if (!cmdResult.isSuccessful())
				{
					Log.exit(this, METHOD, "Deactivating volume mirror failed");
					return returnCmdFailed(pairCollection, resultPack, cmdResult);
				}
				
				// The pair states are stored before returning, so partial progress is kept in the
				// DB.
				if (!deleteVolumeMirrors(pairCollection, cmdDate))
				{
					updatePairsInDB(pairCollection);
					Log.exit(this, METHOD, "Deleting volume mirror failed");
					return (cmdExit(pairCollection, resultPack).toArray(new CmdResult[0]));
				}
				
				IXIVHardwareClient primaryClient = getPrimaryHWClient();
				IXIVHardwareClient secondaryClient = getSecondaryHWClient(); 
				// Snapshots are cleaned on both systems pair by pair. A failure stops the loop,
				// and later pairs are left untouched.
				for (PairExtended pair : pairCollection)
				{
					// The names depend on the sequence direction, so the source name always refers
					// to the volume on the primary client.
					String sourceName = getSourceVolumeName(pair);
					String targetName = getTargetVolumeName(pair); 
					
					XIVQuerySnapshotResult xivQuerySnapshotResult = primaryClient.querySnapshots(sourceName);
					Collection<String> volumes = new ArrayList<String>();
					Collection<XIVVolume> snapshots = xivQuerySnapshotResult.getSnapshots();
					for (XIVVolume xivVolume : snapshots)
					{
						if (isMirroringSnapshot(xivVolume))
						{
							volumes.add(xivVolume.getName());
						}
					}
					// All mirroring snapshots of the volume are deleted in one call. The list may
					// be empty.
					CommandResult commandResult = primaryClient.deleteSnapshot(volumes);
					if (!isDeleteSnapshotResultSuccessful(commandResult))
					{
						Log.exit(this, METHOD, "Deleting volume's mirror snapshot on primary storage system failed");
						return returnCmdFailed(pairCollection, resultPack, commandResult);
					}
					
					xivQuerySnapshotResult = secondaryClient.querySnapshots(targetName);
					volumes = new ArrayList<String>();
					snapshots = xivQuerySnapshotResult.getSnapshots();
					for (XIVVolume xivVolume : snapshots)
					{
						if (isMirroringSnapshot(xivVolume))
						{
							volumes.add(xivVolume.getName());
						}
					}
					commandResult = secondaryClient.deleteSnapshot(volumes);
					if (!isDeleteSnapshotResultSuccessful(commandResult))
					{
						Log.exit(this, METHOD, "Deleting volume's mirror snapshot on secondary storage system failed");
						return returnCmdFailed(pairCollection, resultPack, commandResult);
					}
				}
				unlockSecondaryVolumes(pairCollection, cmdDate);
			}

			// Counts pairs from the DB. Example: with 3 pairs in the driver, deleting 3 removes
			// the groups, while deleting 2 keeps them.
			int numPairsInDriver = Repository.pair.findNumPairsInDriver(sessionName, driverName, sequenceName);
			Log.trace(this, METHOD, "NumpairsInDriver: " + numPairsInDriver + " pairs.size(): " + pairs.size());
			boolean isLastPair = numPairsInDriver == pairs.size();
			//  We remove Consistency Groups iff the pairs to be deleted are the last pairs in the driver.
			if (isLastPair && xivConsistencyGroup != null)
			{
			    CmdResult cmdResult = deleteLastPair(pairCollection, xivConsistencyGroup, xivSecondaryCG, cmdDate);
			    if (!cmdResult.isSuccessful())
			    {
			        Log.exit(this, METHOD);
			        return returnCmdFailed(pairCollection, resultPack, cmdResult);
			    }
			}
		}
			
		updatePairsInDB(pairCollection);

		for (PairExtended pEx : pairCollection)
			pEx.setNewMsgID("IWNR2002I", cmdDate);

		boolean sequenceDirection = getSequenceDirection();

		Log.exit(this, METHOD);
		return ResultPackage.cmdExit(pairCollection, true, new ArrayList<>(), cmdDate, sequenceDirection);
	}

	/**
	 * (Internal) naming policy source volume retrieval method based on sequence sync source direction. 
	 * @param pair Current single pair to retrieve source volume name information. (Source Nickname) 
	 * @return String source volume name in the form as recorded in pair table. (Source Nickname)
	 */
	protected String getSourceVolumeName(PairLocal pair)
	{
		// A true direction means the pair's source volume is on the primary. Otherwise the roles
		// are swapped and the target nickname names the primary-side volume.
		if (getSequenceDirection())
		{
			return pair.getSourceNickname();
		}
		return pair.getTargetNickname();
	}
	
	/**
	 * (Internal) naming policy target volume retrieval method based on direction of sequence synchronization.
	 * @param pair Current single pair to retrieve target volume name information. (Target Nickname) 
	 * @return String target volume name in the form as recorded in pair table. (Target Nickname)
	 */
	protected String getTargetVolumeName(PairLocal pair)
	{
		if (!getSequenceDirection())
		{
			return pair.getSourceNickname();
		}
		return pair.getTargetNickname();
	}

	protected boolean isLastPair()
	{
		// Zero or one copyset both count as last.
		int pairs = getStateMgr().getNumCopysets();
		return pairs <= 1;
	}

	/**
	 * Removes the consistency group plumbing once the last pairs of the driver are deleted:
	 * deactivates the consistency group mirror (also at the secondary if any pair is Target Available),
	 * deletes the consistency group mirrors and then the primary and secondary consistency groups.
	 * 
	 * @param pairs Pairs being deleted.
	 * @param xivConsistencyGroup Primary consistency group.
	 * @param xivSecondaryCG Secondary consistency group.
	 * @param cmdDate Date timestamp for command to be associated with.
	 * 
	 * @return CmdResult resulting status information (Success or failed command) for the operation.
	 * @throws ControlException
	 */
	private CmdResult deleteLastPair(ArrayList<PairExtended> pairs, XIVConsistencyGroup xivConsistencyGroup, XIVConsistencyGroup xivSecondaryCG, Date cmdDate)
		throws ControlException
	{
		final String METHOD = "deleteLastPair";

		// Order matters: the group mirror is deactivated, then the mirrors are deleted, then the
		// groups. Any failure returns at once and leaves the later steps undone.
		CmdResult cmdResult = deactivateConsistencyGroupMirror(pairs, xivConsistencyGroup, cmdDate);
		if (!cmdResult.isSuccessful())
		{
			Log.exit(this, METHOD, "Deactivating consistency group failed");
			return cmdResult;
		}

		//  What about the target storage system?  Check to see if we should
		//  deactivate there.
		boolean deactivateCGAtSecondary = false;
		// A single Target Available pair is enough to also deactivate the group mirror at the
		// secondary.
		for (PairExtended pEx : pairs)
		{
			if ("Target Available".equals(pEx.getState()))
				deactivateCGAtSecondary = true;
		}

		if (deactivateCGAtSecondary)
		{
			cmdResult = deactivateConsistencyGroupMirror(pairs, xivSecondaryCG, cmdDate);
			if (!cmdResult.isSuccessful())
			{
				Log.exit(this, METHOD, "Deactivating secondary consistency group failed");
				return cmdResult;
			}
		}

		cmdResult = deleteConsistencyGroupMirrors(pairs, cmdDate);
		if (!cmdResult.isSuccessful())
		{
			Log.exit(this, METHOD, "Deleting consistency group mirror failed");
			return cmdResult;
		}

		cmdResult = deletePrimaryConsistencyGroup(xivConsistencyGroup, cmdDate);
		if (!cmdResult.isSuccessful())
		{
			Log.exit(this, METHOD, "Deleting consistency group on primary storage system failed");
			return cmdResult;
		}

		cmdResult = deleteSecondaryConsistencyGroup(xivSecondaryCG, cmdDate);
		if (!cmdResult.isSuccessful())
		{
			Log.exit(this, METHOD, "Deleting consistency group on secondary storage system failed");
			return cmdResult;
		}
		
		return cmdResult;
	}

	protected void startDefinedPairs(Collection<PairExtended> pairs, Date cmdDate)
		throws ControlException
	{
		final String METHOD = "startDefinedPairs";
		Log.entry(this, METHOD);
		
		// Null or empty input makes no hardware calls.
		if (pairs == null || pairs.isEmpty())
		{
			Log.exit(this, METHOD, "No pairs");
			return;
		}

		// Creation is tried first, then retried after unlocking targets, then after formatting
		// them. Each step acts on the results of the one before.
		createVolumeMirrors(pairs, cmdDate);
		unlockTargetVolumesAndRetryMirrorCreation(pairs, cmdDate);
		formatTargetVolumesAndRetryMirrorCreation(pairs, cmdDate);

		//  Activate only the pairs whose mirror was created and that were not
		//  moved to Defined or Target Available.
		ArrayList<PairExtended> pairsToActivate = new ArrayList<PairExtended>();
		for (PairExtended pEx : pairs)
		{
			// These message ids mark a mirror that was created by the steps above. Pairs that were
			// moved to Defined or Target Available are not activated.
			if (("IWNR2511I".equals(pEx.getMostRecentMsgID()) ||
				"IWNR2510I".equals(pEx.getMostRecentMsgID())) &&
				!"Defined".equals(pEx.getNewState()) &&
				!"Target Available".equals(pEx.getNewState()))
			{
				pairsToActivate.add(pEx);
			}
		}

		// May be called with an empty list.
		activateVolumeMirrors(pairsToActivate, cmdDate);

		Log.exit(this, METHOD);
	}
	
	@Override
	public CmdResult[] createPair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException
	{
		// The result map is keyed by the pair passed in, so the lookup uses the same instance.
		Map<PairLocal, CmdResult[]> pairResults = createPairs(Collections.singleton(pair), flags, timestamp, null);
		return pairResults.get(pair);
	}


	@Override
	public <T extends PairLocal> Map<T, CmdResult[]> createPairs(
			Collection<T> pairs, CmdFlags flags, String timestamp,
			CommandStatusListener statusListener) throws ControlException {
		// Pairs not in Defined state, or in a sequence where nothing shadows, are marked
		// successful without any hardware call. Only Defined pairs in a shadowing sequence are
		// started.
		final String METHOD = "createPairs";
		Log.entry(this, METHOD, pairs.size(), flags);

		/* ----------------------------------------------------------------
		 * Setup
		 * ----------------------------------------------------------------*/
		Date date = RMUtil.parseFormattedDate(timestamp);
				
		// Never filled in this method, so only per-pair messages reach the results.
		ArrayList<CmdResult> additionalMsgs = new ArrayList<CmdResult>();
		Collection<PairExtended> pExs = new ArrayList<PairExtended>(pairs.size());
		// Maps each wrapper back to the caller's object, so the results are keyed by the caller's
		// own instances.
		Map<PairExtended, T> pairMapping = new HashMap<PairExtended, T>(pairs.size());
		for (T pair : pairs) {
			PairExtended pEx = new PairExtended(pair);
			pExs.add(pEx);
			pairMapping.put(pEx, pair);
		}

		// Read once so that every result is packaged with the same direction.
		boolean sequenceDirection = getSequenceDirection();
		
		/* ----------------------------------------------------------------
		 * Handle shadowing scenarios
		 * ----------------------------------------------------------------*/
		boolean arePairsShadowing = hasPairsShadowing();
		
		Collection<PairExtended> pairsToEstablish = new ArrayList<PairExtended>(pExs.size());
		for (PairExtended pEx : pExs) {
			// Anything past Defined is assumed to be already assimilated.
			if (!"Defined".equals(pEx.getState())) {
				Log.trace(this, METHOD, "Pair is not defined...already assimilated");
				/*
				 * Assume that assimilation was completely successful here
				 */
				pEx.setNewMsgID("IWNR2001I", date);
				continue;
			}
			
			if (!arePairsShadowing) {
				Log.trace(this, METHOD, "No pairs shadowing in sequence.");
				pEx.setNewMsgID("IWNR2001I", date);
				continue;
			}
			
			Log.trace(this, METHOD, "There are pairs shadowing.");
			pairsToEstablish.add(pEx);
		}
		
		if(!pairsToEstablish.isEmpty()){
			Log.trace(this, METHOD, "Establishing " + pairsToEstablish.size() + " pairs.");
			startDefinedPairs(pairsToEstablish, date);
		}
		else{
			Log.trace(this, METHOD, "No pairs to establish");
		}

		/* ----------------------------------------------------------------
		 * Update Pair states in the database
		 * ----------------------------------------------------------------*/
		updatePairsInDB(pExs);

		/* ----------------------------------------------------------------
		 * Package up results
		 * ----------------------------------------------------------------*/
		Map<T, CmdResult[]> results = new HashMap<T, CmdResult[]>(pairs.size());
		for (Map.Entry<PairExtended, T> entry : pairMapping.entrySet()) {
			PairExtended pEx = entry.getKey();
			T t = entry.getValue();
			
			CmdResult[] pairResults = ResultPackage.cmdExit(
				pEx, true, additionalMsgs, date, sequenceDirection);
			results.put(t, pairResults);
		}
		
		/* ----------------------------------------------------------------
		 * Return results
		 * ----------------------------------------------------------------*/
		if(statusListener != null) {
			// Sent only once, at the end, with completed equal to total.
			statusListener.commandStatusEvent(new CommandStatusEvent(pairs.size(), pairs.size()));
		}
		
		Log.exit(this, METHOD);
		return results;
	}
	
	/**
	 * Answers for the whole sequence and session, not for a single pair, so createPairs evaluates
	 * it once.
	 */
	protected boolean hasPairsShadowing(){
		return Repository.pair.findPairsAreAnyInSequenceShadowing(getSequenceName(), getSessionName());
	}

	/**
	 * Creates mirrors for the given pairs on the secondary box. It retries once for pairs blocked
	 * by mirroring snapshots, then hands pairs whose volume is already a master to the
	 * assimilation logic.
	 */
	protected void createVolumeMirrors(Collection<PairExtended> pairs, Date timestamp) throws ControlException {
		final String METHOD = "createVolumeMirrors";
		Log.entry(this, METHOD, pairs.size());

		String boxNickname = getSecondaryBoxName();
		boolean direction = getSequenceDirection();

		ArrayList<String> sourceVolumes = new ArrayList<String>(pairs.size());
		ArrayList<String> targetVolumes = new ArrayList<String>(pairs.size());
		for (PairExtended p : pairs) {
			// The sequence direction decides which nickname is sent as the mirror source. When it
			// is false, target and source swap roles on the hardware.
			if (direction) {
				sourceVolumes.add(p.getSourceNickname());
				targetVolumes.add(p.getTargetNickname());
			} else {
				sourceVolumes.add(p.getTargetNickname());
				targetVolumes.add(p.getSourceNickname());
			}
		}

		CommandResult result = hwCreatePairs(sourceVolumes, targetVolumes,
				boxNickname);
		List<PairExtended> alreadyExistingPairs = new ArrayList<PairExtended>();
		List<PairExtended> pairsWithMirroringSnapshots = new ArrayList<PairExtended>();

		int i = 0;
		for (PairExtended pEx : pairs) {
			// The i-th result belongs to the i-th pair. A shorter result array throws
			// ArrayIndexOutOfBoundsException.
			CommandResult pairResult = result.getTheResults()[i];

			if (!pairResult.isSuccessful()) {
				Log.debug(this, METHOD, "Pair w/ source "
						+ pEx.getSourceNickname()
						+ " failed to create mirror with: "
						+ pairResult.getStringReturnCode());

				// The hardware error is recorded even for VOLUME_IS_MASTER. Assimilation below may
				// then replace it for those pairs.
				PairCollections.setHardwareErrorMessageOnPair(pEx,
						pairResult.getStringReturnCode(), timestamp);

				if ("VOLUME_IS_MASTER".equals(pairResult.getStringReturnCode())) {
					alreadyExistingPairs.add(pEx);
				} else if (
						"VOLUME_HAS_MIRRORING_SNAPSHOTS".equals(pairResult.getStringReturnCode()) ||
						"REMOTE_VOLUME_HAS_MIRRORING_SNAPSHOTS".equals(pairResult.getStringReturnCode())) {
					pairsWithMirroringSnapshots.add(pEx);
				}
			} else {
				pEx.setNewState("Suspended");
				pEx.setNewMsgID("IWNR2511I", timestamp);
			}

			Log.debug(this, METHOD, pEx.getSourceID() + " -> "
					+ pEx.getTargetID() + " new msg key = "
					+ pEx.getMostRecentMsgID());

			i++;
		}
		
		if(!pairsWithMirroringSnapshots.isEmpty()){
			Log.debug(this, METHOD, "There are mirror snapshots - time to handle those");
			
			boolean deletedSuccessfully = hwDeleteMirroringSnapshotsAtTarget(pairsWithMirroringSnapshots, timestamp);
			/*
			 * Non-short-circuit OR, so that the snapshots at the source are
			 * always deleted as well.
			 */
			deletedSuccessfully |= hwDeleteMirroringSnapshotsAtSource(pairsWithMirroringSnapshots, timestamp);
			// A retry is made when either side reports a successful delete, not only when both do.
			if(deletedSuccessfully){
				List<PairExtended> reattemptedPairs = new ArrayList<PairExtended>(pairsWithMirroringSnapshots.size());
				ArrayList<String> reattemptedSourceVolumes = new ArrayList<String>(pairsWithMirroringSnapshots.size());
				ArrayList<String> reattemptedTargetVolumes = new ArrayList<String>(pairsWithMirroringSnapshots.size());
				for(PairExtended p : pairsWithMirroringSnapshots){
					// Only pairs whose latest message ID counts as success are resent. The rest
					// keep the error recorded on the first attempt.
					if(!p.isNewMsgIDSuccess()){
						//the previous attempt must have failed
						continue;
					}
					reattemptedPairs.add(p);
					if (direction) {
						reattemptedSourceVolumes.add(p.getSourceNickname());
						reattemptedTargetVolumes.add(p.getTargetNickname());
					} else {
						reattemptedSourceVolumes.add(p.getTargetNickname());
						reattemptedTargetVolumes.add(p.getSourceNickname());
					}
				}

				CommandResult reattemptResult = hwCreatePairs(reattemptedSourceVolumes, reattemptedTargetVolumes,
						boxNickname);
				
				int k = 0;
				for (PairExtended pEx : reattemptedPairs) {
					// As above, results are matched to reattemptedPairs by position.
					CommandResult pairResult = reattemptResult.getTheResults()[k];

					if (!pairResult.isSuccessful()) {
						Log.debug(this, METHOD, "Pair w/ source "
								+ pEx.getSourceNickname()
								+ " failed to create mirror with: "
								+ pairResult.getStringReturnCode());

						// A failed retry gets IWNR2108E with the hardware code. Snapshot errors
						// are not retried again, so there is only ever one retry.
						pEx.setNewMsgIDWithHWReturnCode("IWNR2108E", timestamp, pairResult.getStringReturnCode());

						if ("VOLUME_IS_MASTER".equals(pairResult.getStringReturnCode())) {
							alreadyExistingPairs.add(pEx);
						}
					} else {
						pEx.setNewState("Suspended");
						pEx.setNewMsgID("IWNR2511I", timestamp);
					}

					Log.debug(this, METHOD, pEx.getSourceID() + " -> "
							+ pEx.getTargetID() + " new msg key = "
							+ pEx.getMostRecentMsgID());

					k++;
				}
			} else {
				Log.warning(this, METHOD, "Mirroring snapshots weren't deleted successfully");
			}
		}
		
		AbstractAssimilationLogic assimilationLogic = getAssimilationLogic();
		// Runs even when the list is empty.
		assimilationLogic.assimilatePairs(alreadyExistingPairs, timestamp);

		Log.exit(this, METHOD);
	}
	
	/**
	 * Supplies the logic used for pairs whose mirror already exists on the hardware.
	 */
	protected abstract AbstractAssimilationLogic getAssimilationLogic();
	
	/**
	 * Joins two lists by position for tracing. For example, [a, b] and [x, y] give "a->x, b->y".
	 * Extra entries in the longer list are dropped with a warning, and two empty lists give "".
	 */
	protected String getPairTraceString(List<String> sources, List<String> targets){
		final String METHOD = "getPairTraceString";

		StringBuilder text = new StringBuilder();
		Iterator<String> sourceIterator = sources.iterator();
		Iterator<String> targetIterator = targets.iterator();
		boolean first = true;
		while(sourceIterator.hasNext() && targetIterator.hasNext()){
			if(!first){
				text.append(", ");
			}
			else{
				first = false;
			}
			
			text.append(sourceIterator.next())
				.append("->")
				.append(targetIterator.next());
		}
		if(sourceIterator.hasNext()){
			Log.warning(this, METHOD, "More source volumes than target volumes!");
		}
		if(targetIterator.hasNext()){
			Log.warning(this, METHOD, "More target volumes than source volumes!");
		}
		
		return text.toString();
	}
	
	/**
	 * Must return one result per source/target entry, in list order. Callers index the results by
	 * position.
	 */
	public abstract CommandResult hwCreatePairs(List<String> sourceVolumes,
			List<String> targetVolumes, String targetBoxNickname) throws ControlException;

	@Override
	public CmdResult[] freeze(CmdFlags flags, String timestamp) {
		final String METHOD = "freeze";
		Log.entry(this, METHOD, flags, timestamp);
		
		// Cleared before any hardware call, whatever the outcome of the freeze.
		removeAnyRpoLaggingMessage();

		/* ----------------------------------------------------------------
		 * Setup
		 * ----------------------------------------------------------------*/
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);

		/*
		 * ----------------------------------------------------------------
		 * Deactivate the pairs in the consistency group.
		 * ----------------------------------------------------------------
		 */
		Collection<PairExtended> pairs = getPairsInDriver();
		XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
		
		Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairs);
		// The consistency group is deactivated as a unit, so one failed result marks every pair in
		// the group.
		CommandResult deactivateCGResult = deactivateConsistencyGroupMirror(pairsInCG, primaryGroup, cmdDate);

		Log.debug(this, METHOD, "Deactivate cg result: " + deactivateCGResult);

		// Turning the parsed date back into text gives every consistent pair the same timestamp
		// string.
		String formattedDate = RMUtil.getFormattedDate(cmdDate);
		
		if (!deactivateCGResult.isSuccessful()) {
			// On failure a pair's timestamp, pending state and shadowing flag are reset and its
			// state becomes Unknown. It gets both IWNR2109E and the hardware error.
			for(PairExtended pEx : pairsInCG) {
				pEx.setNewTimestamp("");
				pEx.setNewPendingState("");
				pEx.setNewState("Unknown");
				pEx.setNewIsShadowing(false);
				
				pEx.setNewMsgIDWithHWReturnCode("IWNR2109E", cmdDate, deactivateCGResult.getMsgKey());
				PairCollections.setHardwareErrorMessageOnPair(pEx,
					deactivateCGResult.getStringReturnCode(), cmdDate);
			}
		}
		else{
			for(PairExtended pEx : pairsInCG){
				// Only consistent pairs get the freeze time. Inconsistent pairs keep their old
				// timestamp.
				if (!pEx.getIsConsistent()) {
					continue;
				}
				pEx.setNewTimestamp(formattedDate);
			}
		}

		/*
		 * ----------------------------------------------------------------
		 * Deactivate the pairs not in the consistency group
		 * ----------------------------------------------------------------
		 */
		Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG(pairs);
		Collection<PairExtended> standalonePairs = new ArrayList<PairExtended>(pairsNotInCG.size());
		for (PairExtended pEx : pairsNotInCG) {
			// Pairs already suspended, target-available or defined are left untouched.
			if (isPairSuspendedOrTargetAvailable(pEx)) {
				continue;
			}
			if (isPairTargetAvailableOrDefined(pEx)){
				continue;
			}
			standalonePairs.add(pEx);
		}

		if (!standalonePairs.isEmpty()) {
			suspendPairs(standalonePairs, cmdDate);
			
			// Standalone pairs whose suspend failed are reset the same way as failed group pairs.
			for(PairExtended pEx : standalonePairs){
				if (pEx.isNewMsgIDSuccess()) {
					continue;
				}
				
				pEx.setNewTimestamp("");
				pEx.setNewPendingState("");
				pEx.setNewState("Unknown");
				pEx.setNewIsShadowing(false);
			}
		} else
			Log.debug(this, METHOD, "All pairs are in the consistency group");
		
		// Every pair is saved and reported, including those that were skipped.
		updatePairsInDB(pairs);
		
		Log.exit(this, METHOD);
		return ResultPackage.cmdExit(pairs, false, new ArrayList<CmdResult>(), cmdDate);
	}

	@Override
	public CmdResult[] recover(CmdFlags flags, String timestamp) {
		final String METHOD = "recover";
		Log.entry(this, METHOD, flags, timestamp);

		/* ----------------------------------------------------------------
		 * Setup
		 * ----------------------------------------------------------------*/
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		Collection<PairExtended> pairsInDriver = getPairsInDriver();
		String currentCGState = PairCollections
				.getStateOfPairsInCG(pairsInDriver);

		/*
		 * ----------------------------------------------------------------
		 * Activate the consistency group if there is one
		 * ----------------------------------------------------------------
		 */
		IXIVHardwareClient secondaryClient = getSecondaryHWClient();
		XIVConsistencyGroup secondaryCG = getSecondaryConsistencyGroup();

		// The role change is skipped when the group is already Target Available, so a repeated
		// recover sends no second command.
		if ((secondaryCG != null) && !"Target Available".equals(currentCGState)) {
			CommandResult result = secondaryClient
					.changeConsistencyGroupMirrorRole(secondaryCG.getCGroupName(),
							XIVMirrorRole.Master);
			for(PairExtended pEx : PairCollections.getPairsInCG(pairsInDriver)){
				// If the role change fails, the pair keeps its state and only the hardware error
				// is recorded.
				if (result.isSuccessful()) {
					pEx.setNewState("Target Available");
					pEx.setNewPendingState("");
					pEx.setNewMsgID("IWNR2026I", cmdDate);
				}
				else{
					PairCollections.setHardwareErrorMessageOnPair(pEx, result.getStringReturnCode(), cmdDate);
				}
			}
		} else
			Log.warning(this, METHOD, "Secondary Consistency Group is null!");

		/*
		 * ----------------------------------------------------------------
		 * Failover pairs not in the consistency group
		 * ----------------------------------------------------------------
		 */
		Collection<PairExtended> pairsNotInCG = new ArrayList<PairExtended>();
		
		for(PairExtended pEx : PairCollections.getPairsNotInCG(pairsInDriver)) {
			if (isPairTargetAvailableOrDefined(pEx)) {
				continue;
			}
			
			pairsNotInCG.add(pEx);
		}
		
		// Must run before the scan below, which reads the return code this call leaves on each
		// pair.
		hwFailoverPairs(pairsNotInCG, cmdDate);
		
		Collection<PairExtended> pairsStillInitializing = new ArrayList<PairExtended>();
		for(PairExtended pEx : pairsNotInCG){
			// Pairs still initializing have their mirror removed at the secondary instead.
			if ("MIRROR_IS_INITIAL".equals(pEx.getHWReturnCode())) {
				pairsStillInitializing.add(pEx);
			}
		}
		
		if(!pairsStillInitializing.isEmpty()){
			hwTerminateInitializingPairsAtSecondary(pairsStillInitializing, cmdDate);
		}

		updatePairsInDB(pairsInDriver);
		
		Log.exit(this, METHOD);
		return ResultPackage.cmdExit(pairsInDriver, false, new ArrayList<CmdResult>(), cmdDate);
	}
	
	/**
	 * Makes each pair's secondary-side volume a master. Passing the negated direction selects the
	 * secondary-side names. Null or empty input is a no-op.
	 */
	protected void hwFailoverPairs(Collection<PairExtended> pairs, Date cmdDate){
		final String METHOD = "hwFailoverPairs";
		Log.entry(this, METHOD, pairs);
		
		if ((pairs == null) || pairs.isEmpty()) {
			Log.exit(this, METHOD, "No pairs to failover");
			return;
		}
		
		boolean direction = getSequenceDirection();
		Collection<String> volumeNames = PairCollections.getVolumeNames(pairs, !direction);
		CommandResult result = getSecondaryHWClient().changeVolumeMirrorRoles(volumeNames,
				XIVMirrorRole.Master);
		
		int i = 0;
		for (PairExtended pEx : pairs) {
			CommandResult r = result.getTheResults()[i];
			
			if (r.isSuccessful()) {
				pEx.setNewState("Target Available");
				pEx.setNewPendingState("");
				pEx.setNewMsgID("IWNR2026I", cmdDate);
			}
			else {
				PairCollections.setHardwareErrorMessageOnPair(pEx, r.getStringReturnCode(), cmdDate);
			}
			
			i++;
		}
		
		Log.exit(this, METHOD);
	}
	
	/**
	 * Deletes the secondary-side mirrors of pairs still initializing. A successful pair becomes
	 * Target Available with pending Tgt_Defined and IWNR2035E.
	 */
	protected void hwTerminateInitializingPairsAtSecondary(Collection<PairExtended> pairs, Date cmdDate){
		final String METHOD = "hwTerminateInitializingPairsAtSecondary";
		Log.entry(this, METHOD, pairs);
		
		if ((pairs == null) || pairs.isEmpty()) {
			Log.exit(this, METHOD, "No pairs");
			return;
		}
		
		boolean direction = getSequenceDirection();
		Collection<String> volumeNames = PairCollections.getVolumeNames(pairs, !direction);
		CommandResult result = getSecondaryHWClient().deleteVolumeMirrors(volumeNames, true);

		Collection<PairExtended> pairsToUnlock = new ArrayList<PairExtended>();
		int i = 0;
		for (PairExtended pEx : pairs) {
			CommandResult r = result.getTheResults()[i];

			if (r.isSuccessful()) {
				pEx.setNewState("Target Available");
				pEx.setNewPendingState("Tgt_Defined");
				pEx.setNewMsgID("IWNR2035E", cmdDate);
				// Only pairs whose mirror was deleted are unlocked.
				pairsToUnlock.add(pEx);
			} else {
				PairCollections.setHardwareErrorMessageOnPair(pEx, r.getStringReturnCode(), cmdDate);
			}

			i++;
		}

		unlockSecondaryVolumes(pairsToUnlock, cmdDate);
		
		Log.exit(this, METHOD, pairs);
	}
	
	/**
	 * When atSource is true, the primary client deletes the source-side mirrors. Otherwise the
	 * secondary client deletes the opposite side. A successful pair returns to Defined.
	 */
	protected void hwTerminatePairs(Collection<PairExtended> pairs, boolean atSource, Date cmdDate){
		final String METHOD = "hwTerminatePairs";
		Log.entry(this, METHOD, pairs, atSource, cmdDate);
		
		if ((pairs == null) || pairs.isEmpty()) {
			Log.exit(this, METHOD, "NO pairs");
			return;
		}
		boolean direction = getSequenceDirection();
		
		Collection<String> volumeNames; 
		IXIVHardwareClient client;
		if(atSource){
			volumeNames = PairCollections.getVolumeNames(pairs, direction);
			client = getPrimaryHWClient();
		}
		else{
			volumeNames = PairCollections.getVolumeNames(pairs, !direction);
			client = getSecondaryHWClient();
		}
		
		CommandResult result = client.deleteVolumeMirrors(volumeNames);
		Log.debug(this, METHOD, "Result from deleting volume mirrors: "
				+ result);

		int i = 0;
		for (PairExtended pEx : pairs) {
			CommandResult r = result.getTheResults()[i];

			if (r.isSuccessful()) {
				pEx.setNewState("Defined");
				pEx.setNewPendingState("");
				pEx.setNewMsgID("IWNR2013I", cmdDate);
			} else {
				PairCollections.setHardwareErrorMessageOnPair(pEx, r.getStringReturnCode(), cmdDate);
			}

			i++;
		}
		
		Log.exit(this, METHOD, pairs);
	}
	
	/**
	 * Unlocks secondary volumes reported as REMOTE_VOLUME_LOCKED, then restarts pairs whose code
	 * still reads REMOTE_VOLUME_LOCKED after the unlock call.
	 */
	protected void unlockTargetVolumesAndRetryMirrorCreation(Collection<PairExtended> pairs, Date timestamp) throws ControlException{
		final String METHOD = "unlockTargetVolumesAndRetryMirrorCreation";
		Log.entry(this, METHOD);
		
		Collection<PairExtended> pairsToUnlock = new ArrayList<PairExtended>();
		for(PairExtended pEx : pairs){
			if("REMOTE_VOLUME_LOCKED".equals(pEx.getHWReturnCode())){
				pairsToUnlock.add(pEx);
			}
		}
		
		if(!pairsToUnlock.isEmpty()){
			unlockSecondaryVolumes(pairsToUnlock, timestamp);
			
			Collection<PairExtended> pairsToReestablish = new ArrayList<PairExtended>();
			for(PairExtended pEx : pairsToUnlock){
				// The return code is read again because the unlock call comes between the two
				// checks.
				if("REMOTE_VOLUME_LOCKED".equals(pEx.getHWReturnCode())){
					pairsToReestablish.add(pEx);
				}
			}
			
			if(!pairsToReestablish.isEmpty()){
				startDefinedPairs(pairsToReestablish, timestamp); 
			}
		}
		else{
			Log.debug(this, METHOD, "No volumes to unlock");
		}
		
		Log.exit(this, METHOD);
	}

	/**
	 * A helper function to format the target volumes and retry mirror creation
	 * Given the set of pairs, this will check for pairs whose retcode indicates
	 * the slave volume needs to be formatted. If there are some, then a format
	 * is sent and returned results are processed. If some were successful, then
	 * CSM re-attempts to create the mirrors for the given pairs.
	 * 
	 * @param pairs
	 * @param timestamp
	 * @throws ControlException
	 */
	protected void formatTargetVolumesAndRetryMirrorCreation(Collection<PairExtended> pairs, Date timestamp) throws ControlException {
		final String METHOD = "formatTargetVolumesAndRetryMirrorCreation";
		Log.entry(this, METHOD);
		
		// Find which pairs have the particular return code value
		Collection<PairExtended> pairsToFormat = new ArrayList<PairExtended>();
		for(PairExtended pEx : pairs) {
			// Only pairs whose last hardware return code is exactly SLAVE_VOLUME_NOT_FORMATTED are
			// formatted. All other pairs are left untouched.
			if("SLAVE_VOLUME_NOT_FORMATTED".equals(pEx.getHWReturnCode())) {
				Log.debug(this, METHOD, "Pair " + pEx.getSourceNickname() + " -> " + pEx.getTargetNickname() + " needs to be formatted");
				pairsToFormat.add(pEx);
			}
		}
		
		// Formatting is only permitted if the pairsToFormat is populated.
		if(!pairsToFormat.isEmpty()) {
			// Unlock the secondary volumes, then format them, and then reattempt activation.
			unlockSecondaryVolumes(pairsToFormat, timestamp);
			hwFormatTargetVolumes(pairsToFormat, timestamp);
			
			Collection<PairExtended> reestablishPairs = new ArrayList<PairExtended>();
			Collection<PairExtended> removeSnapshotPairs = new ArrayList<PairExtended>();
			for(PairExtended pEx : pairsToFormat) {
				// hwFormatTargetVolumes sets IWNR2515I on each pair whose format succeeded.
				if(pEx.isNewMsgIDSuccess()) {
					reestablishPairs.add(pEx);
				} else if("VOLUME_HAS_SNAPSHOTS".equals(pEx.getHWReturnCode())) {
					PairCollections.setHardwareErrorMessageOnPair(pEx, "VOLUME_HAS_SNAPSHOTS", timestamp);
					removeSnapshotPairs.add(pEx);
				}
			}
			if(!removeSnapshotPairs.isEmpty()) {
				Log.debug(this, METHOD, "Removing snapshots at target");
				// We have some volumes that couldn't be formatted because they have snapshots
				// In this case, let's delete the snapshots and then reformat them.
				// CSM can delete them because they're mirroring related. 
				hwDeleteMirroringSnapshotsAtTarget(removeSnapshotPairs, timestamp);
				Collection<PairExtended> pairsToReformat = new ArrayList<PairExtended>();
				for(PairExtended pEx : removeSnapshotPairs) {
					// hwDeleteMirroringSnapshots sets IWNR2516I on each pair whose snapshot delete
					// succeeded. Only those pairs are formatted again.
					if(pEx.isNewMsgIDSuccess()) {
						pairsToReformat.add(pEx);
					}
				}
				if(!pairsToReformat.isEmpty()) {
					Log.debug(this, METHOD, "Reformatting the targets now that snapshots have been removed");
					hwFormatTargetVolumes(pairsToReformat, timestamp);
					for(PairExtended pEx : pairsToReformat) {
						// A successful reformat sets IWNR2515I, which adds the pair to the set
						// that triggers mirror re-creation.
						if(pEx.isNewMsgIDSuccess()) {
							reestablishPairs.add(pEx);
						}
					}
				}
			}
			
			// Mirror creation is retried only when at least one format succeeded, either the first
			// time or after snapshot removal.
			if(!reestablishPairs.isEmpty()) {
				// At least one of the pairs has presumably been formatted. Let's create the mirrors again. 
				createVolumeMirrors(reestablishPairs, timestamp);
			}
		}
		Log.exit(this, METHOD);
	}

	/**
	 * A thin wrapper around the deleteMirroringSnapshots function, enforcing the source/target
	 * 
	 * @param pairs
	 * @param timestamp
	 * @return true if all delete operations are successful.
	 */
	protected boolean hwDeleteMirroringSnapshotsAtTarget(Collection<PairExtended> pairs, Date timestamp) {
		return hwDeleteMirroringSnapshots(pairs, timestamp, false);
	}
	
	protected boolean hwDeleteMirroringSnapshotsAtSource(Collection<PairExtended> pairs, Date timestamp) {
		return hwDeleteMirroringSnapshots(pairs, timestamp, true);
	}
	
	/**
	 * <p>Deletes any mirroring snapshots of the volumes of the specified pairs.
	 * It queries the volumes in the pool and removes those mirroring snapshots
	 * whose master volume belongs to one of the pairs.</p>
	 * 
	 * <p>This is a helper function to help when resolving issues during mirror
	 * deactivation/deletion operations. This is an internal function and should
	 * be called carefully to make sure the pairs array contents match the 
	 * source string.</p>
	 * 
	 * <p>Only applicable on mirroring snapshots (last-replicated, most-recent,
	 * last-consistent). Does not remove other snapshots which may be in the pool.</p>
	 * 
	 * @param pairs - The list of pairs from which snapshots should be removed.
	 * @param timestamp - Current date/time for when this operation is being started
	 * @param source - Boolean indicator to query from source, pass false to query from target
	 * @return - true if all delete operations successful, false if any failed.
	 */
	private boolean hwDeleteMirroringSnapshots(Collection<PairExtended> pairs, Date timestamp, boolean source) {
		final String METHOD = "hwDeleteMirroringSnapshots";
		Log.entry(this, METHOD, source, pairs);
		
		IXIVHardwareClient client = (source) ? getPrimaryHWClient() : getSecondaryHWClient();
		String poolName = (source) ? getPrimaryPool().getNickname() : getSecondaryPool().getNickname();
		boolean direction = getSequenceDirection();
		XIVConsistencyGroup group = source ? getPrimaryConsistencyGroup() : getSecondaryConsistencyGroup();
		// The serial is taken from the consistency group on the queried side. It is used both to
		// find the hardware client for productID and to build the master volume element.
		String serial = (group != null) ? group.getSystemName() : "";
		
		// Fetch the volume list
		XIVQueryVolumeResult queryResult = client.queryVolumesByPool(poolName);
		// If the volume query fails, no pair is updated and the method returns false.
		if(!queryResult.isSuccessful()) {
			Log.exit(this, METHOD, "Failed to query for volumes in pool " + poolName + ". Failed with: " + queryResult);
			return false;
		}
		boolean deletedSuccessfully = true;
		
		// Now loop through the pairs to create a map, where the key is the volume ID on the queried side and map to the
		// corresponding pair. This way we only remove snapshots for places where they are expected.
		Map<String, PairExtended> mapByVolumeID = new LinkedHashMap<String, PairExtended>(pairs.size());
		for(PairExtended pEx : pairs) {
			if(direction) {
				String volumeID = source ? pEx.getSourceID() : pEx.getTargetID();
				mapByVolumeID.put(volumeID, pEx);
			} else {
				String volumeID = source ? pEx.getTargetID() : pEx.getSourceID();
				mapByVolumeID.put(volumeID,  pEx);
			}
		}
		
		// Create a new map, where the key is to be the snapshot name and the value is the corresponding PairExtended
		// This will be used for reporting, as well as for deleting the snapshots.
		Map<String, PairExtended> snapshotsToRemove = new LinkedHashMap<String, PairExtended>();
		for(XIVVolume volume : queryResult.getVolumes()) {
			if(isMirroringSnapshot(volume)) {
				String productID = null;
				// This lookup runs once per mirroring snapshot. Any failure is only logged, and
				// productID stays null for building the element.
				try {
					XIVManager xmgr = CSM.getXivHwMgr();
					IXIVHardwareClient xhwclient = xmgr.findXIVHardwareClient(serial);
					XIVClient xivClient = xhwclient.getXivClient();
					productID = xivClient.getProductID();
				} catch(Exception e) {
					Log.exception(this, "XIVHardwareClient", e);
				}
				// Build the element of the snapshot's master volume and check if its ID matches
				// one of the pair volume IDs. If so, then this snapshot should be deleted.
				Element masterVolumeElement = XIVElementCreator.createXIVVolumeElementForMaster(volume, serial, productID);
				// Only snapshots whose master element ID matches a key in mapByVolumeID are
				// queued, so other mirroring snapshots in the same pool are left in place. The
				// serial and productID feed into this ID, so they must match how the pair IDs were
				// built.
				PairExtended pEx = mapByVolumeID.get(masterVolumeElement.getElementID());
				if(pEx != null) {
					// This is an appropriate snapshot for us to remove. Add to the snapshotsToRemove map.
					snapshotsToRemove.put(volume.getName(), pEx);
				}
			}
		}
		if(!snapshotsToRemove.isEmpty()) {
			CommandResult deleteSnapshotResult = client.deleteSnapshot(snapshotsToRemove.keySet());
			Log.debug(this, METHOD, "Results from deleting snapshots: " + deleteSnapshotResult);
			// A failed overall delete makes the method return false, but each pair still gets its
			// own per-snapshot result below. If no matching snapshots are found, the method
			// returns true.
			if(!deleteSnapshotResult.isSuccessful()) {
				deletedSuccessfully = false;
			}
			int i = 0;
			for(Map.Entry<String, PairExtended> entry : snapshotsToRemove.entrySet()) {
				// Results are read by position, so the i-th result must belong to the i-th entry.
				// That holds only because snapshotsToRemove is a LinkedHashMap: keySet, passed to
				// deleteSnapshot, and entrySet iterate in the same insertion order.
				CommandResult pairResult = deleteSnapshotResult.getTheResults()[i];
				if(pairResult.isSuccessful()) {
					entry.getValue().setNewMsgID("IWNR2516I", timestamp);
				} else {
					PairCollections.setHardwareErrorMessageOnPair(entry.getValue(), pairResult.getStringReturnCode(), timestamp);
				}
				i++;
			}
		}
		
		Log.exit(this, METHOD, deletedSuccessfully);
		return deletedSuccessfully;
	}
	
	/**
	 * A simple wrapper around isMirroringName for determining if the
	 * passed volume is a mirroring related volume
	 * 
	 * @param volume - XIVVolume to check for mirroring related name, or null
	 * @return <code>true</code> if it is an XIVVolume and the name corresponds to 
	 * a mirroring related name.
	 */
	protected boolean isMirroringSnapshot(XIVVolume volume) {
		// A null volume is not treated as a mirroring snapshot.
		if(volume == null) {
			return false;
		}
		return isMirroringName(volume.getName());
	}
	
	/**
	 * Simple method to check if the snapshot name starts with one of
	 * the mirroring snapshot name prefixes
	 * 
	 * @param name - Name to check
	 * @return <code>true</code> if it matches one of the mirroring related names
	 */
	protected boolean isMirroringName(String name) {
		// A null name never matches a mirroring prefix.
		if(name == null) {
			return false;
		}
		// Matching is a case-sensitive prefix check. For example, "most-recent-7" matches, but
		// "Most-Recent" does not.
		return	name.startsWith("last-replicated") ||
				name.startsWith("most-recent") ||
				name.startsWith("last-consistent");
	}
	
	/**
	 * <p>This method determines (via XIV query of snapgroups) which
	 * snapgroups are created in the consistency group provided and proceeds to remove
	 * them. It returns the failed removals. </p>
	 * 
	 * <p>The caller should be forewarned that only snapgroups matching the standard Mirroring
	 * snapshot names are passed.</p>
	 * 
	 * <p>A failure because the snapgroup name is not found is not counted as an error.
	 * Processing continues after a failure.</p>
	 * 
	 * @param client - The hardware client to be used
	 * @param cg - Consistency Group
	 * @return CmdResult array containing the failures, or an empty array
	 */
	@SuppressWarnings("unused")
	protected CmdResult[] deleteMirroringSnapGroups(IXIVHardwareClient client, XIVConsistencyGroup cg) {
		String METHOD="deleteMirroringSnapGroups";
		Log.entry(this, METHOD);
		List<CmdResult> r = new ArrayList<CmdResult>();
		
		// Query the snapgroups
		XIVQuerySnapGroupResult xivQuerySnapGroupResult = client.querySnapGroups(cg);
		Collection<XIVSnapGroup> snapGroups = xivQuerySnapGroupResult.getSnapGroups();
		
		for(XIVSnapGroup snapGroup : snapGroups) {
			if(isMirroringName(snapGroup.getName())) {

				CommandResult cmdResult = client.deleteSnapGroup(snapGroup);
				
				if(!cmdResult.isSuccessful()){
					if (!( "SNAPSHOT_GROUP_BAD_NAME".equals(cmdResult.getStringReturnCode()) )) {
						// Only counting this as an error if it's not the "Snapshot name not found" case
						Log.debug(this, METHOD, "Deleting Snapgroup in Consistency Group failed");
						r.add(cmdResult);
						// A failure on one snapgroup marks every pair in the CG with its return
						// code, not only the pairs tied to that snapgroup.
						Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(getPairsInDriver());
						PairCollections.setHardwareErrorMessageOnPairs(pairsInCG, cmdResult.getStringReturnCode(), new Date());
					}
				}
			}
		}
		// Returns an empty array when every deletion succeeded or failed only with
		// SNAPSHOT_GROUP_BAD_NAME.
		return r.toArray(new CmdResult[r.size()]);
	}

	/**
	 * Helper method to format target volumes in the specified set of pairs.
	 * Checks that the configuration allows formatting of target volumes. If it does not,
	 * or there are no pairs, then exit. Otherwise format and set the newMsgID or the
	 * hardware error on each PairExtended according to its result. 
	 * 
	 * @param pairs
	 */
	protected void hwFormatTargetVolumes(Collection<PairExtended> pairs, Date timestamp) {
		final String METHOD = "hwFormatTargetVolumes";
		Log.entry(this, METHOD, pairs);
		// The policy is checked first. When it forbids formatting, no pair message is changed,
		// even for a non-empty collection.
		if(!isFormatTargetVolumeAllowed()) {
			Log.exit(this, METHOD, "Current policy indicates target volumes should not be formatted");
			return;
		}
		if(pairs.isEmpty()) {
			Log.exit(this, METHOD, "No pairs to format");
			return;
		}
		
		IXIVHardwareClient client = getSecondaryHWClient();
		boolean direction = this.getSequenceDirection();
		// The volumes are taken from the side opposite the direction flag, which is the side the
		// secondary client addresses. With direction true the target names are formatted; with
		// direction false the source names are.
		Collection<String> volumeNames = PairCollections.getVolumeNames(pairs, !direction);
		
		CommandResult result = client.formatVolumes(volumeNames);
		Log.debug(this, METHOD, "Result from formatting volumes: " + result);
		int i = 0;
		for(PairExtended pEx : pairs) {
			// Results are matched to pairs by position. The i-th result must belong to the i-th
			// pair, so volumeNames has to follow the iteration order of pairs.
			CommandResult pairResult = result.getTheResults()[i];
			if(pairResult.isSuccessful()) {
				// We successfully formatted the volume, so indicate this on the follow-on activate
				// The newMsgID on the activate result will then ensure that the activate is re-attempted.
				pEx.setNewMsgID("IWNR2515I", timestamp);
			} else {
				// We had a failure in one of the pairs.
				PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
			}
			i++;
		}
		Log.exit(this, METHOD);
	}
	
	/**
	 * <p>This method will retrieve the property from config manager by the key:
	 * </p>
	 * <code>xiv.remotecopy.formatTargetVolumes</code>
	 * <p>The default value will be true.</p>
	 * @return
	 */
	protected boolean isFormatTargetVolumeAllowed() {
		// If the property is not set, formatting is allowed.
		return CSMConfiguration.forceGet("xiv.remotecopy.formatTargetVolumes", true);
	}

	/**
	 * This function is designed to accept an arraylist of pairs to check, deactivate the mirror,
	 * update the PairExtendeds and their associated DB records.
	 * 
	 * @param pairs
	 */
	protected void suspendPairs(Collection<PairExtended> pairs, Date timestamp) {
		final String METHOD="suspendPairs";
		Log.entry(this, METHOD);
		if(pairs.isEmpty()) {
			Log.exit(this, METHOD, "No pairs to suspend.");
			return;
		}
		
		// Deactivation runs before the DB update so that the records store the post-deactivation
		// pair state.
		deactivateVolumeMirrors(pairs, timestamp);
		updatePairsInDB(pairs);
		Log.exit(this, METHOD);
	}
	
	/**
	 * Uses the primary XIV hardware client and if the primary consistency group
	 * exists, then retrieves the CG mirror
	 * 
	 * @return {@link XIVMirror}
	 * @throws ControlException
	 */
	public XIVMirror getPrimaryCGMirrorStatus() throws ControlException {
		return _getCGMirrorStatus(true);
	}

	/**
	 * Uses the secondary XIV hardware client and if the secondary consistency group
	 * exists, then retrieves the CG mirror
	 * 
	 * @return {@link XIVMirror}
	 * @throws ControlException
	 */
	public XIVMirror getSecondaryCGMirrorStatus() throws ControlException {
		return _getCGMirrorStatus(false);
	}
	
	/**
	 * This method queries for the mirror status
	 * of the specified consistency group.
	 * 
	 * @param isPrimary - <code>true</code> to get the status on the primary CG, or <code>false</code> to get the secondary CG status.
	 * @return The {@link XIVMirror} matching the CG's status
	 * @throws ControlException 
	 */
	private XIVMirror _getCGMirrorStatus(boolean isPrimary) throws ControlException {
		final String METHOD = "_getCGMirrorStatus";
		
		// Retrieve the consistency group based on indication of primary/secondary
		XIVConsistencyGroup group = (isPrimary) ? getPrimaryConsistencyGroup() : getSecondaryConsistencyGroup();
		
		// A missing CG yields null rather than an exception, so callers must handle a null mirror.
		if(group == null) {
			// Unable to proceed with a null group
			Log.exit(this, METHOD, "group is null");
			return null;
		}
		
		IXIVHardwareClient client = (isPrimary) ? getPrimaryHWClient() : getSecondaryHWClient();
		// A missing client is treated as an error and raises IWNH1750E with the box name.
		if(client == null) {
			Log.exit(this, METHOD, "Client is null, may not be started yet");
			String boxName = (isPrimary) ? getPrimaryBoxName() : getSecondaryBoxName();
			throw new ControlException("IWNH1750E", new String[]{boxName});
		}
		
		// Now go query for the mirror. If it fails, then we throw an exception. Otherwise, we return the mirror
		XIVQueryMirrorResult queryResult = client.queryConsistencyGroupMirror(group.getCGroupName());
		if(!queryResult.isSuccessful()) {
			Log.exit(this, METHOD, "query failed: " + queryResult.toString());
			throw new ControlException(queryResult.getMsgKey(), queryResult.getInserts());
		}
		XIVMirror mirror = queryResult.getMirror();
		Log.exit(this, METHOD, mirror);
		return mirror;
	}
	
	/**
	 * Queries the secondary hardware for the volume mirror of the pair's
	 * secondary volume, based on the sequence direction.
	 * @param pEx
	 * @return
	 * @throws ControlException 
	 */
	public XIVMirror getSecondaryMirrorStatus(PairExtended pEx) throws ControlException {
		final String METHOD = "getSecondaryMirrorStatus";
		IXIVHardwareClient client = getSecondaryHWClient();
		
		if(client == null) {
			Log.exit(this, METHOD, "Client is null, may not be started yet");
			throw new ControlException("IWNH1750E", new String[]{getSecondaryBoxName()});
		}

		// The secondary volume is the target when direction is true and the source otherwise.
		String volumeName = getSequenceDirection() ? pEx.getTargetNickname() : pEx.getSourceNickname();
		XIVQueryMirrorResult queryResult = client.queryVolumeMirror(volumeName);
		if(!queryResult.isSuccessful()) {
			Log.exit(this, METHOD, "query failed: " + queryResult);
			throw new ControlException(queryResult.getMsgKey(), queryResult.getInserts());
		}
		XIVMirror mirror = queryResult.getMirror();
		Log.exit(this, METHOD, mirror);
		return mirror;
	}
	
	/**
	 * Periodic state check of current mirror relationships. Updates the consistency groups,
	 * checks the consistency group membership of the pairs and then checks the mirror status
	 * of the pairs in the consistency group and of those not in it.
	 */
	@Override
	public void stateCheck() {
		final String METHOD = "stateCheck";
		Log.entry(this, METHOD);
		StateMgr sm = getStateMgr();
		if(sm == null) {
			Log.exit(this, METHOD, "StateMgr not found, session may still be initializing");
			return;
		}
		// A session still in the Defined state has no mirrors to check, so nothing is queried.
		if(isSessionDefined(sm)) {
			Log.exit(this, METHOD, "Session is defined. Exiting statecheck");
			return;
		}
		// A failure updating one consistency group is logged, and the state check still proceeds
		// with the other group and the pair checks.
		try {
			updatePrimaryConsistencyGroup();
		} catch (ControlException controlEx) {
			Log.exception(this, METHOD + " (primary)", controlEx);
		}
		try {
			updateSecondaryConsistencyGroup();
		} catch (ControlException controlEx) {
			Log.exception(this, METHOD + " (secondary)", controlEx);
		}
		// This must run before the mirror checks below. getPairsInCG and getPairsNotInCG split
		// pairs by the in-CG flag that this call updates.
		checkConsistencyGroupMembership();
		// The pairs are fetched after the membership update, so the CG and non-CG split reflects
		// the flags just set.
		Collection<PairExtended> allPairsInDriver = this.getPairsInDriver();
		checkConsistencyGroupMirrorStatus();
		checkVolumeMirrorStatus(PairCollections.getPairsNotInCG(allPairsInDriver));
		Log.exit(this, METHOD);
	}

	/**
	 * Retrieves the stateMgr for our session.
	 */
	@Override
	protected StateMgr getStateMgr() {
		return StateMgr.getStateMgr(getSessionName());
	}
	
	/**
	 * Property method to identify state manager for our session
	 * is in the defined state.
	 * 
	 * @param sm
	 */
	protected boolean isSessionDefined(StateMgr sm) {
		return "Defined".equals(sm.getState());
	}
	
	/**
	 * This stateCheck routine fetches the volumes of the primary consistency group and
	 * updates for each pair whether its source or target (based on the direction) is in
	 * the CG. This sub-routine should be called before the subsequent state check
	 * routines are run.
	 */
	protected void checkConsistencyGroupMembership() {
		final String METHOD = "checkConsistencyGroupMembership";
		Log.entry(this, METHOD);
		
		// Fetch the hardware client to query for volumes in the consistency group
		IXIVHardwareClient hwClient = getPrimaryHWClient();
		if(hwClient == null) {
			// We can't do a lot here if we don't have the client
			Log.exit(this, METHOD, "Unable to find the hardware client. May still be starting up");
			return;
		}
		
		XIVConsistencyGroup primaryCG = getPrimaryConsistencyGroup();
		if(primaryCG == null) {
			// We can't do a lot here without the primary CG defined in our driver.
			Log.exit(this, METHOD, "It appears that the consistency group doesn't exist internally?");
			return;
		}
		// Get a list of the volumes in the primary CG to start.
		XIVQueryVolumeResult queryResult = hwClient.queryVolumes(getPrimaryConsistencyGroup());
		if(!queryResult.isSuccessful()) {
			Log.exit(this, METHOD, "Failed the volume query result: " + queryResult);
			return;
		}
		
		// If we get here, then we have a successful result with which to compare our pairs/volume names
		Collection<PairExtended> pairsInDriver = this.getPairsInDriver();
		boolean direction = getSequenceDirection();
		for(PairExtended pEx : pairsInDriver) {
			String pairTrace = pEx.getSourceID() + " (" + pEx.getSourceNickname() + ")"
					+ ((direction) ? " -> " : " <- ")
					+ pEx.getTargetID() + " (" + pEx.getTargetNickname() + ")";
			// Note that we are only checking the volume in the primary CG.
			// We shouldn't have more volumes on the secondary CG than we see
			// on the primary. And since secondary could be unavailable, we 
			// do this to maintain parity between the primary/secondary lists,
			// as in normal processing, we only will report information based
			// on the primary CG.
			String volumeID = (direction) ? pEx.getSourceID() : pEx.getTargetID();
			if(queryResult.getVolumeByElementID(volumeID) != null) {
				// The source/target (based on the direction) volume is in the CG's list
				// So we need to set the isInHWCG flag to true. But we only need to do
				// this if it is currently false. Otherwise, it is a redundant operation.
				if(!(pEx.getIsInHWConsistencyGroup())) {
					Log.debug(this, METHOD, "Pair " + pairTrace + " is now in the consistency group");
					pEx.setNewIsInHWConsistencyGroup(true);
				} else {
					Log.debug(this, METHOD, "Pair " + pairTrace + " is already in the consistency group");
				}
			} else {
				// The source/target of this pair isn't a member of the CG.
				// So the isInHWCG flag should be set to false, again this is only required
				// if it is currently true.
				if(pEx.getIsInHWConsistencyGroup()) {
					Log.debug(this, METHOD, "Pair " + pairTrace + " is no longer in the consistency group");
					pEx.setNewIsInHWConsistencyGroup(false);
				} else {
					Log.debug(this, METHOD, "Pair " + pairTrace + " is already not in the consistency group");
				}
			}
		}
		// Each pair object has been updated appropriately, so let's update the DB
		updatePairsInDB(pairsInDriver);
		
		Log.exit(this, METHOD);
	}
	
	/**
	 * Verify the states and specified mirror info for CG relationship. This
	 * is for pairs where {@link PairExtended#getIsInHWConsistencyGroup()} is true.
	 */
	protected void checkConsistencyGroupMirrorStatus() {
		Collection<PairExtended> pairs = PairCollections.getPairsInCG(getPairsInDriver());
		CGMirrorStateCheck scheck = new CGMirrorStateCheck(this, pairs);
		scheck.runCheck();
	}
	
	/**
	 * <p>Fetches the mirror related to the specified pairs (only those not in a CG)
	 * and then verifies the states and specified mirror info for each of those relationships.</p>
	 */
	protected void checkVolumeMirrorStatus(Collection<PairExtended> pairs) {
		// Both a null and an empty collection skip all queries.
		if(pairs == null || pairs.isEmpty()) {
			// Pairs is either null or empty. Don't do anything else.
			return;
		}
		for(PairExtended pEx : pairs) {
			Log.debug(this, "checkVolumeMirrorStatus", "Querying for pair " + pEx.getSourceNickname() + ((pEx.getDirection()) ? "->" : "<-") + pEx.getTargetNickname());
			// Each pair is queried on its own with its own direction, not the session's sequence
			// direction.
			Collection<PairExtended> targetCollection = Collections.singleton(pEx);
			Map<PairExtended, XIVContinuousRelationship> retval = hwQueryPairsByDirection(targetCollection, pEx.getDirection());
			// Retrieves the only one value and fetches the XIVContinuousRelationship object
			XIVContinuousRelationship relationship = retval.get(pEx);
			VolumeMirrorStateCheck vcheck = new VolumeMirrorStateCheck(this, relationship, pEx);
			vcheck.runCheck();
		}
	}

	@SuppressWarnings("unused")
	protected boolean isDeleteSnapshotResultSuccessful(CommandResult result) {
		
		String returnCode = null;
		if(!result.isSuccessful()) {
			// On failure, the return code is read from the second insert of the first sub-result.
			returnCode = result.getTheResults()[0].getInserts()[1];
		}
		// A delete counts as successful when the command succeeded, or when the return code is
		// VOLUME_BAD_NAME or SNAPSHOT_IS_PART_OF_SNAPSHOT_GROUP, compared ignoring case.
		return (	result.isSuccessful() 
				|| 
				"VOLUME_BAD_NAME".equalsIgnoreCase(returnCode)
				|| 
				"SNAPSHOT_IS_PART_OF_SNAPSHOT_GROUP".equalsIgnoreCase(returnCode)
				);
		
	}
}
