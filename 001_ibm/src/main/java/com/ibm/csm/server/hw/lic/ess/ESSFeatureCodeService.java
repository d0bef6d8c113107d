package com.ibm.csm.server.hw.lic.ess;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.ess.ESSElementHelper;
import com.ibm.csm.common.hw.results.ess.IReadFeatureCodesQueryResult;
import com.ibm.csm.common.hw.results.ess.QueryFeatureCodeResult;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.hw.lic.CodeLevel;
import com.ibm.csm.server.hw.lic.CodeLevelFeatureCode;
import com.ibm.csm.server.hw.lic.FeatureCode;
import com.ibm.csm.server.hw.lic.FeatureCodeService;
import com.ibm.csm.server.hw.lic.FeatureCodeTools;
import com.ibm.csm.server.hw.lic.VRMF;
import com.ibm.csm.server.hw.lic.VRMFIntervalCheck;
import com.ibm.csm.server.log.Log;
import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

/**
 * Per-box service that caches the code level and the feature-code query result for up to
 * MAX_CACHE_AGE each. The caches are volatile fields with no locking, so concurrent callers may
 * both query and the last write wins.
 */
public class ESSFeatureCodeService implements FeatureCodeService {

	private String boxName;
	private volatile CodeLevel cachedCurrentCodeLevel = null;
	/**
	 * A timestamp of 0 is always older than MAX_CACHE_AGE, so the first check always counts as
	 * expired.
	 */
	private volatile long lastCodeLevelCacheUpdate = 0;
	private volatile QueryFeatureCodeResult cachedFeatureCodes = null;
	private volatile long lastFeatureCodeCacheUpdate = 0;
	
	/**
	 * 20 × 60 × 1000 = 1,200,000 ms.
	 */
	private static final long MAX_CACHE_AGE = 1200000; // 20 minutes
	private static final String FEATURE_CODES_UNKNOWN = "unknown";
	private static final String MM  = "MM";
	private static final String GM  = "GM";
	private static final String MGM = "MGM";
	private static final String GM_PAUSE_WITH_CONSISTENCY  = "GM_Pause_with_Consistency";
	private static final String MULTI_GM = "Multi-GM";
	private static final String ESE_RC = "ESE_RC";
	/**
	 * The separator also opens the string, e.g. " | MM | GM | ".
	 */
	private static final String FC_SEPARATOR = " | ";

	public ESSFeatureCodeService(String boxName) {
		this.boxName = boxName;
	}

	/**
	 * Queries the hardware only once the feature-code cache is at least MAX_CACHE_AGE old; query
	 * failures propagate to the caller.
	 */
	public void updateCachedFeatureCodes() throws DataUnavailableException {
		if (needToUpdateFeatureCodes()) {
			queryFeatureCodes(false, false);
		}
	}

	/**
	 * Tests to see if a feature code is installed and the support implemented
	 * in the current version of CSM.  Hardware will be queried if the current code
	 * level is unknown and the feature code has not previously been queried and
	 * if hardware is required to determine the feature code's availability.
	 * 
	 * @see FeatureCodeService#isFeatureCodeInstalled(FeatureCode)
	 */
	@Override
	public boolean isFeatureCodeInstalled(FeatureCode featureCode) {
		return isFeatureCodeInstalled(featureCode, false, false);
	}

	@Override
	public boolean isFeatureCodeInstalled(FeatureCode featureCode,
			boolean noHWCheck) {
		return isFeatureCodeInstalled(featureCode, false, noHWCheck);
	}

	/**
	 * Uses the cached feature codes whatever their age and never contacts the hardware.
	 */
	private boolean isFeatureCodeInstalledNoHWCheck(FeatureCode featureCode) {
		return isFeatureCodeInstalled(featureCode, true, true);
	}

