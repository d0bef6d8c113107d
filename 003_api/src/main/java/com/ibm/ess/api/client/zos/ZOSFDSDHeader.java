/*
 * Wraps one discovery entry and turns its storage system records into ESSConfig objects with their
 * LSS and volume configurations. The constructor reads every storage system record and then every
 * LSS and volume record, using the same helpers that the config builders use later. Those helpers
 * cache the parsed arrays on their parent elements, so bounds errors surface at construction and
 * later builds reuse the cached records. Every record read goes through slice, which checks that a
 * range lies inside the entry before copying it.
 */
package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.config.ConfigBuildException;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.UnsupportedEncodingException;

/**
 * One entry of the z/OS discovery results: the storage systems z/OS sees, each with its LSSs and
 * their volumes, as 48-byte records (ZOSStorageSystemElement, ZOSLSSElement, ZOSVolumeElement).
 * <p>
 * Layout (byte offsets from the start of the entry): 12-15 total size of the entry, 18-19 number
 * of storage system records, 20-23 offset of the first storage system record. A storage system
 * record gives the count and offset of its LSS records, an LSS record the count and offset of its
 * volume records; every offset counts from the start of the entry. Bytes 32-39 of a storage
 * system record hold its WWNN.
 */
public class ZOSFDSDHeader {

	private static final int TOTAL_SIZE_START = 12;
	private static final int NUMBER_OF_ELEMENTS_START = 18;
	private static final int ELEMENT_ARRAY_OFFSET_START = 20;
	private static final int WWNN_START = 32;

	private final ZOSID zosid;
	private final byte[] array;
	private final ZOSStorageSystemElement[] elements;
	private final int elementArrayOffset;

	/**
	 * Reads the storage system records and checks that every LSS and volume record lies inside
	 * the entry.
	 *
	 * @throws IllegalArgumentException if a record lies outside the entry
	 */
	public ZOSFDSDHeader(ZOSID zosid, byte[] array) throws IllegalArgumentException {
		// Needs bytes up to 23 to read the count and the first offset; the total size at 12-15 is
		// read only by toString.
		if (array == null || array.length < ELEMENT_ARRAY_OFFSET_START + 4) {
			throw new IllegalArgumentException("FDSD header is too short");
		}
		this.zosid = zosid;
		this.array = array;
		int count = ByteArrayConverter.buildIntFromTwoBytes(slice(NUMBER_OF_ELEMENTS_START, 2));
		elementArrayOffset = ByteArrayConverter.buildIntegerFromByteArray(slice(ELEMENT_ARRAY_OFFSET_START, 4));
		elements = new ZOSStorageSystemElement[count];
		for (int i = 0; i < count; i++) {
			// Records sit back to back from the offset: with offset 64 and 48-byte records,
			// storage system 1 starts at 112.
			elements[i] = new ZOSStorageSystemElement(slice(elementArrayOffset + i * ZOSStorageSystemElement.ELEMENT_SIZE,
					ZOSStorageSystemElement.ELEMENT_SIZE));
			// The results are discarded; the calls parse and cache every LSS and volume record
			// now, so a record outside the entry throws here rather than in a later build.
			for (ZOSLSSElement lss : getLSSElements(elements[i])) {
				getVolumeElements(lss);
			}
		}
	}

	public ZOSStorageSystemElement[] getStorageSystemElements() {
		return elements;
	}

	/**
	 * The configuration of one storage system of this entry, with the WWNN its record carries.
	 *
	 * @throws ConfigBuildException if the element is not one of this entry's storage systems
	 */
	public ESSConfig getESSConfig(ZOSStorageSystemElement element) throws UnsupportedEncodingException,
			ConfigBuildException {
		for (int i = 0; i < elements.length; i++) {
			// Matches by identity, so only element objects returned by getStorageSystemElements
			// are found, not equal copies.
			if (elements[i] == element) {
				int recordStart = elementArrayOffset + i * ZOSStorageSystemElement.ELEMENT_SIZE;
				// The WWNN is read from the raw entry at the record's start: for storage system 1
				// at 112, bytes 144-151.
				return buildESSConfig(element, ByteArrayConverter.getLongFromByteArray(slice(recordStart + WWNN_START, 8)));
			}
		}
		throw new ConfigBuildException("Storage system is not part of this discovery entry: " + element);
	}

