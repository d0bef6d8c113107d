/*
 * Starts a server with no licence key installed and checks the feature gate. Only the free feature
 * is licensed. Three keys that fail validation are each refused through the session manager with
 * IWNR1051E and leave nothing stored.
 */
package com.ibm.csm.server.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.user.RunningServer;

import org.junit.BeforeClass;
import org.junit.Test;

public class LicenseCheckerTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		RunningServer.start("license");
	}

	@Test
	public void withoutAKeyOnlyTheFreeFeatureIsLicensed()
	{
		assertTrue(LicenseChecker.licenseCheck(FeatureLicense.FEATURE_FREE, 1));
		for (FeatureLicense feature : new FeatureLicense[] { FeatureLicense.FEATURE_BASIC, FeatureLicense.FEATURE_ADVANCED,
				FeatureLicense.FEATURE_MGM, FeatureLicense.FEATURE_HYPERSWAP })
			assertFalse(feature.toString(), LicenseChecker.licenseCheck(feature, 1));
	}

	@Test
	public void anInvalidKeyIsRefusedAndNotInstalled() throws Exception
	{
		SessionMgrInterface sessions = RunningServer.signOn(RunningServer.ADMIN, RunningServer.ADMIN_PASSWORD).getSessionMgr();
		// The first key has a five-letter prefix, a colon and 64 hex digits, the second only 32
		// digits, and the third no key form at all, so both well-shaped and malformed keys are
		// refused alike.
		String forged = "ABCDE:" + "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
		for (String key : new String[] { forged, "ABCDE:0123456789abcdef0123456789abcdef", "not a key" })
			assertEquals(key, "IWNR1051E", sessions.updateLicense(key).getMsgKey());

		// No licence property is written, and the basic feature stays refused after the three
		// attempts.
		assertNull(SessionDBCmdHandler.findPropertySetting(LicenseChecker.LICENSE_KEYS_PROPERTY));
		assertFalse(LicenseChecker.licenseCheck(FeatureLicense.FEATURE_BASIC, 1));
	}
}