	/**
	 * The code-level check runs first, and the hardware check only if that fails. A class that
	 * implements both types is installed when either check passes.
	 */
	private boolean isFeatureCodeInstalled(FeatureCode featureCode,
			boolean useCurrentCachedVersion, boolean noHwCheck) {
		boolean enabled = false;
		if (featureCode instanceof CodeLevelFeatureCode) {
			enabled |= isCodeLevelFeatureCodeInstalled((CodeLevelFeatureCode) featureCode,  noHwCheck);
		}
		if (!enabled && featureCode instanceof ESSHardwareEnabledFeatureCode ) {
			enabled |= isHardwareEnabledFeatureCodeInstalled(
					(ESSHardwareEnabledFeatureCode) featureCode,
					useCurrentCachedVersion, noHwCheck);
		}
		return enabled;
	}

	/**
	 * Tests to see if a code level feature code is installed and the support implemented
	 * in the current version of CSM.  Hardware will be queried if the current code
	 * level is unknown. Current code level is normally retrieved from element catalog.
	 * 
	 * @param featureCode	the feature code to check
	 * @return <i>true</i> if feature code is installed, <i>false</i> if not.
	 */
	protected boolean isCodeLevelFeatureCodeInstalled(
			CodeLevelFeatureCode featureCode, boolean noHWCheck) {
		// UNKNOWN is logged but still tested against the intervals, so the outcome depends on how
		// the interval check treats UNKNOWN.
		VRMFIntervalCheck intervalCheck = new VRMFIntervalCheck( featureCode.getSupportedCodeLevels() );
		CodeLevel currentCodeLevel = getCodeLevel(noHWCheck);
		if (currentCodeLevel.equals(VRMF.UNKNOWN)) {
			Log.warning(this, "isCodeLevelFeatureInstalled", "Current code level is UNKNOWN.");
		}
		return intervalCheck.isWithinRange(currentCodeLevel);
	}

	/**
	 * Expired when the age is 20 minutes or more.
	 */
	private boolean isCacheExpired(long lastCacheUpdate) {
		if ((System.currentTimeMillis() - lastCacheUpdate) >= MAX_CACHE_AGE) {
			return true;
		}
		return false;
	}

	protected CodeLevel getCodeLevel() {
		return getCodeLevel(false);
	}

	/**
	 * With noHWCall the element catalog is the only source. Any result, UNKNOWN included, is
	 * cached, so for 20 minutes later calls return it without contacting the hardware.
	 */
	protected CodeLevel getCodeLevel(boolean noHWCall) {
		final String METHOD = "getCodeLevel";
		if (cachedCurrentCodeLevel != null && !isCacheExpired(lastCodeLevelCacheUpdate)) {
			return cachedCurrentCodeLevel;
		}

		Log.entry(this, METHOD, boxName, noHWCall);

		CodeLevel currentCodeLevel = VRMF.UNKNOWN;

		try {
			currentCodeLevel = queryCodeLevelFromElementCatalog();
			if (currentCodeLevel.equals(VRMF.UNKNOWN) && !noHWCall) {
				Log.debug(this, METHOD, "Code level from Element Catalog is unknown, querying hardware");
				// This also refreshes cachedFeatureCodes and its timestamp.
				currentCodeLevel = queryCodeLevelFromHardware(); // this populates the Feature Codes too
			}
		} catch (DataUnavailableException due) {
			// The timestamp is left unchanged and the cache cleared, so the next call tries again
			// instead of reusing a stale value.
			cachedCurrentCodeLevel = null;
			Log.exception(this, METHOD, due);
			return VRMF.UNKNOWN;
		}
		cachedCurrentCodeLevel = currentCodeLevel;
		lastCodeLevelCacheUpdate = System.currentTimeMillis();

		Log.exit(this, METHOD, "code level = " + currentCodeLevel);
		return currentCodeLevel;
	}

	protected ECMgrInterface getElementCatalog() {
		return CSM.getECMgr();
	}


