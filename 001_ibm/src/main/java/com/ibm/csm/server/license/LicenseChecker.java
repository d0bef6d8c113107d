/*
 * licenseCheck and licenseInfo both go through getLicensedFeatures, which rebuilds the granted set
 * on every call from the keys that getKeys parses once and caches; an expiration is therefore
 * noticed without clearing the cache, but a newly installed key is not.
 */
package com.ibm.csm.server.license;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.license.InvalidLicenseKeyException;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.log.RMLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Checks the features of the server against the licence keys installed on it. The keys are kept
 * in the server property LICENSE_KEYS_PROPERTY, one encrypted key a line: a full key
 * (FullLicenseKey) or a try-and-buy key (LicenseKey) that holds until its expiration date. The
 * free feature needs no key; every other feature is refused unless an installed, valid key
 * grants it. The keys read are cached until clearLicCache.
 */
public final class LicenseChecker
{
	public static final String LICENSE_KEYS_PROPERTY = "licenseKeys";

	/**
	 * Null means the keys have not been read yet; it is guarded by the class lock through the
	 * synchronized getKeys and clearLicCache.
	 */
	private static List<AbstractLicenseKey> cachedKeys = null;

	private LicenseChecker()
	{
	}

	/**
	 * @param feature the feature to check
	 * @param version the version of the feature the caller needs; the keys grant every version
	 * @return true if an installed key grants the feature
	 */
	public static boolean licenseCheck(FeatureLicense feature, int version)
	{
		// A null feature is never licensed and FEATURE_FREE always is, and in both cases the keys
		// are not read.
		if (feature == null)
		{
			return false;
		}
		if (feature == FeatureLicense.FEATURE_FREE)
		{
			return true;
		}
		boolean licensed = getLicensedFeatures().contains(feature);
		// version appears only in the trace and does not change the answer.
		RMLog.log.trace("LicenseChecker", "licenseCheck", feature + " version " + version + " licensed: " + licensed);
		return licensed;
	}

	/**
	 * @return the installed keys and the features they grant, for the trace and diagnostics
	 */
	public static String licenseInfo()
	{
		StringBuilder info = new StringBuilder("Licenses:");
		List<AbstractLicenseKey> keys = getKeys();
		// With no keys the text still ends with an empty licensed set, e.g. "Licenses: none
		// installed Licensed features: []".
		if (keys.isEmpty())
		{
			info.append(" none installed");
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		for (AbstractLicenseKey key : keys)
		{
			if (key instanceof FullLicenseKey)
			{
				info.append(" [").append(((FullLicenseKey) key).getPrefix()).append(": ")
						.append(((FullLicenseKey) key).getFeatures()).append(']');
			}
			else
			{
				// Every key that is not a FullLicenseKey is taken to be a LicenseKey; an expired
				// one is still listed here with its date, although getLicensedFeatures leaves it
				// out.
				LicenseKey tryAndBuy = (LicenseKey) key;
				info.append(" [").append(tryAndBuy.getOwnerName()).append(": ").append(tryAndBuy.getFeatures())
						.append(" until ").append(sdf.format(tryAndBuy.getExpirationDate())).append(']');
			}
		}
		info.append(" Licensed features: ").append(getLicensedFeatures());
		return info.toString();
	}

	/**
	 * Drops the cached keys, so that the next check reads the installed keys again.
	 */
	public static synchronized void clearLicCache()
	{
		cachedKeys = null;
	}

	private static Set<FeatureLicense> getLicensedFeatures()
	{
		// Rebuilt on each call, so a try-and-buy key drops out as soon as now passes its
		// expiration date.
		Set<FeatureLicense> features = EnumSet.noneOf(FeatureLicense.class);
		Date now = new Date();
		for (AbstractLicenseKey key : getKeys())
		{
			if (key instanceof FullLicenseKey)
			{
				features.addAll(((FullLicenseKey) key).getFeatures());
			}
			else
			{
				LicenseKey tryAndBuy = (LicenseKey) key;
				// after is strict, so at the exact expiration instant the key still grants its
				// features.
				if (now.after(tryAndBuy.getExpirationDate()))
				{
					continue;
				}
				for (Feature feature : tryAndBuy.getFeatures())
				{
					// One Feature may map to several FeatureLicense values, and every license that
					// isFeatureMap accepts is added.
					for (FeatureLicense license : FeatureLicense.values())
					{
						if (Feature.isFeatureMap(feature, license))
						{
							features.add(license);
						}
					}
				}
			}
		}
		return features;
	}

	private static synchronized List<AbstractLicenseKey> getKeys()
	{
		if (cachedKeys == null)
		{
			List<AbstractLicenseKey> keys = new ArrayList<AbstractLicenseKey>();
			String stored = SessionDBCmdHandler.findPropertySetting(LICENSE_KEYS_PROPERTY);
			if (stored != null)
			{
				// Splits on any run of whitespace, so keys may sit on separate lines or be
				// separated by spaces; the empty token that leading whitespace produces is skipped
				// below.
				for (String line : stored.split("\\s+"))
				{
					if (line.length() == 0)
					{
						continue;
					}
					try
					{
						// The key type is chosen by the length of the text after the first colon;
						// with no colon indexOf gives -1, so the whole line is measured.
						String tail = line.substring(line.indexOf(':') + 1);
						keys.add(tail.length() == FullLicenseKey.READABLE_KEY_LENGTH ? new FullLicenseKey(line)
								: new LicenseKey(line));
					}
					catch (InvalidLicenseKeyException e)
					{
						// A key that does not parse is logged and skipped, and the remaining keys
						// still load.
						RMLog.log.exception("LicenseChecker", "getKeys", e);
					}
					catch (RuntimeException e)
					{
						RMLog.log.exception("LicenseChecker", "getKeys", e);
					}
				}
			}
			// Cached even when the list is empty or the property is missing, so the property is
			// read again only after clearLicCache.
			cachedKeys = keys;
		}
		return cachedKeys;
	}
}
