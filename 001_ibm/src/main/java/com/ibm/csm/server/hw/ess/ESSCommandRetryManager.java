package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.hw.results.ess.QuerySessionResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.ess.api.query.result.AsyncPPRCStatusResult;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Counts attempts and holds the retry decision from the last processed result.
 */
public class ESSCommandRetryManager {
	public static final int DEFAULT_REDRIVE_COMMAND_SECONDS = 15;
	public static final int DEFAULT_REDRIVE_COMMAND_MINUTES = 120;
	public static final int DEFAULT_REDRIVE_COMMAND_NOW = 1;
	/**
	 * Read once when the class loads. All three values are in seconds; the long delay is also
	 * returned by getSleepTimeSec as seconds, so the default 120 becomes 120000 ms.
	 */
	private final static int redriveCommandSeconds = CSMConfiguration.get("csm.server.retry.delay.short",
			DEFAULT_REDRIVE_COMMAND_SECONDS);
	private final static int redriveCommandMinutes = CSMConfiguration.get("csm.server.retry.delay.long",
			DEFAULT_REDRIVE_COMMAND_MINUTES);
	private final static int redriveCommandNow = CSMConfiguration.get("csm.server.retry.delay.none",
			DEFAULT_REDRIVE_COMMAND_NOW);

	/**
	 * These codes are redriven with the REDRIVE_NONE delay. This list is checked first, so a code
	 * in both lists gets the no-delay retry.
	 */
	public static final int RETRY_RETURN_CODES[] = { 100, 101, 121, 120, 122, 140, 141 };

	public static final int RETRY_RETURN_CODES_SHORT_DELAY[] = { 222, 8, 260 };

	/**
	 * Leading bytes of NI sense data. Each NI matcher then tests the four bytes at offsets 4 to 7.
	 */
	public static final byte[] NI_RETURN_CODE_PREFIX = { -20, -2, -36, -83 };
	public static final int NI_RETURN_CODE_PREFIX_LENGTH = NI_RETURN_CODE_PREFIX.length;
	public static final Object REDRIVE_SHORT = "REDRIVE_SHORT";
	public static final Object REDRIVE_LONG = "REDRIVE_LONG";
	public static final Object REDRIVE_NONE = "REDRIVE_NONE";
	public static final Object REDRIVE_OTHER_CLUSTER = "REDRIVE_OTHER_CLUSTER";

	/**
	 * Matcher whose match also requests a query of the LSS configuration
	 */
	private static class ClusterRedriveByteArrayMatcher extends ByteArrayMatcher {

		private ClusterRedriveByteArrayMatcher(byte[] bytes, Object metaData) {
			super(bytes, metaData);
		}
		
		@Override
		public boolean isQueryLSSConfig() {
			return true;
		}
	}
	
	
	// NI (Network Interface) sense data: the NI prefix followed by the return code bytes
	public static final ByteArrayMatcher[] NI_RETRY_RETURN_SENSE_MATCHERS = {
			new ByteArrayMatcher(NI_RETURN_CODE_PREFIX, REDRIVE_SHORT)
					.addMatches(new byte[] { 0x00, 0x00, 0x0F, 0x20 }, NI_RETURN_CODE_PREFIX_LENGTH),

			new ByteArrayMatcher(NI_RETURN_CODE_PREFIX, REDRIVE_LONG)
					.addMatches(new byte[] { 0x00, 0x00, 0x0F, 0x21 }, NI_RETURN_CODE_PREFIX_LENGTH),

			new ByteArrayMatcher(NI_RETURN_CODE_PREFIX, REDRIVE_NONE)
					.addMatches(new byte[] { 0x00, 0x00, 0x0F, 0x0F }, NI_RETURN_CODE_PREFIX_LENGTH),
			
			new ClusterRedriveByteArrayMatcher(NI_RETURN_CODE_PREFIX, REDRIVE_OTHER_CLUSTER)
					.addMatches(new byte[] { (byte)0xBE, 0x74, 0x00, 0x07 }, NI_RETURN_CODE_PREFIX_LENGTH),

			new ByteArrayMatcher(NI_RETURN_CODE_PREFIX, REDRIVE_SHORT)
					.addMatches(new byte[] { 0x00, 0x00, 0x0F, 0x26 }, NI_RETURN_CODE_PREFIX_LENGTH) };

