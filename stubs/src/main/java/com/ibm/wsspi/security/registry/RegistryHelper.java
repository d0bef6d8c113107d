/*
 * Stand-in for the app server's user registry (outside code); plain stand-in over the server's
 * own basic user registry file (registries/basicregistry.xml under the server's folder, the file
 * UserMgr keeps its users in), since the app server is not rebuilt. That registry holds users
 * and no groups; BasicRegistryLoginModule checks passwords against it.
 */
package com.ibm.wsspi.security.registry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import com.ibm.csm.wlp.tools.WLPServerDocument;
import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.Result;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.security.WSSecurityException;

/**
 * Hands out the user registry.
 */
public final class RegistryHelper {

	private RegistryHelper() {
	}

	/**
	 * @param realm the realm; null for the server's own
	 * @return the registry of the server's basic users
	 * @throws WSSecurityException never by this stand-in, which has one realm
	 */
	public static UserRegistry getUserRegistry(String realm) throws WSSecurityException {
		return new BasicRegistry(registryFile());
	}

	/**
	 * @return the server's basic user registry file
	 */
	static File registryFile() {
		String home = System.getProperty("server.root", System.getProperty("user.dir", "."));
		return new File(new File(home, "registries"), "basicregistry.xml");
	}

	/**
	 * The users of the basic registry file, read anew at each query.
	 */
	private static final class BasicRegistry implements UserRegistry {

		private final File file;

		BasicRegistry(File file) {
			this.file = file;
		}

		private Set<String> users() throws CustomRegistryException {
			try {
				return new TreeSet<String>(new WLPServerDocument(file).getRegistryUsers().keySet());
			} catch (Exception e) {
				throw new CustomRegistryException("Cannot read the user registry " + file, e);
			}
		}

		public Result getUsers(String pattern, int limit) throws CustomRegistryException {
			return new Result(matching(users(), pattern, limit));
		}

		/**
		 * This is always empty, and getGroupDisplayName always throws. Groups defined in the app
		 * server's basic registry are never read by this stub.
		 */
		public Result getGroups(String pattern, int limit) {
			return new Result(new ArrayList<String>());
		}

		public List<String> getGroupsForUser(String userName) throws CustomRegistryException {
			getUserDisplayName(userName);
			return Collections.emptyList();
		}

		public String getUserDisplayName(String userName) throws CustomRegistryException {
			if (!users().contains(userName)) {
				throw new CustomRegistryException("No such user: " + userName, null);
			}
			return userName;
		}

		public String getGroupDisplayName(String groupName) throws CustomRegistryException {
			throw new CustomRegistryException("No such group: " + groupName, null);
		}

		private static List<String> matching(Set<String> names, String pattern, int limit) {
			String[] parts = (pattern == null ? "*" : pattern).split("\\*", -1);
			StringBuilder regex = new StringBuilder();
			for (int i = 0; i < parts.length; i++) {
				regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
			}
			Pattern match = Pattern.compile(regex.toString());
			List<String> found = new ArrayList<String>();
			for (String name : names) {
				if ((limit <= 0 || found.size() < limit) && match.matcher(name).matches()) {
					found.add(name);
				}
			}
			return found;
		}
	}
}