	/**
	 * The configuration of one storage system of this entry, without its WWNN (-1).
	 */
	public ESSConfig getESSConfigNoWWNN(ZOSStorageSystemElement element) throws UnsupportedEncodingException {
		return buildESSConfig(element, -1);
	}

	private ESSConfig buildESSConfig(ZOSStorageSystemElement element, long wwnn) throws UnsupportedEncodingException {
		ESSConfig config = new ESSConfig(element.getFiveDigitSequenceNumber(), wwnn, element.getShortenedType(),
				element.getModel(), 0, ESSConfig.CONFIG_TYPE_ZOS, element.getManufacturer(),
				element.getPlantOfManufacture());
		for (ZOSLSSElement lss : getLSSElements(element)) {
			LSSConfig lssConfig = lss.toLSSConfig(config);
			for (ZOSVolumeElement volume : getVolumeElements(lss)) {
				VolumeConfig volumeConfig = volume.toVolumeConfig(lssConfig, config.getManufacturer());
				lssConfig.setVolume(volumeConfig);
				// Set once per volume, so each LSS ends with the type of its last volume; an LSS
				// with no volumes keeps what toLSSConfig gave it.
				lssConfig.setDeviceType(volumeConfig.getType());
			}
			config.setLss(lssConfig);
		}
		return config;
	}

	private ZOSLSSElement[] getLSSElements(ZOSStorageSystemElement element) {
		ZOSLSSElement[] lsses = element.getLSSElements();
		// Null means not yet parsed; the array is then built once and stored on the element, so
		// later calls and both config builders share the same LSS objects.
		if (lsses == null) {
			lsses = new ZOSLSSElement[element.getNumberOfLsses()];
			for (int i = 0; i < lsses.length; i++) {
				lsses[i] = new ZOSLSSElement(slice(element.getLssArrayOffset() + i * ZOSLSSElement.ELEMENT_SIZE,
						ZOSLSSElement.ELEMENT_SIZE));
			}
			element.setLSSElements(lsses);
		}
		return lsses;
	}

	private ZOSVolumeElement[] getVolumeElements(ZOSLSSElement lss) {
		ZOSVolumeElement[] volumes = lss.getVolumeElements();
		// Same lazy parse and cache as for the LSSs, using each LSS's own count and offset.
		if (volumes == null) {
			volumes = new ZOSVolumeElement[lss.getNumberOfVolumes()];
			for (int i = 0; i < volumes.length; i++) {
				volumes[i] = new ZOSVolumeElement(slice(lss.getVolumeArrayOffset() + i * ZOSVolumeElement.ELEMENT_SIZE,
						ZOSVolumeElement.ELEMENT_SIZE));
			}
			lss.setVolumeElements(volumes);
		}
		return volumes;
	}

	private byte[] slice(int start, int length) {
		// Written as a difference so a large start cannot overflow the test; a record ending
		// exactly at the last byte passes.
		if (start < 0 || array.length - start < length) {
			throw new IllegalArgumentException("Record at " + start + " lies outside the FDSD entry of "
					+ array.length + " bytes");
		}
		return ByteArrayConverter.buildByteArrayFromPortionOfByteArray(start, length, array);
	}

	@Override
	public String toString() {
		// The total size is read afresh from the entry on each call.
		return "ZOSFDSDHeader: " + zosid + ", size = "
				+ ByteArrayConverter.buildIntegerFromByteArray(slice(TOTAL_SIZE_START, 4)) + ", storage systems = "
				+ elements.length;
	}
}