	/**
	 * Get from element catalog those portions of the code level available
	 * @return the current code level data that we can obtain from the element catalog
	 */
	protected CodeLevel queryCodeLevelFromElementCatalog() {
		// UNKNOWN is returned when the box element is missing or any throwable occurs.
		CodeLevel codeLevel = VRMF.UNKNOWN;
		final String METHOD = "queryCodeLevelFromElementCatalog";
		final ECMgrInterface em = getElementCatalog();
		final ESSElementHelper helper = new ESSElementHelper(em, boxName);
		try {
			// Look up the box element in the element catalog
			final Element box = helper.getBoxElement();
			if( box == null) {
				return codeLevel;
			}
			// Retrieve the member field of interest and parse a vrmf object
			final String codeLevelInDatabase = box.getElementType();
			Log.trace(this, METHOD, "found this value from database: " + codeLevelInDatabase);
			codeLevel = VRMF.parseString(codeLevelInDatabase);
		} catch (Throwable t) {
			Log.exception(this, METHOD, t);
		}
		return codeLevel;
	}

	/**
	 * Portions of the code level can only be obtained from hardware. This method will
	 * query the hardware for its feature codes, cache them and build the code level
	 * from the microcode version data.
	 * 
	 * @return the current code level data that we can obtain from the hardware
	 * @throws DataUnavailableException
	 */
	protected CodeLevel queryCodeLevelFromHardware() throws DataUnavailableException {

		// Returns the cached result while it is fresh; otherwise the hardware is queried.
		QueryFeatureCodeResult result = queryFeatureCodes(false, false);
		IReadFeatureCodesQueryResult queryResult = result.getReadFeatureCodesQueryResult();
		// The code level is built from the four microcode numbers as version, release, maintenance
		// release and fix.
		return new VRMF(queryResult.getMicrocodeVersionNumber(), queryResult.getMicrocodeReleaseNumber(),
				queryResult.getMicrocodeMaintenanceReleaseNumber(), queryResult.getMicrocodeFixNumber());
	}

	protected QueryFeatureCodeResult queryFeatureCodes(boolean useCurrentCachedVersion, boolean noHWCheck) throws DataUnavailableException {
		// A cached result is returned when the caller forces the cache or when it is still fresh.
		if (areFeatureCodesCached() && (useCurrentCachedVersion || !needToUpdateFeatureCodes())) {
			return cachedFeatureCodes;
		}

		// The hardware is never contacted here. Without a cache an error result is returned
		// instead of throwing; a stale cache is returned as it is.
		if (noHWCheck) {
			if(cachedFeatureCodes == null){
				return new QueryFeatureCodeResult("IWNH1210E", new String[]{"essName"});
			}
			return cachedFeatureCodes;
		}

		final ESSManager essManager = getESSManager();
		try {
			QueryFeatureCodeResult result = essManager.queryFeatureCodes(boxName);
			// A failed result is thrown rather than cached, so the previous cache and timestamp
			// stay in place.
			if (!result.isSuccessful()) {
				throw new DataUnavailableException("Failed query: " + result.toString());
			}
			cachedFeatureCodes = result;
			lastFeatureCodeCacheUpdate = System.currentTimeMillis();
			return result;
		} catch (DataUnavailableException due) {
			throw due;
		} catch (Throwable t) {
			Log.exception(this, "queryFeatureCodes()", t);
			throw new DataUnavailableException("Error occurred querying box for feature codes", t);
		}
	}

	protected ESSManager getESSManager() {
		return CSM.getEssHwMgr();
	}

	/**
	 * Tests to see if a ESSHardwareEnabledFeatureCode is installed
	 * 
	 * @param code					feature code
	 * @param useCurrentCachedVersion	flag specifying whether the current cached data is to be used, regardless
	 *                                  of whether it is stale 
	 *                                     
	 * @return true if the feature code is installed.  False if the feature code is not installed or has not been
	 *         implemented in the current version of CSM
	 */
	public boolean isHardwareEnabledFeatureCodeInstalled(ESSHardwareEnabledFeatureCode code, boolean useCurrentCachedVersion) {
		return isHardwareEnabledFeatureCodeInstalled(code, useCurrentCachedVersion, false);
	}

