/*
 * Keeps one sequence's SequenceInfo in memory for a session and writes selected changes through to
 * the session database. The constructor seeds the info from stored values and resolves the base
 * copy type. Later setters change the in-memory info under infoLock and then persist it, logging
 * rather than throwing when the database fails. recalculate swaps in a freshly queried
 * SequenceInfo but carries over the flags this wrapper manages. The predicate methods read pair
 * counts from whichever info object is current.
 */
package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.SequenceOptions;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SequenceInfo.CopyType;
import com.ibm.csm.common.results.query.SequenceInfo.IOSLoadState;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.QueryHelper;

import java.util.Map;

public class SequenceWrapper {

	/**
	 * Guards reads and replacement of info in the synchronized methods; recalculate can swap the
	 * whole object, so code that needs one consistent snapshot must hold this lock.
	 */
	private final Object infoLock = new Object();
	/**
	 * Replaced wholesale by recalculate, so a reference returned earlier by getSequenceInfo may
	 * point at an older object.
	 */
	private SequenceInfo info = null;
	private final Sequence sequence;
	private final String sessionName;
	private final String sequenceName;
	
	public SequenceWrapper(Sequence sequence, String sessionName, String productionRole, int copysetCount) {
		final String METHOD = "SequenceWrapper";
		this.sequence = sequence;
		this.sessionName = sessionName;
		this.info = new SequenceInfo(sequence, productionRole, sessionName);
		this.sequenceName = sequence.name;
		// The lookups run in order inside one try, so a database failure in any of them skips the
		// ones after it and leaves those fields as the SequenceInfo constructor set them.
		try {
			// Direction, IOS state, GC-only mode and GM leg suspension are read from storage only
			// when the session has copysets; the user-defined CG name is read either way.
			if(copysetCount>0) {
				info.setSeqDirection(findSequenceDirection(sequence.getName()));
				info.setIOSLoadState(findIOSState(sequence.getName()));
				info.setGcOnlyMode(findSequenceCGOnlyMode(sequence
						.getName()));
				info.setGMLegSuspended(findSequenceGMLegSuspendedState(sequence
						.getName()));
			}
			info.setUserDefinedCGName(findUserDefinedCGName(sequence
					.getName()));
		} catch(CSMDBException csmdbe) {
			Log.exception(this, METHOD, csmdbe);
		}
		// Runs outside the try because findCopyType already turns a database failure into null,
		// and setBaseCopyType then takes the type from the sequence options for the production
		// role.
		setBaseCopyType(findCopyType(sequence.getName()),productionRole);
	}
		
	
	/**
	 * Sets the IOSLoadState.  If a change occurs, it gets persisted to
	 * the database as well.
	 * 
	 * @param newState - The new IOSLoadState.
	 */
	public void setIOSState(IOSLoadState newState) {
		final String METHOD = "setIOSState";
		Log.trace(this, METHOD, sessionName + " " + sequenceName + " to IOSLoadState = " + newState.toString());
		synchronized(infoLock) {
			final IOSLoadState oldState = info.getIOSLoadState();
			// Enum identity check; an unchanged state causes no database write.
			if(oldState==newState) {
				return;
			}
			// The in-memory state changes before the write, so it stays changed even if the
			// database update fails and is only logged.
			info.setIOSLoadState(newState);
			final SessionDBCmdHandler db = new SessionDBCmdHandler();
			try {
				db.updateIOSLoadState(sessionName, info.getSequenceName(), newState.toString());
			} catch(CSMDBException dbe) {
				Log.exception(this, METHOD, dbe);
			} finally {
				try {
					db.close();
				} catch (CSMDBException e) {
					Log.exception(this, METHOD, e);
				}
			}
		}
	}
	
	public void setIsIOSConnected(boolean isConnected) {
		synchronized(infoLock) {
			info.setIsIOSConnected(isConnected);
		}
	}
	
	public boolean isIOSConnected() {
		synchronized(infoLock) {
			return info.isIOSConnected();
		}
	}
	
	
	private IOSLoadState findIOSState(final String sequenceName) throws CSMDBException {
		String value = SessionDBCmdHandler.findIOSLoadState(sessionName, sequenceName);
		// valueOf needs the stored string to match an enum constant name exactly, otherwise it
		// throws IllegalArgumentException, which the constructor does not catch.
		return IOSLoadState.valueOf(value);
	}
	
	private String findCopyType(final String sequenceName) {
		try {
			return SessionDBCmdHandler.findCopyType(sessionName, sequenceName);
		} catch (CSMDBException e) {
			// Null tells setBaseCopyType to fall back to the sequence options instead of a stored
			// type.
			return null;
		}
	}
	
	public void updateBaseCopyType(String copyType) {
		
		// Passes an empty production role, so a null or "None" type is resolved from an option
		// registered for "" if the sequence has one, else from the "default" option.
		this.setBaseCopyType(copyType, "");
		
	}
	
