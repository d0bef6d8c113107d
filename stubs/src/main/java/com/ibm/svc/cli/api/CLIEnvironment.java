/*
 * Stand-in for the SVC CLI API (a device client library): what a CLI session learned about the
 * cluster it signed on to.
 */
package com.ibm.svc.cli.api;

public class CLIEnvironment {
	/** The kind of cluster, with its machine type, product name and the product ID the server uses. */
	public enum Platform {
		SVC("2145", "IBM SAN Volume Controller", "SVC"), Storwize("2076", "IBM Storwize V7000", "StorwizeV7000"), Unknown("", "", "SVC");

		private final String machineType;
		private final String productName;
		private final String productID;

		Platform(String machineType, String productName, String productID) {
			this.machineType = machineType;
			this.productName = productName;
			this.productID = productID;
		}

		public String getProductName() {
			return productName;
		}

		public String getProductID() {
			return productID;
		}

		public static Platform fromMachineType(String mtm) {
			for (Platform p : values()) {
				if (p != Unknown && mtm != null && mtm.startsWith(p.machineType)) {
					return p;
				}
			}
			return Unknown;
		}

		public static Platform fromProductName(String name) {
			for (Platform p : values()) {
				if (p != Unknown && p.productName.equals(name)) {
					return p;
				}
			}
			return Unknown;
		}
	}

	private final Platform platform;

	CLIEnvironment(Platform platform) {
		this.platform = platform;
	}

	public Platform getPlatform() {
		return platform;
	}
}
