package com.ibm.replication.hw;

import com.ibm.csm.common.hw.base.xiv.XIVServerConfig;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;

/**
 * A storage system of the XIV family (XIV, FlashSystem A9000), reached through direct connections
 * to its management addresses. Its element ID is type:BOX:serial, the type following from the
 * product ID.
 */
public class XIV extends StorageSystem {

	private static final long serialVersionUID = 1L;

	private static final String VENDOR = "IBM";

	private final String productID;

	/**
	 * @param serial the serial number of the system
	 * @param productID the product ID (machine type); null for the default one
	 * @param name the name of the system
	 */
	public XIV(String serial, String productID, String name) {
		super(XIVElementHelper.createBoxElementID(serial, productID), name, StorageSystemType.XIV, VENDOR);
		this.productID = (productID == null) ? XIVECConstants.productIDConstant() : productID;
	}

	public String getProductID() {
		return productID;
	}

	/**
	 * @return the server configuration of the system's connections
	 */
	public XIVServerConfig getXIVServerConfig() {
		return new XIVServerConfig(this);
	}
}