	public void updateBaseCopyType(final CmdFlags flags, String productionRole) {
		
		// Only switches between MM and GC. MM becomes GC when EXTENDED_DISTANCE is set, and GC
		// becomes MM when SYNCHRONOUS is set without BYPASS_MM_CHECK. Any other current type is
		// left alone.
		if(CopyType.MM.toString().equals(this.getBaseCopyType())) {
			if(flags.isOptionSet(ContinuousCmdOption.EXTENDED_DISTANCE)) {
				
				setBaseCopyType(CopyType.GC.toString(),productionRole);
			}
		}
		else if(CopyType.GC.toString().equals(this.getBaseCopyType())) {
			if(flags.isOptionSet(ContinuousCmdOption.SYNCHRONOUS)) {
				if (!flags.isOptionSet(ContinuousCmdOption.BYPASS_MM_CHECK))
					setBaseCopyType(CopyType.MM.toString(),productionRole);
			}
		}
	}
	protected void setBaseCopyType(String baseCopyType, String productionRole) {
		final String METHOD = "setBaseCopyType";
		Log.trace(this, METHOD, sessionName + " " + sequenceName + " to baseCopyType = " + baseCopyType);
		synchronized(infoLock) {
			// Null or "None" means no stored type: the type comes from the option for
			// productionRole, falling back to "default", and this path always writes to the
			// database, even when the result equals the current type.
			if(baseCopyType == null || baseCopyType.equals("None")) {
			
				SequenceOptions so = sequence.getSequenceOption(productionRole);
				if(so == null) {
					so = sequence.getSequenceOption("default");
				}

				baseCopyType = so.getSequenceType();
			
			}
			else if(info.getBaseCopyType().equals(baseCopyType)) {
				// The same explicit type as already held means no database write.
				return;
			}
			info.setBaseCopyType(baseCopyType);
			final SessionDBCmdHandler db = new SessionDBCmdHandler();
			try {
				db.updateCopyType(sessionName, info.getSequenceName(), baseCopyType);
			} catch(CSMDBException dbe) {
				Log.exception(this, METHOD, dbe);
			} finally {
				try {
					db.close();
				} catch (CSMDBException e) {
					Log.exception(this, METHOD, e);
				}
			}
		}
	}
	
	protected boolean findSequenceDirection(final String sequenceName) throws CSMDBException {
		return SessionDBCmdHandler.findSequenceDirection(sessionName,
				sequenceName);
	}
	
	protected boolean findSequenceCGOnlyMode(final String sequenceName) throws CSMDBException {
		return SessionDBCmdHandler.findSequenceCGOnlyMode(sessionName,
				sequenceName);
	}
	
	protected boolean findSequenceGMLegSuspendedState(final String sequenceName) throws CSMDBException {
		return SessionDBCmdHandler.findSequenceGMLegSuspendedState(sessionName,
				sequenceName);
	}
	
	protected String findUserDefinedCGName(final String sequenceName) throws CSMDBException {
		return SessionDBCmdHandler.findUserDefinedCGName(sessionName,
				sequenceName);
	}
		
	/**
	 * Gets an instance of the sequence info. Updates to this return value
	 * are NOT persisted nor is it thread safe. Should only be used for
	 * reads.
	 */
	public SequenceInfo getSequenceInfo() {
		return info;
	}
	
	protected boolean areSomeInHardwareCG() {
		return info.getNumInHWCG()>0;
	}
	
	protected boolean areSomeRemoteCopyPairsShadowingButNotAll(boolean inCreatingCopysets) {
		// Point-in-time or snapshot, GM and GC sequences always report false; every other type
		// defers to the plain partial-shadowing check.
		if(info.isBaseCopyTypePointInTimeOrSnapshot()) {
			return false;
		}
		if(info.getBaseCopyType().equals("GM")) {
			return false;
		}
		if(info.getBaseCopyType().equals("GC")) {
			return false;
		}
		return areSomePairsShadowingButNotAll(inCreatingCopysets);
	}
	
	protected boolean areSomePairsShadowingButNotAll(boolean inCreatingCopysets) {
		final String METHOD = "areSomePairsShadowingButNotAll";
		int activePairs = info.getTotalNumPairs();
		int numInDefined = 0;
		// While copysets are being created, pairs still in the Defined state are removed from the
		// total. For example, 10 pairs with 2 Defined gives 8 active pairs; then 8 shadowing
		// yields false and 5 shadowing yields true.
		if(inCreatingCopysets) {
			Map<String, String> counts = PairStateCount.toMap(info.getPairStateCount());
			String strCountValue = counts.get("Defined");
			if (strCountValue != null) {
				// Integer.valueOf throws NumberFormatException if the Defined count is not a
				// number.
				Integer value = Integer.valueOf(strCountValue);
				if (value != null) {
					numInDefined = value.intValue();
				}
			}
			Log.trace(this, METHOD, numInDefined + " in Defined state while adding a copyset; removing from calculation.");
			activePairs = activePairs - numInDefined;
		}
		// Zero shadowing also yields false, so true means partially shadowing, neither none nor
		// all.
		return (info.getNumShadowing()>0 && info.getNumShadowing()!=activePairs);
	}
	
