/*
 * Checks each copy set against its session and, for those that pass, writes the copy set, its
 * points and its pairs into one database and repository transaction, then takes over the existing
 * hardware relationships of the committed pairs. createCopysets runs the loop. validateCopyset
 * sets the copy set's last result, which addCopyset then stores, so validation must come first for
 * every copy set. addCopyset and findOrCreateDriver write through the CreateCopysetContext's
 * repository transaction, which the context commits or rolls back at the end of the call. Only
 * pairs of the assimilation sequences are gathered for CopysetAssimilator, while StepProgress
 * counts every pair added.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.VolumeIdentification;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.base.xiv.XIVVolumeIdentification;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.CopysetLocal;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.PointLocal;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.DriverException;
import com.ibm.csm.server.session.driver.DriverHelper;
import com.ibm.csm.server.session.driver.DriverMgr;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds copy sets to a session: each copy set is checked (hardware of its roles, the sessions its
 * volumes are already in, the site locations of the session), then stored with its volumes, and
 * every sequence of the copy rules gets a pair from the copy set's source to its target volume,
 * held by the driver of that pair of storage systems (a new one if the sequence has none yet).
 * Pairs whose relationships already copy on the hardware are then taken over (see
 * CopysetAssimilator).
 */
public class CopysetCreation
{
	/**
	 * Supplies the name and copy rules for every check and insert; one object serves one session.
	 */
	private final SessionLocal session;

	/**
	 * Stamps the per-copy-set success message, the overall result and the failure message of
	 * createCopysets.
	 */
	private final Date cmdDate;

	private final CopysetValidation validation = new CopysetValidation();

	public CopysetCreation(SessionLocal session, Date cmdDate)
	{
		this.session = session;
		this.cmdDate = cmdDate;
	}

	/**
	 * Checks the copy set against the session; the copy set carries the first error or the last
	 * message as its result and is marked invalid on an error.
	 */
	public AddResults validateCopyset(CopySet cs)
	{
		final String METHOD = "validateCopyset";
		CopyRules rules = session.getCopyRules();
		String sessionName = session.getSessionName();
		ArrayList<CmdResult> results = new ArrayList<CmdResult>();
		// Each later check runs only while no error has been found, so a copy set usually carries
		// a single error; the duplicate and sessions checks share one step below and can both
		// report.
		boolean error = false;

		// a volume the element catalog does not hold is refused, as ECMgr's copy set matching does
		for (Element e : cs.getElements())
			if (ECDBCmdHandler.findElementByElementID(e.getElementID()) == null) {
				// Only the first volume missing from the catalog is reported; the break skips the
				// rest.
				results.add(new CmdResult("IWNE9420E", new String[] { e.getElementID() }));
				error = true;
				break;
			}

		if (!error) {
			// Hardware is checked only once every volume is in the catalog; its result is kept
			// even when it is not an error, so it can become the copy set's last result.
			CmdResult hw = validation.validateHardware(rules, cs, sessionName);
			results.add(hw);
			error |= hw.isError();
		}

		if (!error && !validation.validateMGM(rules, cs.getElements())) {
			results.add(new CmdResult("IWNR1060E", new String[] { cs.getCopySetID(), sessionName }));
			error = true;
		}

		if (!error) {
			try {
				// A copy set whose pairs already exist in the session is refused, but the sessions
				// and permissions check still runs, so both results reach the user.
				if (SessionDBCmdHandler.doesCopysetByPairsExistInSession(cs, sessionName, rules.getSequences())) {
					results.add(new CmdResult("IWNR1061E", new String[] { cs.getCopySetID(), sessionName }));
					error = true;
				}
				List<Element> elements = cs.getElements();
				// Element IDs in role order, the keys by which the sessions already holding each
				// volume are looked up.
				String[] ids = new String[elements.size()];
				for (int i = 0; i < ids.length; i++)
					ids[i] = elements.get(i).getElementID();
				Map<String, ArrayList<String>> sessionsOfElements = SessionDBCmdHandler.findSessionsForPointIDs(ids);
				AddResults inSessions = validation.validateSessionsAndPermissions(cs, sessionsOfElements, sessionName);
				results.addAll(inSessions.getAllResults());
				error |= inSessions.isError();
			} catch (Exception e) {
				// Any failure of these database lookups refuses this copy set rather than failing
				// the whole command.
				Log.exception(this, METHOD, e);
				results.add(new CmdResult("IWNR1062E", new String[] { cs.getCopySetID(), sessionName }));
				error = true;
			}
		}

		// Site locations are checked only for a session that has a state manager; without one the
		// copy set passes this check.
		StateMgr sm = StateMgr.getStateMgr(sessionName);
		if (!error && sm != null) {
			AddResults sites = validation.validateSiteLocations(cs, siteLocationsOfRoles(sm, rules));
			results.addAll(sites.getAllResults());
			error |= sites.isError();
		}

		// Takes later non-null results until an error has been taken, so the first error wins,
		// otherwise the last result: for [info, error A, error B] it is error A, for [info 1, info
		// 2] it is info 2.
		CmdResult last = null;
		for (CmdResult r : results)
			if (r != null && (last == null || !last.isError()))
				last = r;
		// addCopyset stores this result in the copy set row, so it must be set before the copy set
		// is added.
		cs.setLastResult(last);
		cs.setIsValid(!error);
		return new AddResults(results, error);
	}

