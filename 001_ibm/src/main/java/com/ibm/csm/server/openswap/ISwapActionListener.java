package com.ibm.csm.server.openswap;

/**
 * Listens for notifications about load, swap and purge actions
 */
public interface ISwapActionListener {
	
	/*
	 * Load starting
	 */
	void loadStarted();
	
	/*
	 * Load done
	 */
	void loadCompleted();
	
	/*
	 * Swap starting
	 */
	void swapStarted();
	
	/*
	 * Swap done
	 */
	void swapCompleted();
	
	/*
	 * Purge starting
	 */
	void purgeStarted();
	
	/*
	 * Purge done
	 */
	void purgeCompleted();

}
