package com.ibm.csm.server.hw.lic;

import com.ibm.csm.server.hw.lic.ess.ESSFeatureCodeService;

import java.util.Hashtable;

/**
 * This class allows you to obtain the appropriate implementation
 * of a {@link FeatureCodeService} for a compatible device.
 *
 * @see FeatureCodeService
 * @see FeatureCode
 */
public class FeatureCodeServiceLocator
{
	/**
	 * The instance is created when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static FeatureCodeServiceLocator instance = new FeatureCodeServiceLocator();

	private Hashtable<String, FeatureCodeService> cachedServices = new Hashtable<String, FeatureCodeService>();

	/**
	 * Returns the appropriate feature code service for a particular device.
	 *
	 * <br>
	 *
	 * <br><b>Caching Services</b>
	 *
	 * <p>
	 * This method will maintain a cache of services that were retrieved
	 * previously.
	 *
	 * @param displayName the display name of the device that we wish to service
	 * @return the {@link FeatureCodeService} that is able to service requests for feature codes
	 * @see #createNewService(String)
	 */
	public FeatureCodeService getFeatureCodeService(String displayName) {
		// Hashtable rejects a null key, so a null display name throws NullPointerException here.
		// Cached services are never removed, so later calls with the same name reuse the first
		// instance.
		FeatureCodeService service = cachedServices.get(displayName);

		if (service == null) {
			service = createNewService(displayName);
			// An override of createNewService must not return null, because Hashtable.put rejects
			// null values.
			cachedServices.put(displayName, service);
		}

		return service;
	}

	/**
	 * This method will create a new service to request feature codes.
	 *
	 * @param displayName the display name of the device to service
	 * @return the new feature code service
	 */
	protected FeatureCodeService createNewService(String displayName) {
		// Every display name gets an ESS service here; subclasses may override this to supply
		// others.
		return new ESSFeatureCodeService(displayName);
	}

	/**
	 * Returns the singleton instance of this class.
	 *
	 * @return the singleton instance of this class
	 * @see #getFeatureCodeService(String)
	 */
	public static FeatureCodeServiceLocator getInstance() {
		return instance;
	}
}