	/**
	 * The site locations the session allows for each role, in role order (null: no constraint).
	 */
	private static Collection<Integer>[] siteLocationsOfRoles(StateMgr sm, CopyRules rules)
	{
		// Index i matches role i of the copy rules; a role for which the state manager gives no
		// enumeration keeps a null entry.
		String[] roles = rules.getRoles();
		@SuppressWarnings("unchecked")
		Collection<Integer>[] locations = new Collection[roles.length];
		for (int i = 0; i < roles.length; i++) {
			java.util.Enumeration<Integer> e = sm.getLocationsByRole(roles[i]);
			if (e != null)
				locations[i] = java.util.Collections.list(e);
		}
		return locations;
	}

	/**
	 * Adds the copy sets to the session in one database transaction; the copy sets that fail
	 * their checks are left out, with their reasons in the results.
	 */
	public RMCmdResult createCopysets(CopySet[] copysets, SessionDBCmdHandler db, StateMgr sm, CommandStatusListener listener)
	{
		final String METHOD = "createCopysets";
		String sessionName = session.getSessionName();
		// One context per call carries the database handler, listener, state manager and the
		// repository transaction that addCopyset fills.
		CreateCopysetContext context = new CreateCopysetContext.Builder(session, cmdDate).database(db).listener(listener).stateMgr(sm).build();
		// Only the assimilation sequences get a map; pairs of other sequences are stored but never
		// handed to CopysetAssimilator.
		Map<String, DriverPairMap> driverAndPairs = new HashMap<String, DriverPairMap>();
		for (Sequence seq : context.getAssimilationSequences())
			driverAndPairs.put(seq.getName(), new DriverPairMap(new CmdFlags()));
		ArrayList<CmdResult> all = new ArrayList<CmdResult>();
		int added = 0;
		int pairCount = 0;
		try {
			// With auto-commit off, every accepted copy set is committed together at the end, or
			// none of them.
			db.setAutoCommit(false);
			for (CopySet cs : copysets) {
				AddResults check = validateCopyset(cs);
				context.setAddResults(cs, check);
				// A refused copy set adds its errors and the loop goes on with the next one.
				if (check.isError()) {
					all.addAll(check.getAllResults());
					continue;
				}
				pairCount += addCopyset(cs, context, sm, driverAndPairs);
				added++;
				// The success message joins the copy set's own results before they are merged into
				// the command's results.
				check.getAllResults().add(new CmdResult("IWNR1063I", new String[] { cs.getCopySetID(), sessionName }, cmdDate));
				all.addAll(check.getAllResults());
			}
			context.commitTransactions();
		} catch (Exception e) {
			// Any failure rolls back every copy set of this call, including those already added,
			// so added is reset to 0 and nothing is assimilated.
			Log.exception(this, METHOD, e);
			try {
				context.rollbackTransactions();
			} catch (CSMDBException e2) {
				Log.exception(this, METHOD, e2);
			}
			all.add(new CmdResult("IWNR1064E", new String[] { sessionName, String.valueOf(e.getMessage()) }, cmdDate));
			added = 0;
		} finally {
			try {
				db.close();
			} catch (CSMDBException e) {
				Log.exception(this, METHOD, e);
			}
		}
		// Assimilation runs only after the commit, on committed pairs; its progress total is the
		// pair count of all added copy sets.
		if (added > 0)
			new CopysetAssimilator(context, new StepProgress(pairCount, listener)).assimilate(driverAndPairs);
		// All added gives IWNR1066I, some missing IWNR1065W, none of a non-empty list IWNR1067E;
		// an empty list counts as all added, with inserts 0 and 0.
		boolean error = added < copysets.length;
		RMCmdResult result = new RMCmdResult(error ? "IWNR1065W" : "IWNR1066I",
				new String[] { Integer.toString(added), Integer.toString(copysets.length), sessionName }, cmdDate);
		if (added == 0 && copysets.length > 0)
			result.setMsgKey("IWNR1067E");
		result.setResults(all.toArray(new CmdResult[all.size()]));
		return result;
	}