	/**
	 * Byte 0x19 must be 0x1D (short) or 0x1E (long), byte 7 must be 0xF0, and byte 8 must be
	 * nonzero. Sense data shorter than 26 bytes never matches.
	 */
	public static final ByteArrayMatcher[] MC_RETRY_RETURN_SENSE_MATCHERS = {
			new ByteArrayMatcher(REDRIVE_SHORT).addMatch((byte) 0x1D, 0x19).addMatch((byte) 0xF0, 0x07).addNotMatch((byte)0x00, 0x08),
			new ByteArrayMatcher(REDRIVE_LONG).addMatch((byte) 0x1E, 0x19).addMatch((byte) 0xF0, 0x07).addNotMatch((byte)0x00, 0x08),};

	/**
	 * Must stay below the configuration fields. Static fields initialize in textual order, so
	 * moving these up would read delays of 0.
	 */
	public static final ESSCommandRetry RETRY_REDRIVE_NO_DELAY = new ESSCommandRetry(getSleepTimeMs(REDRIVE_NONE));
	public static final ESSCommandRetry RETRY_REDRIVE_SHORT_DELAY = new ESSCommandRetry(getSleepTimeMs(REDRIVE_SHORT));
	public static final ESSCommandRetry RETRY_REDRIVE_LONG_DELAY = new ESSCommandRetry(getSleepTimeMs(REDRIVE_LONG));

	private final int maxAttempts;
	private int attempt;
	private boolean finished;
	private ESSCommandRetry commandRetry;

	/**
	 * Attempts count from 1. With maxAttempts 3, hasNextAttempt turns false after the third
	 * nextAttempt() call. A maxAttempts of 0 or less still allows the first attempt.
	 */
	public ESSCommandRetryManager(int maxAttempts) {
		this.maxAttempts = maxAttempts;
		this.attempt = 1;
		this.finished = false;
		this.commandRetry = null;
	}

	public void nextAttempt() {
		attempt++;
		if (attempt > maxAttempts)
			finished = true;
	}

	public boolean hasNextAttempt() {
		return !finished;
	}

	public boolean isLastAttempt() {
		return attempt == maxAttempts;
	}

	public void finish() {
		this.finished = true;
	}

	public int getAttempt() {
		return attempt;
	}

	/**
	 * Each call replaces the previous decision; nothing is merged across calls.
	 */
	public void processResult(AsyncPPRCStatusResult result) {
		this.commandRetry = resultContainsRetryReturnCodes(result);
	}

	public void processResult(RelationshipResult result) {
		this.commandRetry = resultContainsRetryReturnCodes(result);
	}

	public void processResult(ESSPathStateResult result) {
		this.commandRetry = resultContainsRetryReturnCodes(result);
	}
	
	public void processResult(QuerySessionResult result) {
		this.commandRetry = resultContainsRetryReturnCodes(result);
	}
	
	public boolean isRetryNeeded() {
		// Before any result has been processed: no retry, no LSS query, and a sleep of -1.
		return (null == commandRetry ? false : commandRetry.isRetry());
	}
	
	public boolean isQueryLSSConfig() {
		return (null == commandRetry ? false : commandRetry.isQueryLSSConfig());
	}

	public long getSleepTimeMS() {
		return (null == commandRetry ? -1 : commandRetry.getSleepTime());
	}

	/**
	 * REDRIVE_OTHER_CLUSTER uses the same delay as REDRIVE_NONE. Unknown keys give -1.
	 */
	public static int getSleepTimeSec(Object key) {
		if (REDRIVE_SHORT.equals(key))
			return redriveCommandSeconds;
		if (REDRIVE_LONG.equals(key))
			return redriveCommandMinutes;
		if (REDRIVE_NONE.equals(key))
			return redriveCommandNow;
		if (REDRIVE_OTHER_CLUSTER.equals(key))
			return redriveCommandNow;
		return -1;
	}

	public static long getSleepTimeMs(Object key) {
		// An unknown key gives -1000 ms. The multiplication is done in int, so a delay above about
		// 2.1 million seconds overflows. The default short delay of 15 gives 15000.
		return getSleepTimeSec(key) * 1000;
	}

