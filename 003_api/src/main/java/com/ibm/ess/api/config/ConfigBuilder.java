/*
 * Parses a serialized configuration byte array into an ESSConfig tree of LSSConfig and
 * VolumeConfig objects by reading fields in a fixed order through IOTools. A machine header comes
 * first, then one record per possible LSS slot, and each present LSS is followed by its volume
 * records. The configuration version read at the start decides how wide the capacity field is,
 * whether volume types are remapped, and whether an eight-byte flag block follows each volume. Any
 * read failure is logged, the stream is closed and a ConfigBuildException is thrown, so callers
 * never get a partly built configuration.
 */
package com.ibm.ess.api.config;

import com.ibm.ess.api.tools.IOTools;
import com.ibm.ess.api.tools.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * 
 * This class is used to build the ESS / LSS / Volume configuration from a
 * byte array.  Please note that any Exceptions that occur are logged in the
 * method and rethrown in a ConfigBuildException.  Callers should generally
 * behave as if the configuration is either bad and/or the system is not
 * available when an Exception is thrown.
 *
 */
public final class ConfigBuilder {
	
	/**
	 * This instance serves only as the source object passed to Logger, since the static method has
	 * no this.
	 */
	private final static ConfigBuilder LOGGER_OBJECT = new ConfigBuilder();

