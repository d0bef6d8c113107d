/*
 * Stand-in for the app server's login configuration (outside code); plain stand-in, since the app
 * server is not rebuilt. It answers the app server's own "system.DEFAULT" login with
 * BasicRegistryLoginModule and hands every other name on to the JVM's login configuration it
 * replaces; install() puts it in place once.
 */
package com.ibm.wsspi.security.registry;

import java.util.Collections;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * The JVM's login configuration, with the app server's "system.DEFAULT" login.
 */
public final class SystemLoginConfiguration extends Configuration {

	/** The name of the app server's own login. */
	public static final String SYSTEM_DEFAULT = "system.DEFAULT";

	private final Configuration previous;

	private SystemLoginConfiguration(Configuration previous) {
		this.previous = previous;
	}

	/**
	 * Makes this the JVM's login configuration, over the one in place, unless it is already.
	 */
	public static synchronized void install() {
		Configuration current = null;
		try {
			current = Configuration.getConfiguration();
		} catch (SecurityException e) {
			// no configuration could be read: this one answers alone
		}
		if (!(current instanceof SystemLoginConfiguration)) {
			Configuration.setConfiguration(new SystemLoginConfiguration(current));
		}
	}

	@Override
	public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
		if (SYSTEM_DEFAULT.equals(name)) {
			// Here one password module alone answers system.DEFAULT. The app server's own
			// system.DEFAULT chain holds several modules, so it also takes hashtable, certificate
			// and token logins.
			return new AppConfigurationEntry[] { new AppConfigurationEntry(BasicRegistryLoginModule.class.getName(),
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object>emptyMap()) };
		}
		return previous == null ? null : previous.getAppConfigurationEntry(name);
	}

	@Override
	public void refresh() {
		if (previous != null) {
			previous.refresh();
		}
	}
}