	/**
	 * 
	 * @param result
	 * @return a retry request which is set if the return code is one of the
	 *         retry return code(s) OR if the response data contains a Network
	 *         Interface (NI) or MC error, unset otherwise
	 */
	public static ESSCommandRetry resultContainsRetryReturnCodes(AsyncPPRCStatusResult result) {
		// A null result gives an unset retry.
		ESSCommandRetry retry = new ESSCommandRetry();
		if (null == result)
			return retry;
		retry.merge(createCommandRetry(result.getResponseData(), result.getReturnCode()));
		return retry;
	}

	public static ESSCommandRetry resultContainsRetryReturnCodes(RelationshipResult result) {
		ESSCommandRetry retry = new ESSCommandRetry();
		if (null == result)
			return retry;
		// The top-level result and every non-null sub-result are merged, so one retrying entry
		// makes the whole command retry, with the longest delay found.
		retry.merge(createCommandRetry(result.getByteArrayReturnInfo(), result.getCommandReturnCode()));
		RelationshipResult[] results = result.getTheResults();
		if (null == results)
			return retry;
		for (int i = 0; i < results.length; i++) {
			RelationshipResult rr = results[i];
			if (null != rr)
				retry.merge(createCommandRetry(rr.getByteArrayReturnInfo(), rr.getCommandReturnCode()));
		}
		return retry;
	}

	/**
	 * The values within a RelationshipResult array are of type
	 * RelationshipResult<br>
	 * The parallel values within a Relationship array of type Relationship
	 * <br>
	 * This function will return a Collection< RelationshipEntry > of all the
	 * RelationshipEntries from the RelationshipResult which do not need
	 * to be redriven <br>
	 * 
	 * @param result
	 * @return a Collection< {@link RelationshipEntry} > containing all of the
	 *         RelationshipResults which do not need to have the command redriven
	 * @throws IllegalArgumentException
	 *             If the dimension size of the relationships within the
	 *             RelationshipResult do not match the size of the Relationship
	 */
	public static Collection<RelationshipEntry> getResultsWhichSucceeded(RelationshipResult result) {
		ArrayList<RelationshipEntry> successful = new ArrayList<RelationshipEntry>();
		if (null == result)
			return successful;
		RelationshipResult[] results = result.getTheResults();
		if (null == results)
			return successful;
		Relationship<?, ?>[] relationships = result.getTheRelationships();
		if(null == relationships)
			return successful;
		// The two arrays are matched by index. Unequal lengths throw instead of pairing the wrong
		// entries.
		if(relationships.length != results.length)
			throw new IllegalArgumentException("Sizes are not equivalent: relataionships.size = "+ relationships.length + ", results.length = " + results.length);
		for (int i = 0; i < results.length; i++) {
			RelationshipResult rr = results[i];
			Relationship<?, ?> rel = relationships[i];
			// Null entries are counted neither as succeeded nor as needing a retry.
			if (null != rr) {
				ESSCommandRetry retry = createCommandRetry(rr.getByteArrayReturnInfo(), rr.getCommandReturnCode());
				if (!retry.isRetry())
					successful.add(new RelationshipEntry(rr, rel));
			}
		}
		return successful;
	}

	/**
	 * This function will return an array of volume IDs for the source
	 * volume in a pair which needs to be retried
	 * @see {@link #resultContainsRetryReturnCodes(RelationshipResult)}, a RelationshipResult contains an array of RelationshipResults
	 * @param result
	 * @return an array of source volume identifiers to retry, hopefully empty
	 *         but never null
	 */
	public static int[] getSourceVolumesToRetry(RelationshipResult result) {
		return getVolumesToRetry(result, true);
	}

	/**
	 * This function will return an array of volume IDs for the target
	 * volume in a pair which needs to be retried
	 * @see {@link #resultContainsRetryReturnCodes(RelationshipResult)}, a RelationshipResult contains an array of RelationshipResults
	 * @param result
	 * @return an array of target volume identifiers to retry, hopefully empty
	 *         but never null
	 */
	public static int[] getTargetVolumesToRetry(RelationshipResult result) {
		return getVolumesToRetry(result, false);
	}

	/**
	 * This function will return an array of {@link ESSVolumeIdentification}s for the source
	 * volume in a pair which needs to be retried
	 * @see {@link #resultContainsRetryReturnCodes(RelationshipResult)}, a RelationshipResult contains an array of RelationshipResults
	 * @param result
	 * @return an array of source {@link ESSVolumeIdentification}s to retry, hopefully empty
	 *         but never null
	 */
	public static ESSVolumeIdentification[] getSourceVolumeIdentificationsToRetry(RelationshipResult result) {
		return getVolumeIdentificationsToRetry(result, true);
	}

