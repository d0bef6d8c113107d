/*
 * Represents an ESS-family storage system and keeps its path information in CacheManager,
 * refreshing it on demand. getPaths checks how old the last rebuild is and, once it is past the
 * lifetime, schedules a query through PathQueryManager with this object as listener. The query
 * result arrives through queryFinished. updatePathsInCache then replaces this device's cached
 * ESSPath entries and sets the query status, the rolled-up path status and the rebuild timestamp.
 * The overview and detail XML methods both read paths through getPaths. The class also carries an
 * ESSInformation holder and an exportable-configuration flag.
 */
package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.base.ess.ESSInformation;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.CacheManager;

import java.util.List;

public class ESSStorageSystem extends StorageSystem implements PathQueryListener {

	private ESSInformation essinfo;
	
	private static final long PATH_INFO_LIFETIME = 180000; // 3 minutes
	/**
	 * Starting at zero makes the first getPaths call treat the info as stale and schedule a query.
	 */
	private long pathCreationTime = 0;
	
	/**
	 * The status strings stand in for the path and error counts in the overview XML when no paths
	 * are cached.
	 */
	static enum PathQueryStatus{
		NONE("None"),
		SUCCESS("Success"),
		PENDING("Pending"),
		UNKNOWN("Unknown");
		
		private final String statusString;
		private PathQueryStatus(String statusStr){
			this.statusString = statusStr;
		}
		public String getStatusStr(){
			return this.statusString;
		}
	}
	
	public enum ExportableConfiguration{
		SUPPORTED("Supported"),
		UNSUPPORTED("Unsupported"),
		UNKNOWN("Unknown");
		
		private final String supportStr;
		private ExportableConfiguration(String supportStatusStr){
			this.supportStr = supportStatusStr;
		}
		public String getSupportStr(){
			return this.supportStr;
		}
	}
	
	/**
	 * Set only by updatePathsInCache and stays UNKNOWN until a result arrives.
	 */
	private PathQueryStatus pathQueryStatus = PathQueryStatus.UNKNOWN;
	private String pathStatus = "Unknown";
	private ExportableConfiguration exportable = ExportableConfiguration.UNKNOWN;
	
	// Constructor
	public ESSStorageSystem(String _name, String _location, String _type, String _vendor) {
		super(_name, _location, _type, _vendor);
		this.setExportable(ExportableConfiguration.UNKNOWN);
	}
	// Constructor
	public ESSStorageSystem(String _name, String _location, String _type, String _vendor, PSTCopierSourceData _pstCopierSrcData) {
		super(_name, _location, _type, _vendor, _pstCopierSrcData);
		this.setExportable(ExportableConfiguration.UNKNOWN);
	}
	
	@Override
	public boolean equals(Object o){
		// Names compare case-insensitively, so "ess1" equals "ESS1". Objects of any other class
		// never compare equal.
		if(o != null && (o instanceof ESSStorageSystem)){
			ESSStorageSystem that = (ESSStorageSystem) o;
			return this.getName().equalsIgnoreCase(that.getName());
		}else{
			return false;
		}
	}

	// GETTERS AND SETTERS
	public Path[] getPaths() {
		log.entry("getPaths - devid = " + this.getName());
		long age = System.currentTimeMillis() - pathCreationTime;
		log.debug("getPaths", "age is " + age);
		// A stale timestamp schedules a new query, but the cache is read just below regardless, so
		// this call returns whatever paths are cached at that moment.
		if (age > PATH_INFO_LIFETIME) {
			log.debug("getPaths - devid = " + this.getName(), "Staring path requery due to old age.");
			refreshPathInfo();
		}

		// Matches cache keys that contain this device's name somewhere before "->";
		// updatePathsInCache removes entries with the same pattern.
		String queryStr = ".*(" + this.getDeviceName() + ").*->.*";
		List<ESSPath> pathList = CacheManager.queryForAll(queryStr, ESSPath.class);
		ESSPath[] paths = pathList.toArray(new ESSPath[pathList.size()]);

		// Re-stores every found path under its own key, all with one shared current timestamp.
		long timestamp = System.currentTimeMillis();
		for (int i = 0; i < paths.length; i++) {
			CacheManager.store(paths[i].getCacheKey(), paths[i], timestamp);
		}
		log.exit("getPaths - devid = " + this.getName() + " - found " + pathList.size() + " paths...");
		return paths;
	}

	
	public GUIXMLResult getPathsOverviewAsXML() {
		GUIXMLResult result = new GUIXMLResult("IWNG4000I", null);
		StringBuilder xml = new StringBuilder();
		Path[] paths = this.getPaths();
		int pathCount = 0;
		int errorCount = 0;
		// Sums logical and error path counts over all path objects. For example, objects with 4
		// and 2 paths, one of them in error, give pathCount 6 and errorCount 1.
		for (int j = 0; paths != null && j < paths.length; j++) {
			// count all the paths
			pathCount = pathCount + paths[j].getNumberOfLogicalPaths();
			errorCount = errorCount + paths[j].getNumberOfPathsInError();
		}
		String pathCountStr = Integer.toString(pathCount);
		String errorCountStr = Integer.toString(errorCount);
		// With no paths, an UNKNOWN or PENDING query status replaces both counts with that status
		// text, while SUCCESS and NONE keep "0".
		if (pathCount == 0) {
			switch (this.pathQueryStatus){
			case UNKNOWN:
				pathCountStr = errorCountStr = PathQueryStatus.UNKNOWN.getStatusStr();
				break;
			case PENDING:
				pathCountStr = errorCountStr = PathQueryStatus.PENDING.getStatusStr();
				break;
			}
		}
		xml.append(XMLUtils.createOpenTag("storageSubsystem", new String[]{"name", this.getName(), "pathCount", pathCountStr, "errorCount", errorCountStr}));
		xml.append(XMLUtils.createCloseTag("storageSubsystem")).append("\n");
		result.setXMLData(xml.toString());
		return result;
	}
	