	/**
	 * A null array throws NullPointerException from the ByteArrayInputStream constructor, outside
	 * the IOException handling.
	 */
	public final static ESSConfig buildESSConfiguration(byte[] bitmap_) throws ConfigBuildException {
		
		ESSConfig essConfig;
		
		ByteArrayInputStream byteBuffer = new ByteArrayInputStream(bitmap_);
		String sequenceNumber = "undefined";
		long machineWWNN = -1;
		String machineType = "undefined";
		String machineModel = "undefined";
		int totalPossibleNumberLSSs = -1;
		// Left unassigned here; the compiler accepts its later use because the catch block always
		// throws.
		int configurationVersion;
		
		try {
			// Header order is fixed: version, sequence number, WWNN, type, model, then the LSS
			// slot count.
			configurationVersion = IOTools.readIntFromInput(byteBuffer);
			sequenceNumber = IOTools.readStringFromInput(byteBuffer);
			machineWWNN = IOTools.readLongFromInput(byteBuffer);
			machineType = IOTools.readStringFromInput(byteBuffer);
			machineModel = IOTools.readStringFromInput(byteBuffer);
			totalPossibleNumberLSSs = IOTools.readIntFromInput(byteBuffer);
		} catch (IOException ex) {
			Logger.error(LOGGER_OBJECT, "buildESSConfiguration()", "IOException reading result byte buffer for machine information: " + ex.getMessage());
			Logger.exception(LOGGER_OBJECT, "buildESSConfiguration()", ex);
			try {byteBuffer.close();} catch (IOException ey){}
			throw new ConfigBuildException(ex.getClass().getName() + ": IOException reading result byte buffer for machine information: " + ex.getMessage());
		}

		// The manufacture plant is passed as null, and this constructor fills in the ESS config
		// type and the default manufacturer.
		essConfig = new ESSConfig( sequenceNumber , machineWWNN, machineType, machineModel, configurationVersion, null);
		// A slot count of zero or less yields a configuration with no LSSs. Each slot starts with
		// an LSS number, and -1 marks an empty slot with no further bytes.
		for ( int i = 0; i < totalPossibleNumberLSSs; i++ ) {
			int lssNumber = -1;
			try {
				lssNumber = IOTools.readIntFromInput(byteBuffer);
			} catch (IOException ex) {
				Logger.error(LOGGER_OBJECT, "buildESSConfiguration()", "IOException reading result byte buffer for lss number: " + ex.getMessage());
				Logger.exception(LOGGER_OBJECT, "buildESSConfiguration()", ex);
				try {byteBuffer.close();} catch (IOException ey){}
				throw new ConfigBuildException(ex.getClass().getName() + ": IOException reading result byte buffer for lss number: " + ex.getMessage());
			}
			
			if (lssNumber != -1) {
				int ssid = -1;
				String lssRank = "undefined";
				int numberVolumes = -1;

				try {
					ssid = IOTools.readIntFromInput(byteBuffer);
					lssRank = IOTools.readStringFromInput(byteBuffer);
					numberVolumes = IOTools.readIntFromInput(byteBuffer);
				} catch (IOException ex) {
					Logger.error(LOGGER_OBJECT, "buildESSConfiguration()", "IOException reading result byte buffer for lss config: " + ex.getMessage());
					Logger.exception(LOGGER_OBJECT, "buildESSConfiguration()", ex);
					try {byteBuffer.close();} catch (IOException ey){}
					throw new ConfigBuildException(ex.getClass().getName() + ": IOException reading result byte buffer for lss config: " + ex.getMessage());
				}

				// Each LSS gets a back reference to essConfig and is registered by number, so a
				// repeated number replaces the earlier entry.
				LSSConfig lssConfig = new LSSConfig( essConfig, lssNumber, ssid, lssRank );
				essConfig.setLss(lssConfig);
				
				//now find volume config data
				for ( int j = 0; j < numberVolumes; j++) {
					int volumeNumber = -1;
					String volumeSerialNumber = "undefined";
					String volumeLabel = "undefined";
					int volumeType = -1;
					long volumeCapacity = -1;
					boolean isAlias = false;
					boolean isAliasFromStorage = false;
					boolean isTrackSpaceEfficient = false;
					boolean isExtentSpaceEfficient = false;

					try {
						volumeNumber = IOTools.readIntFromInput(byteBuffer);
						volumeSerialNumber = IOTools.readStringFromInput(byteBuffer);
						volumeLabel = IOTools.readStringFromInput(byteBuffer);
						volumeType = IOTools.readIntFromInput(byteBuffer);
						// Version 1 stores capacity as an int and keeps the volume type as read;
						// any other version stores a long and remaps the type.
						if ( configurationVersion == 1 )
							volumeCapacity = IOTools.readIntFromInput(byteBuffer);
						else {
							// Type remap example: a read type of 4 becomes 32, and any value other
							// than 1, 2, 4 or 5 becomes 25.
							volumeCapacity = IOTools.readLongFromInput(byteBuffer);
							// map the reported volume type to the device type code
							if (1 == volumeType) volumeType = 30;
							else if (2 == volumeType) volumeType = 31;
							else if (4 == volumeType) volumeType = 32;
							else if (5 == volumeType) volumeType = 33;
							else volumeType = 25;

							// Only version 3 appends eight flag bytes. Byte 0 equal to 1 marks an
							// alias, and byte 1 equal to 1 or 2 marks track or extent space
							// efficiency; the remaining bytes are not examined.
							if ( configurationVersion == 3 ) {
								byte[] config = new byte[8];
								IOTools.readInputStreamWrapper(8, byteBuffer, config);
								// True only for version 3 data, where the alias and space flags
								// were actually read rather than left at their false defaults.
								isAliasFromStorage = true;
								isAlias = config[0] == 1;
								isTrackSpaceEfficient = config[1] == 1;
								isExtentSpaceEfficient = config[1] == 2;
							}
						}
					} catch (IOException ex) {
						Logger.error(LOGGER_OBJECT, "buildESSConfiguration()", "IOException reading result byte buffer for volume config: " + ex.getMessage());
						Logger.exception(LOGGER_OBJECT, "buildESSConfiguration()", ex);
						try {byteBuffer.close();} catch (IOException ey){}
						throw new ConfigBuildException(ex.getClass().getName() + ": IOException reading result byte buffer for volume config: " + ex.getMessage());
					}
					
					// A volume number of -1 still consumes its record bytes but adds no volume.
					// Each added volume overwrites the LSS device type, so it ends as the last
					// volume's mapped type; an LSS with no volumes keeps LSSConfig's default.
					if (volumeNumber != -1) {
						VolumeConfig volConfig = new VolumeConfig(lssConfig, volumeNumber, volumeSerialNumber, volumeLabel, volumeType, volumeCapacity, isAlias, isAliasFromStorage, isTrackSpaceEfficient, isExtentSpaceEfficient, false, "IBM" );
						lssConfig.setVolume(volConfig);
						//now put a device type in the LSS since otherwise there is no info about devtype in the LSS other than in the vols
						lssConfig.setDeviceType(volumeType);
					}
				} 
			}
		}

		// Reached only when every read succeeded; closing a ByteArrayInputStream has no effect, so
		// ignoring the exception changes nothing.
		try {byteBuffer.close();} catch (IOException ex) {}

		return essConfig;
	}
}