	/**
	 * This function will return an array of ESSVolumeIdentifications for the target
	 * volume in a pair which needs to be retried
	 * @see {@link #resultContainsRetryReturnCodes(RelationshipResult)}, a RelationshipResult contains an array of RelationshipResults
	 * @param result
	 * @return an array of target volume identifiers to retry, hopefully empty
	 *         but never null
	 */
	public static ESSVolumeIdentification[] getTargetVolumeIdentificationsToRetry(RelationshipResult result) {
		return getVolumeIdentificationsToRetry(result, false);
	}
	
	/**
	 * The sources and targets must be ESSVolumeIdentification; otherwise the cast throws
	 * ClassCastException.
	 */
	private static ESSVolumeIdentification[] getVolumeIdentificationsToRetry(RelationshipResult result, boolean source) {
		ArrayList<ESSVolumeIdentification> volumesToRetry = new ArrayList<ESSVolumeIdentification>();
		if (null == result)
			return new ESSVolumeIdentification[] {};
		RelationshipResult[] results = result.getTheResults();
		if (null == results)
			return new ESSVolumeIdentification[] {};
		Relationship<?, ?>[] relationships = result.getTheRelationships();
		if(null == relationships)
			return new ESSVolumeIdentification[] {};
		if(relationships.length != results.length)
			throw new IllegalArgumentException("Sizes are not equivalent: relataionships.size = "+ relationships.length + ", results.length = " + results.length);
		for (int i = 0; i < results.length; i++) {
			RelationshipResult rr = results[i];
			Relationship<?, ?> rel = relationships[i];
			if (null != rr) {
				ESSCommandRetry retry = createCommandRetry(rr.getByteArrayReturnInfo(), rr.getCommandReturnCode());
				if (retry.isRetry())
					if (source)
						volumesToRetry.add((ESSVolumeIdentification)rel.getSource());
					else
						volumesToRetry.add((ESSVolumeIdentification)rel.getTarget());
			}
		}
		return volumesToRetry.toArray(new ESSVolumeIdentification[volumesToRetry.size()]);
	}

	/**
	 * This function will return an array of volume IDs for the source or target
	 * volume in a pair which needs to be retried
	 * @see {@link #resultContainsRetryReturnCodes(RelationshipResult)}, a RelationshipResult contains an array of RelationshipResults
	 * @param result
	 * @param source true for the source volumes, false for the target volumes
	 * @return an array of volume identifiers to retry, hopefully empty
	 *         but never null
	 */
	private static int[] getVolumesToRetry(RelationshipResult result, boolean source) {
		ArrayList<Integer> volumesToRetry = new ArrayList<Integer>();
		if (null == result)
			return new int[0];
		RelationshipResult[] results = result.getTheResults();
		if (null == results)
			return new int[0];
		Relationship<?, ?>[] relationships = result.getTheRelationships();
		if(null == relationships)
			return new int[0];
		if(relationships.length != results.length)
			throw new IllegalArgumentException("Sizes are not equivalent: relataionships.size = "+ relationships.length + ", results.length = " + results.length);
		for (int i = 0; i < results.length; i++) {
			RelationshipResult rr = results[i];
			Relationship<?, ?> rel = relationships[i];
			if (null != rr) {
				ESSCommandRetry retry = createCommandRetry(rr.getByteArrayReturnInfo(), rr.getCommandReturnCode());
				if (retry.isRetry())
					if (source)
						volumesToRetry.add(((ESSVolumeIdentification)rel.getSource()).getVolumeID());
					else
						volumesToRetry.add(((ESSVolumeIdentification)rel.getTarget()).getVolumeID());
			}
		}
		return integerCollectionToIntArray(volumesToRetry);
	}

	/**
	 * Unboxes each element; a null element would throw NullPointerException.
	 */
	private static int[] integerCollectionToIntArray(ArrayList<Integer> integers) {
		int[] arr = new int[integers.size()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = integers.get(i);
		}
		return arr;
	}

