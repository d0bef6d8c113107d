/*
 * Stand-in for the SVC CLI API (a device client library): a CLI session with an SVC cluster. The
 * cluster is the in-memory stand-in that answers on the given address of this machine.
 */
package com.ibm.svc.cli.api;

public class CLI {
	private static final long MONITOR_INTERVAL_MS = 30000;

	private final String address;
	private Authentication authentication;
	private InMemoryCluster cluster;
	private CLIEnvironment env;
	private Thread monitor;

	public CLI(String address, Authentication authentication) {
		this.address = address;
		this.authentication = authentication;
	}

	public synchronized void setAuthentication(Authentication authentication) {
		this.authentication = authentication;
	}

	/**
	 * @return true once signed on
	 * @throws ConnectionException with reason code 2 when no cluster answers on the address, 5
	 *             when the cluster refuses the sign-on
	 */
	public synchronized boolean connect() throws ConnectionException {
		InMemoryCluster c = InMemoryCluster.at(address);
		if (!authentication.accepts(c)) {
			throw new ConnectionException(5, "Authentication failed for user " + authentication.getUser() + " on " + address);
		}
		cluster = c;
		env = new CLIEnvironment(CLIEnvironment.Platform.fromMachineType(c.getMachineType()));
		return true;
	}

	public synchronized void disconnect() {
		cluster = null;
	}

	public synchronized CLIEnvironment getEnv() {
		return env;
	}

	public synchronized ConnectionStatus getConnectionStatus() {
		return new ConnectionStatus(cluster != null);
	}

	public CliResult execute(CliCommand command) throws ConnectionException {
		InMemoryCluster c;
		synchronized (this) {
			c = cluster;
		}
		if (c == null) {
			throw new ConnectionException(4, "Not connected to " + address);
		}
		String[] reply = c.run(command.getCommandLine());
		return command.createResult(reply[1].isEmpty() ? 0 : 1, reply[0], reply[1]);
	}

	/**
	 * Tries to connect again every 30 seconds, on a thread of its own, until a connect succeeds.
	 */
	public synchronized void startConnectionMonitor() {
		if (monitor != null && monitor.isAlive()) {
			return;
		}
		monitor = new Thread("SVC CLI connection monitor " + address) {
			@Override
			public void run() {
				while (!getConnectionStatus().isConnected()) {
					try {
						Thread.sleep(MONITOR_INTERVAL_MS);
						connect();
					} catch (ConnectionException e) {
						// not yet; try again
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		monitor.setDaemon(true);
		monitor.start();
	}
}
