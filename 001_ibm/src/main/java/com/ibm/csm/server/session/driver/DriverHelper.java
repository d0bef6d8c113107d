/*
 * Computes the name used to look up or create a driver for a volume pair.
 */
package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.hw.base.VolumeIdentification;

public interface DriverHelper
{
	public String computeDriverName(VolumeIdentification src, VolumeIdentification tgt, String sessionName, String seqName);
}
