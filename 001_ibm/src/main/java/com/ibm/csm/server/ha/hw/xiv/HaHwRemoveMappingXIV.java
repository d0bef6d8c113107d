package com.ibm.csm.server.ha.hw.xiv;

import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.server.ha.hw.HaHwRemoveMapping;

/**
 * Class <code>HaHwRemoveMappingXIV</code> is an implementation of the
 * <code>HaHwRemoveMapping</code> class used to specify XIV device specific
 * information to the server for a removed mapping.
 */
public class HaHwRemoveMappingXIV extends HaHwRemoveMapping {
	private static final long serialVersionUID = 1L;
	private final String elementBoxId;

	/**
	 * Constructs a <code>HaHwRemoveMappingXIV</code>
	 * 
	 * @param elementBoxId the element box id used to remove the mapping (used as the connection id)
	 */
	public HaHwRemoveMappingXIV(String elementBoxId) {
		// An empty string goes to the base class; the mapping to remove is identified by
		// elementBoxId, read through getElementBoxId.
		super(XIVECConstants.deviceSpecificTypeConstant(), "");

		this.elementBoxId = elementBoxId;
	}

	/**
	 * @return the element box id
	 */
	public String getElementBoxId() {
		return elementBoxId;
	}
}