	public GUIXMLResult getPathsDetailsAsXML(ClientProcessor client) {
		GUIXMLResult result = new GUIXMLResult("IWNG4000I", null);
		StringBuffer xml = new StringBuffer();
		Path[] paths = this.getPaths();
		if (paths != null) {
			for (int i = 0; i < paths.length; i++) {
				// Each path renders its own XML for the client, one entry per line. No paths gives
				// empty data.
				xml.append(paths[i].getAsXML(client)).append("\n");
			}
		}
		result.setXMLData(xml.toString());
		return result;		
	}
	
	public void refreshPathInfo() {
		// Registers this object as listener, so the finished query comes back through
		// queryFinished into updatePathsInCache.
		this.getPathQueryManager().schedule(this.getName(), (PathQueryListener)this);
	}
	
	private void updatePathsInCache(ESSPathStateResult pathResult) {
		final String METHOD = "updatePathsInCache";
		try{
			// A null result only marks the status UNKNOWN. The cache and pathCreationTime stay as
			// they were, so the next getPaths schedules another query.
			if (pathResult == null) {
				log.error(METHOD,"Error querying for paths: path result is null");
				pathQueryStatus = PathQueryStatus.UNKNOWN;
				return;
			}
			// Message IWNH1001E is treated as success too. Any other failure is logged, but the
			// paths it returns still replace the cache below.
			if (pathResult.isSuccessful() || pathResult.isMessage("IWNH1001E")) {
				pathQueryStatus = PathQueryStatus.SUCCESS;
			} else {
				log.error(METHOD,pathResult.toString());
				pathQueryStatus = PathQueryStatus.UNKNOWN;
			}
			
			ESSPath[] paths = null;
			Object lock = CacheManager.requestLockObject();
			// The old entries are removed and the new ones stored while holding the CacheManager
			// lock object, so code synchronizing on that same object sees this device's paths
			// either all old or all new.
			synchronized(lock){
				ESSPathIdentification[] essPaths = pathResult.getThePaths();
				paths = new ESSPath[essPaths.length];
				String sourceKey = this.getDeviceName();
				String cacheKey = ".*(" + sourceKey + ").*->.*";
				log.debug(METHOD, "Removing all paths with key: " + cacheKey);
				CacheManager.removeAll(cacheKey, ESSPath.class);
				boolean hasPathErrors = false;
				for (int i = 0; i < paths.length; i++) {
					paths[i] = new ESSPath(essPaths[i]);
					if(paths[i].getNumberOfPathsInError() > 0)
						hasPathErrors = true;
					CacheManager.store(paths[i].getCacheKey(), paths[i]);
				}
				// Errors take precedence: three paths with one in error roll up to "Error", zero
				// paths give "None", and anything else gives "Normal".
				if (hasPathErrors) {
					pathStatus = "Error";
				} else if (paths.length == 0) {
					pathStatus = "None";
				} else {
					pathStatus = "Normal";
				}		
			}	
			// Updated only after a rebuild, which restarts the lifetime that getPaths checks.
			pathCreationTime = System.currentTimeMillis();
			String lineSeparator = System.getProperty("line.separator");
			StringBuilder buf = new StringBuilder("Found ").append(paths.length).append(" paths: ").append(lineSeparator);
			for (int i = 0; i < paths.length; i++) {
				if (i != 0) {
					buf.append(", ").append(lineSeparator);
				}
				buf.append(paths[i].toString());
			}
			buf.append(lineSeparator).append("Path roll-up is " + this.pathStatus);
			log.exit(METHOD, new String[] {buf.toString()});
		} catch (Exception e) {
			log.error(METHOD, "Exception Occurred" + e);
		}
	}

	public void setESSInformation(ESSInformation essinfo) {
		this.essinfo = essinfo;
	}

	public ESSInformation getESSInformation() {
		return this.essinfo;
	}
	
	public String getPathStatus() {
		return this.pathStatus;
	}

	// returns the storage system type (ESS, DS6000, DS8000 or Unknown) from the element ID.
	public static String getStorageSystemType(String elementID) {
		String type = "Unknown";
		// The prefix checks run first, so an ID starting with "DS8000" is DS8000 even if it
		// contains "UNKNOWN". Any other ID without "UNKNOWN" counts as ESS. elementID must not be
		// null.
		if (elementID.startsWith("DS6000")) {
			type = "DS6000";
		}
		else if (elementID.startsWith("DS8000")) {
			type = "DS8000";
		}
		else if (! elementID.contains("UNKNOWN")) {
			type = "ESS";
		}
		return type;
	}

	@Override
	public void queryFinished(String boxName, ESSPathStateResult result) {
		this.updatePathsInCache(result);
	}

	private PathQueryManager getPathQueryManager() {
		// Fetched from the CSMSystem singleton on every call rather than stored in a field.
		return CSMSystem.getInstance().getPathQueryManager();
	}

	public ExportableConfiguration getExportable() {
		return exportable;
	}
	public void setExportable(ExportableConfiguration exportable) {
		this.exportable = exportable;
	}
}
