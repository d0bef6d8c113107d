/*
 * Gives static access to single shared driver, pair, XIV cache and element repositories, each
 * built in its own nested holder class.
 */
package com.ibm.csm.server.cache;

import com.ibm.csm.server.hw.xiv.cache.XIVCacheImpl;

public class Repository {

	private static class DriverRepoInstanceHolder {
		public static final IDriverRepository INSTANCE = new DriverRepository();
	}

	private static class PairRepoInstanceHolder {
		public static final IPairRepository INSTANCE = new PairRepository();
	}

	private static class XIVCacheInstanceHolder {
		public static final IXIVCache INSTANCE = new XIVCacheImpl();
	}
	
	private static class ElementRepoInstanceHolder {
		public static final IElementRepository INSTANCE = new ElementRepository();
	}

	/**
	 * These fields are set when Repository itself is initialized, so the first use of any one of
	 * them creates all four instances.
	 */
	public static IDriverRepository driver = DriverRepoInstanceHolder.INSTANCE;
	public static IPairRepository pair = PairRepoInstanceHolder.INSTANCE;
	public static IXIVCache xiv = XIVCacheInstanceHolder.INSTANCE;
	public static IElementRepository element = ElementRepoInstanceHolder.INSTANCE;
}
