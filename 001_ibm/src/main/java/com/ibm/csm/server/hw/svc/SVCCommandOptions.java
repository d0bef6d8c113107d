package com.ibm.csm.server.hw.svc;

/**
 * Values are not contiguous: remote copy is -1 and there is no 0 or 1, so do not use them as array
 * indexes.
 */
public interface SVCCommandOptions {

	/**
	 * Flag for specifying that Remote Copy should be used (as opposed to Metro or Global Mirror)
	 */
	public static final int COPY_TYPE_REMOTE_COPY = -1;
	
	/**
	 * Flag for specifying that Global Mirror should be used
	 */
	public static final int COPY_TYPE_ASYNC_COPY = 2;
	
	/**
	 * Flag for specifying that Metro Mirror should be used
	 */
	public static final int COPY_TYPE_SYNC_COPY = 3;
	
	/**
	 * Flag for specifying that FlashCopy should be used
	 */
	public static final int COPY_TYPE_FLASH_COPY = 4;

	/**
	 * Flag for specifying that Local Storage Sync should be used
	 */
	public static final int COPY_TYPE_LOCAL_STORAGE_SYNC = 5;
}