	/**
	 * 
	 * @param result
	 * @return a retry request which is set if the return code is one of the
	 *         retry return code(s) OR if the return info contains a Network
	 *         Interface (NI) or MC error, unset otherwise
	 */
	public static ESSCommandRetry resultContainsRetryReturnCodes(QuerySessionResult result) {
		ESSCommandRetry retry = new ESSCommandRetry();
		if (null == result)
			return retry;
		retry.merge(createCommandRetry(result.getByteArrayReturnInfo(), result.getCommandReturnCode()));
		return retry;
	}
	/**
	 * 
	 * @param result
	 * @return a retry request which is set if any return code is one of the
	 *         retry return code(s) OR if any return info contains a Network
	 *         Interface (NI) or MC error, unset otherwise
	 */
	public static ESSCommandRetry resultContainsRetryReturnCodes(ESSPathStateResult result) {
		ESSCommandRetry retry = new ESSCommandRetry();
		if (null == result)
			return retry;
		retry.merge(createCommandRetry(result.getByteArrayReturnInfo(), result.getCommandReturnCode()));
		ESSPathStateResult[] results = result.getTheResults();
		if (null == results)
			return retry;
		for (int i = 0; i < results.length; i++) {
			ESSPathStateResult rr = results[i];
			if (null != rr)
				retry.merge(createCommandRetry(rr.getByteArrayReturnInfo(), rr.getCommandReturnCode()));
		}
		return retry;
	}

	/**
	 * 
	 * @param senseData
	 * @param returnCode
	 * @return a retry request which is set if the return code is one of the
	 *         retry return code(s) OR if the sense data contains a Network
	 *         Interface (NI) or MC error, unset otherwise
	 */
	public static ESSCommandRetry createCommandRetry(byte[] senseData, int returnCode) {
		// The sense-data decision comes first, and the return code is merged on top, so the longer
		// sleep wins. For example, a REDRIVE_SHORT sense match (15 s) plus code 100 (1 s) gives
		// 15000 ms.
		ESSCommandRetry retry = senseDataMatchesRetryRequest(senseData);
		// The two lists are exclusive here: a code found in the first list is never also given the
		// short delay.
		if (intArrayContains(returnCode, RETRY_RETURN_CODES))
			retry.merge(RETRY_REDRIVE_NO_DELAY);
		else if (intArrayContains(returnCode, RETRY_RETURN_CODES_SHORT_DELAY))
			retry.merge(RETRY_REDRIVE_SHORT_DELAY);
		return retry;
	}

	/**
	 * 
	 * @param senseData
	 * @return a retry request which is set if the sense data contains a
	 *         Network Interface (NI) error or MC command error and needs to be
	 *         redriven, unset otherwise
	 */
	private static ESSCommandRetry senseDataMatchesRetryRequest(byte[] senseData) {
		// The NI and MC tables are both checked, and their results are merged.
		ESSCommandRetry retry = senseDataMatchesRetryRequestInMatcher(senseData, NI_RETRY_RETURN_SENSE_MATCHERS);
		retry.merge(senseDataMatchesRetryRequestInMatcher(senseData, MC_RETRY_RETURN_SENSE_MATCHERS));
		return retry;
	}

	private static ESSCommandRetry senseDataMatchesRetryRequestInMatcher(byte[] senseData,
			ByteArrayMatcher[] matcherArray) {
		// Null sense data yields no sense-based retry; the return code can still request one.
		if (null != senseData) {
			for (ByteArrayMatcher matcher : matcherArray) {
				// The first match in array order wins, and later matchers in the same table are
				// not consulted.
				if (matcher.match(senseData)) {
					// Metadata outside the REDRIVE_* keys still sets retry, with a sleep of -1000
					// ms.
					long time = getSleepTimeMs(matcher.getMetaData());
					ESSCommandRetry retry = new ESSCommandRetry(time);
					// Only ClusterRedriveByteArrayMatcher reports true here.
					retry.setQueryLSSConfig(matcher.isQueryLSSConfig());
					return retry;
				}
			}
		}
		return new ESSCommandRetry();
	}

	/**
	 * Check if an integer is contained within an integer array
	 * 
	 * @param input
	 * @param intArray
	 * @return true if input is an element of intArray
	 */
	public static final boolean intArrayContains(int input, int[] intArray) {
		for (int j = 0; j < intArray.length; j++) {
			if (intArray[j] == input)
				return true;
		}
		return false;
	}
}