	/**
	 * Stores the copy set, its volumes and one pair per sequence; answers the number of pairs.
	 */
	private int addCopyset(CopySet cs, CreateCopysetContext context, StateMgr sm, Map<String, DriverPairMap> driverAndPairs)
			throws CSMDBException, DriverException, VolumeBuildException
	{
		String sessionName = session.getSessionName();
		String copysetID = cs.getCopySetID();
		List<Element> elements = cs.getElements();
		SessionDBCmdHandler db = context.getDB();
		// The copy set row takes the result set by validateCopyset; the copy set ID fills both its
		// ID and name fields.
		db.insertCopyset(new CopysetLocal(copysetID, copysetID, null, sessionName, false, true, cs.getLastResult(), true));
		// Each point is stored with its index in the element list, the role number that sequence
		// source and target values refer to.
		for (int i = 0; i < elements.size(); i++)
			db.insertPoint(new PointLocal(elements.get(i).getElementID(), i, sessionName, copysetID));
		int pairs = 0;
		for (Sequence seq : session.getCopyRules().getSequences().values()) {
			// A sequence reaching a role the copy set has no volume for is skipped; for a
			// two-volume copy set a sequence with target 2 gets no pair.
			if (seq.getSource() >= elements.size() || seq.getTarget() >= elements.size())
				continue;
			String sourceID = elements.get(seq.getSource()).getElementID();
			String targetID = elements.get(seq.getTarget()).getElementID();
			// a snapshot sequence (H1 to S1 of one point) takes the volume at both ends
			if (sourceID.equals(targetID) && seq.getSource() != seq.getTarget())
				continue;
			// Pairs of one sequence whose volumes give the same driver name share one driver.
			DriverLocal driver = findOrCreateDriver(context, seq, sourceID, targetID);
			// The pair takes the sequence's current direction from the state manager, or true when
			// there is no state manager or no info for the sequence.
			boolean direction = sm == null || sm.getSequenceInfo(seq.getName()) == null ? true : sm.getSequenceInfo(seq.getName()).getSeqDirection();
			PairLocal pair = new PairLocal(sourceID, targetID, copysetID, sessionName, seq.getName(), driver.getDriverName(), "Defined",
					"", true, "", false, false, false, direction, 0, null, false);
			// The pair enters the repository through the context's transaction, so a rollback
			// removes it with the copy set.
			context.getRepositoryTransaction().addPair(pair);
			// Pairs of sequences with no map here are not queued for takeover.
			DriverPairMap map = driverAndPairs.get(seq.getName());
			if (map != null)
				map.addPair(driver, new PairExtended(pair));
			// Counts pairs of every sequence, not only the assimilation ones.
			pairs++;
		}
		return pairs;
	}

	/**
	 * The driver of the sequence for the storage systems of the two volumes; a new driver of the
	 * control class of their family and copy type when the sequence has none yet.
	 */
	private DriverLocal findOrCreateDriver(CreateCopysetContext context, Sequence seq, String sourceID, String targetID)
			throws DriverException, VolumeBuildException, CSMDBException
	{
		String sessionName = session.getSessionName();
		// The control class comes from the source volume's family alone; the target volume only
		// feeds the driver name.
		String controlClass = controlClassOf(seq, sourceID);
		// An existing driver of the sequence with the name the helper computes is reused.
		String driverName = helperOf(controlClass).computeDriverName(volumeOf(sourceID), volumeOf(targetID), sessionName, seq.getName());
		for (DriverLocal dl : Repository.driver.findDriversBySequence(seq.getName(), sessionName))
			if (dl.getDriverName().equals(driverName))
				return dl;
		// The new driver goes into the repository transaction like the pairs, so it is dropped on
		// rollback too.
		DriverControl dc = DriverMgr.createDriverControlObject(driverName, controlClass, sessionName, seq.getName());
		DriverLocal driver = new DriverLocal(driverName, seq.getInternalSeqType(), false, controlClass, 0, dc, seq.getName(), sessionName,
				true, "", true, "", "", true);
		context.getRepositoryTransaction().addDriver(driver);
		return driver;
	}