	public boolean isRecoverable() {
		synchronized(infoLock) {
			return info.isRecoverable();
		}
	}
	
	public boolean isShadowing() {
		synchronized(infoLock) {
			return info.isShadowing();
		}
	}
	
	public boolean hasWarnings() {
		synchronized(infoLock) {
			return (info.getNumWarning()>0);
		}
	}
	
	public boolean hasErrors() {
		synchronized(infoLock) {
			return (info.getExceptionNum()>0);
		}
	}
	
	public boolean areAllCopyingButNotRecoverable() {
		synchronized(infoLock) {
			// Example: with 4 pairs, all 4 shadowing and 3 recoverable gives true; 4 recoverable
			// gives false.
			return info.getNumShadowing()==info.getTotalNumPairs() && info.getRecoverableNum()!=info.getTotalNumPairs();
		}
	}
	
	public boolean areNotAllCopyingAndNotAllRecoverable() {
		synchronized(infoLock) {
			// Example: with 4 pairs, 2 shadowing and 1 recoverable gives true; if every pair
			// shadows or every pair is recoverable, the result is false.
			return info.getNumShadowing()!=info.getTotalNumPairs() && info.getRecoverableNum()!=info.getTotalNumPairs();
		}
	}
	
	public IOSLoadState getIOSLoadState() {
		return info.getIOSLoadState();
	}

	public String getBaseCopyType() {
		return info.getBaseCopyType();
	}

	public PairStateCount[] getPairStateCount() {
		return info.getPairStateCount();
	}

	public String getSequenceName() {
		return info.getSequenceName();
	}

	public Progress getProgress() {
		return info.getProgress();
	}
	
	public boolean recalculate() {
		synchronized(infoLock) {
			SequenceInfo newInfo = QueryHelper.getSessionSequenceInfo(sessionName, sequence);
			// Relies on SequenceInfo.equals; when nothing differs, the old object is kept and
			// false is returned.
			if(!newInfo.equals(info)) {
				// The fresh query's values for these four fields are overwritten with the current
				// ones, so states set through this wrapper survive the swap.
				newInfo.setIOSLoadState(info.getIOSLoadState());
				newInfo.setIsIOSConnected(info.isIOSConnected());
				newInfo.setGcOnlyMode(info.isGcOnlyMode());
				newInfo.setGMLegSuspended(info.isGMLegSuspended());
				info = newInfo;
				return true;
			}
			return false;
		}
		
	}


	public boolean changeDirection(SequenceAction seqAction)
	{
		final String METHOD = "changeDirection";
		synchronized(infoLock) {
		boolean newDirection = true;
		boolean dirChange = false;
		int action = seqAction.getAction();
		boolean oldDirection = info.getSeqDirection();
		// action 1 toggles the direction, action 3 forces the reverse direction
		if (action == 1) {
			if (info.getSeqDirection())
				newDirection = false;
			else
				newDirection = true;
		} else {
			// Any action other than 1 or 3 sets the direction to true.
			if (action == 3)
				newDirection = false;
			else
				newDirection = true; 
		}
		// The direction is stored and written to the database even when it does not change; only
		// the return value reports whether it changed.
		info.setSeqDirection(newDirection);
		SessionDBCmdHandler dbh = null;
		try {
			// Obtained through the overridable factory below rather than constructed directly; dbh
			// stays null if the factory throws, which the finally block checks.
			dbh = newSessionDBCmdHandler();
			dbh.updateSequenceDirection(info.getSequenceName(), sessionName,
					newDirection);
		} catch (CSMDBException e) {
			RMLog.log.exception(this, METHOD, e);
		} finally {
			try {
				if (dbh != null)
					dbh.close();
			} catch (CSMDBException e) {
				RMLog.log.exception(this, METHOD, e);
			}
		}
		if (newDirection != oldDirection)
			dirChange = true;
		return dirChange;
		}
	}

	public boolean isGCOnlyMode() {
		return info.isGcOnlyMode();
	}

	public boolean isGMLegSuspended() {
		return info.isGMLegSuspended();
	}

