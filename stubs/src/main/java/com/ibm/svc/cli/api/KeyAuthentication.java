/*
 * Stand-in for the SVC CLI API (a device client library): sign-on with a private key file. The
 * key file is read when the authentication is made; the stand-in cluster takes a readable key for
 * any of its users.
 */
package com.ibm.svc.cli.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class KeyAuthentication extends Authentication {
	private final byte[] key;

	public KeyAuthentication(String user, String keyFileName, char[] keyPassword) throws IOException {
		super(user);
		if (keyFileName == null) {
			throw new IOException("No private key file");
		}
		key = Files.readAllBytes(Paths.get(keyFileName));
	}

	@Override
	boolean accepts(InMemoryCluster cluster) {
		return key.length > 0 && cluster.getPassword(getUser()) != null;
	}
}