	/**
	 * The control class of the driver of a sequence: the device family of its volumes followed by
	 * its copy type (ESSMM, ESSGM, ESSFC, ESSHSIB, SVCMM, SVCGM, SVCFC, XIVMM, XIVGM, XIVSnap); a
	 * copy type named for its family (GMSVC, GMXIV) loses the family name, Global Copy runs on the
	 * Metro Mirror driver.
	 */
	String controlClassOf(Sequence seq, String volumeID)
	{
		// SVC is tested first, then XIV, and any other volume counts as ESS.
		String family = SVCUtils.isSVCEntity(volumeID) ? "SVC" : XIVUtils.isXIVEntity(volumeID) ? "XIV" : "ESS";
		String type = seq.getInternalSeqType();
		// Strips a family suffix: type GMSVC on family SVC becomes GM, giving SVCGM; the length
		// test keeps a type that is only the family name whole.
		if (type.endsWith(family) && type.length() > family.length())
			type = type.substring(0, type.length() - family.length());
		// Example: GC on an ESS volume gives ESSMM.
		if ("GC".equals(type))
			type = "MM";
		return family + type;
	}

	private static DriverHelper helperOf(String controlClass) throws DriverException
	{
		String pkg = "com.ibm.csm.server.session.driver.";
		// Tries the helper of the full control class, then the one of its first three letters, the
		// family: for SVCGM that is SVCGMHelper, then SVCHelper.
		String[] candidates = { controlClass + "Helper", controlClass.substring(0, 3) + "Helper" };
		// Any failure to load, cast or construct a candidate moves on to the next; a helper needs
		// a public no-argument constructor in the driver package.
		for (String name : candidates) {
			try {
				return (DriverHelper) Class.forName(pkg + name).getConstructor().newInstance();
			} catch (Exception e) {
				// try the helper of the device family
			}
		}
		// Neither candidate worked; the control class is reported in the exception.
		throw new DriverException("IWNR2999E", new String[] { controlClass });
	}

	/** An ESS volume is built from its catalog key, which carries the SSID of its LSS. */
	private static VolumeIdentification volumeOf(String elementID) throws VolumeBuildException
	{
		if (SVCUtils.isSVCEntity(elementID))
			return new SVCVolumeIdentification(elementID);
		if (XIVUtils.isXIVEntity(elementID))
			return new XIVVolumeIdentification(elementID);
		// An ESS volume unknown to the catalog is built from its element ID instead of the
		// internal name.
		Element volume = ECDBCmdHandler.findElementByElementID(elementID);
		return new ESSVolumeIdentification(volume == null ? elementID : volume.getInternalName());
	}

	/**
	 * The progress of one step of the copy set creation, in pairs handled; the listener of the
	 * command hears of it.
	 */
	public static class StepProgress
	{
		private final int total;

		private final CommandStatusListener listener;

		private int done = 0;

		public StepProgress(int total, CommandStatusListener listener)
		{
			this.total = total;
			this.listener = listener;
		}

		/**
		 * Synchronized, so concurrent callers neither lose counts nor report out of order; done is
		 * clamped, e.g. total 10, done 8, increment 5 gives done 10.
		 */
		public synchronized void incrementCompletionBy(int count)
		{
			done = Math.min(total, done + count);
			report();
		}

		/**
		 * Marks the step finished even if fewer pairs were counted.
		 */
		public synchronized void completeWork()
		{
			done = total;
			report();
		}

		private void report()
		{
			// Without a listener progress is still tracked but not sent.
			if (listener != null)
				listener.commandStatusEvent(new CommandStatusEvent(total, done));
		}
	}
}