	public boolean setGCOnlyMode(SequenceAction seqAction) {
		final String METHOD = "setGCOnlyMode";
		synchronized(infoLock) {
		Log.entry(this, METHOD, seqAction.toString());
		boolean old_gcOnlyMode = info.isGcOnlyMode();
		Log.trace(this, METHOD, "old_gcOnlyMode: " + old_gcOnlyMode);
		// Starts false, so an action other than 5 or 6 yields false and clears a mode that was on.
		boolean new_gcOnlyMode = false;
		Log.trace(this, METHOD, "new_gcOnlyMode: " + new_gcOnlyMode);
		int action = seqAction.getAction();
		switch (action) {
		case 6: {
			new_gcOnlyMode = true;
			break;
		}
		
		case 5: {
			new_gcOnlyMode = false;
			break;
		}
		}

		// Only a real change updates info and the database; the return value reports that change.
		boolean gcModeChanged = new_gcOnlyMode != old_gcOnlyMode;
		if (gcModeChanged) {
			info.setGcOnlyMode(new_gcOnlyMode);
			SessionDBCmdHandler dbh = null;
			try {
				dbh = newSessionDBCmdHandler();
				dbh.updateSequenceGCOnlyMode(info.getSequenceName(),
						sessionName, new_gcOnlyMode);
			} catch (CSMDBException e) {
				RMLog.log.exception(this, METHOD, e);
			} finally {
				try {
					if (dbh != null)
						dbh.close();
				} catch (CSMDBException e) {
					RMLog.log.exception(this, METHOD, e);
				}
			}
		}
		return gcModeChanged;
		}
	}

	public boolean setGMLegSuspended(SequenceAction seqAction) {
		final String METHOD = "setGMLegSuspended";
		synchronized(infoLock) {
		Log.entry(this, METHOD, seqAction.toString());
		boolean old_gmLegSuspended = info.isGMLegSuspended();
		Log.trace(this, METHOD, "old_gmLegSuspended: " + old_gmLegSuspended);
		// Starts false, so an action other than 9 or 10 yields false and clears a suspension that
		// was set.
		boolean new_gmLegSuspended = false;
		Log.trace(this, METHOD, "new_gmLegSuspended: " + new_gmLegSuspended);
		int action = seqAction.getAction();

		switch (action) {
		case 10: {
			new_gmLegSuspended = true;
			break;
		}

		case 9: {
			new_gmLegSuspended = false;
			break;
		}
		}

		// Only a real change updates info and the database.
		boolean gmLegSuspendedChanged = new_gmLegSuspended != old_gmLegSuspended;
		if (gmLegSuspendedChanged) {
			info.setGMLegSuspended(new_gmLegSuspended);
			SessionDBCmdHandler dbh = null;
			try {
				dbh = newSessionDBCmdHandler();
				dbh.updateSequenceGMLegSuspended(
						info.getSequenceName(), sessionName,
						new_gmLegSuspended);
			} catch (CSMDBException e) {
				RMLog.log.exception(this, METHOD, e);
			} finally {
				try {
					if (dbh != null)
						dbh.close();
				} catch (CSMDBException e) {
					RMLog.log.exception(this, METHOD, e);
				}
			}
		}
		return gmLegSuspendedChanged;
		}
	}

	public boolean changeSequenceUserDefinedCGName(String newCGName) {
		final String METHOD = "changeSequenceUserDefinedCGName";
		synchronized(infoLock) {
		boolean cgNameChange = false;
		String oldCGName = info.getUserDefinedCGName();
		// An empty name is normalised to null, so "" and null are stored and compared alike.
		if (newCGName != null && newCGName.equalsIgnoreCase(""))
			newCGName = null;
		// Stored and persisted unconditionally; whether it changed is worked out afterwards
		// against the old name.
		info.setUserDefinedCGName(newCGName);
		SessionDBCmdHandler dbh = null;
		try {
			dbh = newSessionDBCmdHandler();
			dbh.updateUserDefinedCGName(sessionName,
					info.getSequenceName(), newCGName);
		} catch (CSMDBException e) {
			RMLog.log.exception(this, METHOD, e);
		} finally {
			try {
				if (dbh != null)
					dbh.close();
			} catch (CSMDBException e) {
				RMLog.log.exception(this, METHOD, e);
			}
		}
		// Null-aware, case-sensitive comparison: null to "A", "A" to null and "A" to "a" all count
		// as changes, while null to null does not.
		if (newCGName != null) {
			if (!newCGName.equals(oldCGName))
				cgNameChange = true;
		} else if (oldCGName != null)
			cgNameChange = true;
		return cgNameChange;
		}
	}
	
	/**
	 * Used by changeDirection, setGCOnlyMode, setGMLegSuspended and
	 * changeSequenceUserDefinedCGName; a subclass can override it to supply another handler, while
	 * setIOSState and setBaseCopyType still construct their own.
	 */
	protected SessionDBCmdHandler newSessionDBCmdHandler() {
		return new SessionDBCmdHandler();
	}

	public boolean isHSCmdAvailable() {
		return getIOSLoadState() == IOSLoadState.HS_Cmd_Available;
	}


}
