/*
 * Report formats for the extended PPRC query; each constant's number, narrowed to a byte, is
 * written into byte 7 of the command buffer.
 */
package com.ibm.ess.api.query;

public enum PPRCQueryExtendedOptions {
	
	FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_LEGACY(0x00),
	FORMAT_DEVICE_INFO_ONLY_WITHOUT_PATHS_LEGACY(0x01),
	FORMAT_DEVICE_INFO_ONLY_RESOURCE_GROUPS_LEGACY(0x02),
	FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_MULTI_TARGET(0x03),
	FORMAT_DEVICE_INFO_ONLY_WITHOUT_PATHS_MULTI_TARGET(0x04),
	FORMAT_DEVICE_INFO_ONLY_RESOURCE_GROUPS_MULTI_TARGET(0x05);
	
	byte value;
	
	PPRCQueryExtendedOptions(int value)
	{
		this.value = (byte)value;
	}
	
}
