package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.Logger;

/**
 * One device entry in the extended query layout. All offsets are relative to the entry's own byte
 * array, not to the whole response.
 */
public class PPRCRelationshipExtended extends APPRCRelationship{
  
  private static final int ADDRESSED_MACHINE_TYPE = 96;
  private static final int PLANT_OF_MANUFACTURE_START = 105;
  private static final int PLANT_OF_MANUFACTURE_END = 106;
  private static final String DS8K_CU_TYPE = "002107";
  private static final String DS6K_CU_TYPE = "001750";
  private static final String ESS800_CU_TYPE = "002105";
  private static final int DS8K_CU_TYPE_NUMERIC = 1;
  private static final int DS6K_CU_TYPE_NUMERIC = 2;
  private static final int ESS800_CU_TYPE_NUMERIC = 0;
  private static final int UNKNOWN_CU_TYPE_NUMERIC = 0;
  public static final int UNKNOWN = -1;

  
  public PPRCRelationshipExtended(byte[] responseData){
    super(responseData);
  }

  /**
   * Is the out-of-sync count valid for this pprc pair?
   * 
   * The count is valid when bit 3 of byte 1 is not set.
   */
  public boolean isOOSValid(){
    // Everything read at offset 56 depends on this flag.
    return !ByteFunctions.checkBitValue(this.getResponseData()[1], 3);
  }
  
  /**
   * The actual number of OOS tracks, valid only if OOS invalid bit is a zero; otherwise -1.
   */
  @Override
  public long getOutofSyncTracks(){
    if(this.isOOSValid()){
      // Offset 56 holds either the out-of-sync count or a timestamp, chosen by isOOSValid. So
      // exactly one of this method and getTimeStamp returns a real value, and the other returns
      // -1.
      return this.getLongValue(56);
    }

    return -1;
  }

  /**
   * The timestamp held in the out-of-sync field when the out-of-sync count is not valid.
   * 
   * @return the timestamp, or UNKNOWN if the out-of-sync count is valid
   */
  public long getTimeStamp(){
    if(!this.isOOSValid()){
      return this.getLongValue(56);
    }

    return UNKNOWN;
  }
  
  /**
   * The track size of the volume.
   */
  @Override
  public long getTrackSizeOfVolume(){
    return this.getLongValue(64);
  }

  /**
   * The number of tracks on the volume.
   */
  @Override
  public long getNumberTracksOnVolume(){
    return this.getLongValue(72);
  }

  /**
   * The primary WWNN.
   */
  public long getPrimaryWWNN(){
    return this.getLongValue(80);
  }
  
  /**
   * This returns the WWNN for the primary, or secondary volume, that was addressed. 
   */
  public long getAddressedVolumeWWNN(){
    // This field starts at offset 117, which is not a multiple of 8 like the other long fields.
    return this.getLongValue(117);
  }
  
  /**
   * This gets the Box Name of the primary, or secondary volume that was addressed to get this pprc relationship.
   */
  public String getAddressedBoxName(){
    // Each addressed getter picks the primary or secondary field using the same
    // isPrimaryVolumeAddressed test.
    return (this.isPrimaryVolumeAddressed() ? this.getPrimaryCUSequenceNumber() : this.getSecondaryCUSequenceNumber());
  }
  
  /**
   * This gets the LSS of the primary, or secondary volume that was addressed to get this pprc relationship.
   */
  public int getAddressedLSS(){
    return (this.isPrimaryVolumeAddressed() ? this.getPrimaryLSS() : this.getSecondaryLSS());
  }
  
  /**
   * This gets the SSID of the primary, or secondary volume that was addressed to get this pprc relationship.
   */
  public int getAddressedSSID(){
    return (this.isPrimaryVolumeAddressed() ? this.getPrimaryCUSSID() : this.getSecondaryCUSSID());
  }

  /**
   * This returns the manufacturing plant code of the box
   */
  public String getAddressedPlantOfManufacture(){
    return PPRCQueryResult.formatESSName(this.getBytesValue(PLANT_OF_MANUFACTURE_START, PLANT_OF_MANUFACTURE_END));
  }
  
  /**
   * Maps the addressed machine type to its numeric code.
   */
  public int getAddressedMachineType(){
    // Reads the 6 bytes at offset 96 as EBCDIC text and compares the whole string exactly against
    // the type constants.
    byte[] bytes = ByteArrayConverter.buildByteArrayFromPortionOfByteArray(ADDRESSED_MACHINE_TYPE, 6, this.getResponseData());
    String machineType = ByteArrayConverter.getStringFromEBCDICBytes(bytes);
    
    if(machineType.equals(DS8K_CU_TYPE))        return DS8K_CU_TYPE_NUMERIC;
    if(machineType.equals(DS6K_CU_TYPE))        return DS6K_CU_TYPE_NUMERIC;
    // ESS800 and unrecognised types both map to 0, so the result cannot tell them apart. UNKNOWN
    // is never returned here.
    if(machineType.equals(ESS800_CU_TYPE))      return ESS800_CU_TYPE_NUMERIC;
    
    Logger.warn(this, "getTargetMachineType", "unexpected machine type: " + machineType);
    return UNKNOWN_CU_TYPE_NUMERIC;
  }
}
