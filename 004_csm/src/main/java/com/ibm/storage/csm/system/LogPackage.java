/*
 * Pairs a log package file name with its size in bytes, which getCapacity renders as a
 * locale-formatted string in MiB.
 */
package com.ibm.storage.csm.system;

import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.CapacityType;

import java.util.Locale;

public class LogPackage {
	private String fileName;
	private Capacity capacity;

	public LogPackage(String name, long numBytes) {
		fileName = name;
		capacity = new Capacity(CapacityType.BYTES, numBytes);
	}

	public String getName() {
		return fileName;
	}

	public String getCapacity(Locale locale) {
		return capacity.localizedString(locale, "MiB");
	}
}