	/**
	 * A user setting enables the feature code before any query. A failed query yields false
	 * instead of an exception.
	 */
	public boolean isHardwareEnabledFeatureCodeInstalled(
			ESSHardwareEnabledFeatureCode code, boolean useCurrentCachedVersion, boolean noHWCheck) {
		final String METHOD = "isHardwareEnabledFeatureCodeInstalled";
		
		boolean retVal = false; // assume not enabled

		// returns true if a user setting has enabled the feature code.
		if (FeatureCodeTools.isUserEnabled(code)) {
			Log.exit(this,METHOD,"feature code has been enabled by user setting");
			return true;
		}

		try {
		        QueryFeatureCodeResult queryFeatureCodesResult = queryFeatureCodes(useCurrentCachedVersion, noHWCheck);
			// A result without read data yields false.
			if(queryFeatureCodesResult.getReadFeatureCodesQueryResult() != null) {
				// Rebuilt from the return code and raw response data, because the feature code
				// classes test the ess API result type.
				ReadFeatureCodesQueryResult result = new ReadFeatureCodesQueryResult(
		                                queryFeatureCodesResult.getReadFeatureCodesQueryResult().getReturnCode(),
		                                queryFeatureCodesResult.getReadFeatureCodesQueryResult().getResponseData()); 
				retVal = code.isFeatureEnabledOnHardware(result);
			}
		} catch (DataUnavailableException due) {
			Log.exception(this, METHOD, due);
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Signals that the code level or feature codes could not be obtained.
	 */
	private static class DataUnavailableException extends Exception {
		private static final long serialVersionUID = 1L;

		public DataUnavailableException(String message, Throwable causedBy) {
			super(message, causedBy);
		}
		
		public DataUnavailableException(String message) {
			super(message);
		}
	}

	public String getCodeLevelString() {
		// Never queries the hardware; uses the cache or the element catalog.
		return getCodeLevel(true).getCodeLevelString();
	}

	/**
	 * Lists installed codes in a fixed order from cached data only, whatever its age. If nothing
	 * has been cached, "unknown" is shown instead.
	 */
	public String getFeatureCodeString() {
		StringBuilder  strB = new StringBuilder();
		strB.append(FC_SEPARATOR);
		if( areFeatureCodesCached())
		{
			if (isFeatureCodeInstalledNoHWCheck(new MetroMirrorFeatureCode())) {
				strB.append(MM).append(FC_SEPARATOR);
			}
			if (isFeatureCodeInstalledNoHWCheck(new GlobalMirrorFeatureCode())) {
				strB.append(GM).append(FC_SEPARATOR);
			}
			if (isFeatureCodeInstalledNoHWCheck(new MGMFeatureCode())) {
				strB.append(MGM).append(FC_SEPARATOR);
			}
			if (isFeatureCodeInstalledNoHWCheck(new MultipleGlobalMirrorFeatureCode())) {
				strB.append(MULTI_GM).append(FC_SEPARATOR);
			}
			if (isFeatureCodeInstalledNoHWCheck(new ESERemoteCopyFeatureCode())) {
				strB.append(ESE_RC).append(FC_SEPARATOR);
			}
			//GM_Pause_with_Consistency
			if (isFeatureCodeInstalledNoHWCheck(new GMPauseWithConsistencyFeatureCode())) {
				strB.append(GM_PAUSE_WITH_CONSISTENCY).append(FC_SEPARATOR);
			}
		}
		else
		{
			strB.append(FEATURE_CODES_UNKNOWN).append(FC_SEPARATOR);
		}
		return strB.toString();
	}

	/**
	 * Looks only at age; a null cache is checked separately by areFeatureCodesCached.
	 */
	private boolean needToUpdateFeatureCodes() {
		if (!isCacheExpired(lastFeatureCodeCacheUpdate)) {
			return false;
		}
		return true;

	}

	private boolean areFeatureCodesCached() {
		if (cachedFeatureCodes != null) {
			return true;
		}
		return false;
	}

}
