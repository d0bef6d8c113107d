package com.ibm.ess.api.query.result;

import com.ibm.ess.api.client.ResultFormatException;
import com.ibm.ess.api.query.PPRCQueryExtendedOptions;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

/**
 * The Class PPRCQueryExtendedResult.
 */
public class PPRCQueryExtendedResult extends ReadSubSystemDataResult {
  
  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = -2182323319874972784L;
  
  /** The scope. */
  private PPRCQueryExtendedOptions scope;
  
  /** The Constant LEGACY_DEVICE_INFO_SIZE. */
  private static final int LEGACY_DEVICE_INFO_SIZE = 128; 
  
  /** The Constant LEGACY_PATH_INFO_SIZE. */
  private static final int LEGACY_PATH_INFO_SIZE = 99; 
  
  /** The Constant MULTI_TARGET_HEADER_SIZE. */
  private static final int MULTI_TARGET_HEADER_SIZE = 8; 
  
  /**
   * Instantiates a new pPRC query extended result.
   *
   * @param returnCode the return code
   * @param responseData the response data
   * @param scope the scope
   */
  public PPRCQueryExtendedResult(int returnCode, byte[] responseData, PPRCQueryExtendedOptions scope){
    super(returnCode, responseData);
    this.scope = scope;
  }
  
  /**
   * Builds the deviceInfo structure.
   *
   * @return the relationships
   * @throws ResultFormatException the result format exception
   */
  public PPRCRelationshipExtended[] getRelationships() throws ResultFormatException {
    final String METHOD = "getRelationships";
    // A non-zero return code yields null rather than an exception, so callers must null-check even
    // on success paths.
    if(getReturnCode() != 0) return null;
    // This floor is the legacy size of 128 bytes and applies to every scope, so a multi-target
    // response shorter than 128 bytes is rejected even if its header asks for less.
    if(getResponseData().length < LEGACY_DEVICE_INFO_SIZE) {
      Logger.warn(this, METHOD, "Response Data too short.  Expected: " + LEGACY_DEVICE_INFO_SIZE + " bytes, but only had: " + getResponseData().length);
      return null;
    }
    
    // Must run before the length check and the switch, because it can switch scope to the legacy
    // layout. The change is stored in the field, so every later call on this object also sees the
    // legacy scope.
    verifyScope();
    
    if(!validateDeviceLength()) {
      Logger.warn(this, METHOD, "Response Data too short.");      
      return null;
    }
    
    // A null scope makes this switch throw NullPointerException.
    switch(scope) {
      case FORMAT_DEVICE_INFO_ONLY_WITHOUT_PATHS_LEGACY:
      case FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_LEGACY:
      case FORMAT_DEVICE_INFO_ONLY_RESOURCE_GROUPS_LEGACY:
        // Legacy layout: exactly one 128-byte device entry at offset 0. Any bytes after it are
        // ignored here.
        byte[] relBytes = new byte[LEGACY_DEVICE_INFO_SIZE];
        System.arraycopy(getResponseData(), 0, relBytes, 0, LEGACY_DEVICE_INFO_SIZE);
        return new PPRCRelationshipExtended[] { new PPRCRelationshipExtended(relBytes) };
  
      case FORMAT_DEVICE_INFO_ONLY_RESOURCE_GROUPS_MULTI_TARGET:
      case FORMAT_DEVICE_INFO_ONLY_WITHOUT_PATHS_MULTI_TARGET:
      case FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_MULTI_TARGET:
        // Multi-target layout: an 8-byte header, then numDevices entries of deviceEntryLength
        // bytes each. The count and the length both come from the header.
        final int numDeviceEntries = getNumDevices();
        final int deviceEntryLength = getDeviceEntryLength();
        final PPRCRelationshipExtended[] pprcRelationships = new PPRCRelationshipExtended[numDeviceEntries];
        for(int i = 0; i < numDeviceEntries; i++) {
          byte[] relationshipBytes = new byte[deviceEntryLength];
          // Entry i starts at 8 + i * deviceEntryLength. For example, with 128-byte entries, entry
          // 2 starts at 8 + 256 = 264.
          System.arraycopy(getResponseData(), (i * deviceEntryLength) + MULTI_TARGET_HEADER_SIZE, relationshipBytes, 0, deviceEntryLength);
          pprcRelationships[i] = new PPRCRelationshipExtended(relationshipBytes);
        }
        return pprcRelationships;
      
      default: 
        Logger.warn(this, METHOD, "Unexpected type: " + scope);
        return null;
    }    
  }

  /**
   * Validate device length.
   *
   * @return true, if successful
   */
  private boolean validateDeviceLength() {
    final byte[] array = getResponseData();
    
    switch(scope) {
    case FORMAT_DEVICE_INFO_ONLY_WITHOUT_PATHS_LEGACY:
    case FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_LEGACY:
    case FORMAT_DEVICE_INFO_ONLY_RESOURCE_GROUPS_LEGACY:
      return array.length >= LEGACY_DEVICE_INFO_SIZE;
    
    case FORMAT_DEVICE_INFO_ONLY_RESOURCE_GROUPS_MULTI_TARGET:
    case FORMAT_DEVICE_INFO_ONLY_WITHOUT_PATHS_MULTI_TARGET:
    case FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_MULTI_TARGET:
      // Guards the header reads of bytes 0 to 3 made by getNumDevices and getDeviceEntryLength.
      if(array.length < MULTI_TARGET_HEADER_SIZE) {
        return false;
      }
      
      // For example, 2 devices of 128 bytes need at least 8 + 256 = 264 bytes.
      return array.length >= getDeviceEntryLength() * getNumDevices() + MULTI_TARGET_HEADER_SIZE;      

    default:
      return false;
    }    
  }
  
  /**
   * Validate path length.
   *
   * @return true, if successful
   */
  private boolean validatePathLength() {
    final byte[] array = getResponseData();
    
    switch(scope) {
    case FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_LEGACY:
      if(array.length < LEGACY_DEVICE_INFO_SIZE) {
        return false;
      }
      
      // The path count is byte 127, the last byte of the device entry. For example, 4 paths need
      // 128 + 4 * 99 = 524 bytes.
      return array.length >= LEGACY_DEVICE_INFO_SIZE + getNumPaths() * LEGACY_PATH_INFO_SIZE;
      
    case FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_MULTI_TARGET:
      if(array.length < MULTI_TARGET_HEADER_SIZE) {
        return false;
      }
      
      // Paths follow the header and all device entries. For example, 1 device of 128 and 2 paths
      // of 99 need 8 + 128 + 198 = 334 bytes.
      return array.length >= getDeviceEntryLength() * getNumDevices() + MULTI_TARGET_HEADER_SIZE + getNumPaths() * getPathEntryLength();
      
    default:
      return false;
    }    
  }
  
  /**
   * Builds the pathInfo structure.
   *
   * @return the pathInfo information
   * @throws ResultFormatException the result format exception
   */
  public PathInfoExtended[] pathInfo() throws ResultFormatException {
    final String METHOD = "getPathInfo";
    
    if(getReturnCode() != 0) return null;
    
    // Requires room for one device entry and one path (128 + 99 = 227 bytes) before the scope is
    // even considered.
    if(getResponseData().length < LEGACY_DEVICE_INFO_SIZE + LEGACY_PATH_INFO_SIZE) {
      return null;
    }
    
    verifyScope();
    
    // Every scope other than the two with-paths scopes fails here, so pathInfo returns null for
    // them.
    if(!validatePathLength()) {
      return null;
    }
    
    final int numPathEntries = getNumPaths();
    
    switch(scope) {
    case FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_LEGACY:
      final PathInfoExtended[] pathInfos = new PathInfoExtended[numPathEntries];

      for(int i = 0; i < numPathEntries; i++) {
        byte[] pathBytes = new byte[LEGACY_PATH_INFO_SIZE];
        System.arraycopy(getResponseData(), (i * LEGACY_PATH_INFO_SIZE) + LEGACY_DEVICE_INFO_SIZE, pathBytes, 0, LEGACY_PATH_INFO_SIZE);
        pathInfos[i] = new PathInfoExtended(pathBytes);
      }
      
      return pathInfos;
      
    case FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_MULTI_TARGET:
      final int numDeviceEntries = getNumDevices();
      final int deviceEntryLength = getDeviceEntryLength();
      final int pathEntryLength = getPathEntryLength();
      
      // A length mismatch is only logged. Parsing continues with the lengths the header declares.
      if(deviceEntryLength != LEGACY_DEVICE_INFO_SIZE) {
        Logger.warn(this, METHOD, "Unexpected deviceEntryLength:" + deviceEntryLength);
      }
      
      if(pathEntryLength != LEGACY_PATH_INFO_SIZE) {
        Logger.warn(this, METHOD, "Unexpected pathEntryLength:" + pathEntryLength);
      }
      
      final PathInfoExtended[] pathInfosArray = new PathInfoExtended[numPathEntries];

      for(int i = 0; i < numPathEntries; i++) {
        byte[] pathBytes = new byte[pathEntryLength];
        // Path i starts at 8 + numDevices * deviceEntryLength + i * pathEntryLength. For example,
        // with 1 device of 128 and 99-byte paths, path 1 starts at 8 + 128 + 99 = 235.
        System.arraycopy(getResponseData(), (i * pathEntryLength) + MULTI_TARGET_HEADER_SIZE + (numDeviceEntries * deviceEntryLength), pathBytes, 0, pathEntryLength);
        pathInfosArray[i] = new PathInfoExtended(pathBytes);
      }
      
      return pathInfosArray;
      
    default:
      Logger.warn(this, METHOD, "Unexpected type: " + scope);
      return null;
    }
  }
  
  /**
   * Gets the device entry length.
   *
   * @return the device entry length
   */
  private int getDeviceEntryLength() {
   switch(scope) {
     case FORMAT_DEVICE_INFO_ONLY_RESOURCE_GROUPS_MULTI_TARGET:
     case FORMAT_DEVICE_INFO_ONLY_WITHOUT_PATHS_MULTI_TARGET:
     case FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_MULTI_TARGET:
       // Entry length is header bytes 2 and 3, high byte first. For example, 0x00 then 0x80 gives
       // 128.
       return (ByteArrayConverter.convertByteToInt(getResponseData()[2]) * 256) + ByteArrayConverter.convertByteToInt(getResponseData()[3]);
     
     default:
       // Non-multi-target scopes use the fixed legacy entry size, equal to
       // LEGACY_DEVICE_INFO_SIZE.
       return LEGACY_DEVICE_INFO_SIZE;
   }
  }
  
  /**
   * Gets the path entry length.
   *
   * @return the path entry length
   */
   private int getPathEntryLength() {
     switch(scope) {
     case FORMAT_DEVICE_INFO_ONLY_RESOURCE_GROUPS_MULTI_TARGET:
     case FORMAT_DEVICE_INFO_ONLY_WITHOUT_PATHS_MULTI_TARGET:
     case FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_MULTI_TARGET:
       // Path entry length is header bytes 6 and 7, high byte first. Other scopes use the legacy
       // 99, equal to LEGACY_PATH_INFO_SIZE.
       return (ByteArrayConverter.convertByteToInt(getResponseData()[6]) * 256) + ByteArrayConverter.convertByteToInt(getResponseData()[7]);
     
     default:
       return LEGACY_PATH_INFO_SIZE;
     }
   }
  
  /**
   * Gets the number devices.
   *
   * @return the number devices
   */
  private int getNumDevices() {
     // assume a minimum of 1.
     
     switch(scope) {
     case FORMAT_DEVICE_INFO_ONLY_RESOURCE_GROUPS_MULTI_TARGET:
     case FORMAT_DEVICE_INFO_ONLY_WITHOUT_PATHS_MULTI_TARGET:
     case FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_MULTI_TARGET:
       // The device count is header byte 0. A count of zero is read as 1, so at least one entry is
       // always parsed and validated.
       return Math.max(1, ByteArrayConverter.convertByteToInt(getResponseData()[0]));
     
     default:
       return 1;
     }     
  }
  
  /**
   * Gets the number paths.
   *
   * @return the number paths
   */
  private int getNumPaths() {
    switch(scope) {
    case FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_LEGACY:      
      return ByteArrayConverter.convertByteToInt(getResponseData()[127]);
    // The path count is header byte 4, raised to at least 1, so validatePathLength always demands
    // room for one path entry.
    case FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_MULTI_TARGET:
      
      // path info was requested, so assume at least one path.
      
      return Math.max(1, ByteArrayConverter.convertByteToInt(getResponseData()[4]));
    default:
      // Scopes without paths report zero paths.
      return 0;
    }
  }    
  
  /**
   * If the multi-target format with paths is asked for, but the array returned is 524 bytes, use legacy.
   */
  private void verifyScope() {
    // 524 equals 128 + 4 * 99, the size of a legacy response carrying four paths. Only the
    // with-paths multi-target scope is converted, and the conversion never reverses.
    if(scope ==  PPRCQueryExtendedOptions.FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_MULTI_TARGET && 
        getResponseData().length == 524) {
      scope =  PPRCQueryExtendedOptions.FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_LEGACY;
    }
  }

  /**
   * Gets the addressed box name.
   *
   * @return the addressed box name
   * @throws ResultFormatException the result format exception
   */
  public String getAddressedBoxName() throws ResultFormatException {
    // Each addressed getter re-parses the whole response and reads only the first device entry.
    PPRCRelationshipExtended[] relationships = getRelationships();
    if(relationships == null || relationships.length == 0) return null;
    
    return relationships[0].getAddressedBoxName();
  }
  
  /**
   * Gets the addressed lss.
   *
   * @return the addressed lss
   * @throws ResultFormatException the result format exception
   */
  public int getAddressedLSS() throws ResultFormatException {
    PPRCRelationshipExtended[] relationships = getRelationships();
    // -1 means the relationships could not be built or none were returned.
    if(relationships == null || relationships.length == 0) return -1;
    
    return relationships[0].getAddressedLSS();
  }
  
  /**
   * Gets the addressed ssid.
   *
   * @return the addressed ssid
   * @throws ResultFormatException the result format exception
   */
  public int getAddressedSSID() throws ResultFormatException {
    PPRCRelationshipExtended[] relationships = getRelationships();
    if(relationships == null || relationships.length == 0) return -1;
    
    return relationships[0].getAddressedSSID();
  }

  /**
   * Gets the addressed wwnn.
   *
   * @return the addressed wwnn
   * @throws ResultFormatException the result format exception
   */
  public long getAddressedWWNN() throws ResultFormatException {
    PPRCRelationshipExtended[] relationships = getRelationships();
    // 0 is the WWNN returned when no relationship could be built.
    if(relationships == null || relationships.length == 0) return 0l;
    
    return relationships[0].getAddressedVolumeWWNN();
  }
  
  /**
   * Gets the addressed plant of manufacture.
   *
   * @return the addressed plant of manufacture
   * @throws ResultFormatException the result format exception
   */
  public String getAddressedPlantOfManufacture() throws ResultFormatException {
    PPRCRelationshipExtended[] relationships = getRelationships();
    if(relationships == null || relationships.length == 0) return null;
    
    return relationships[0].getAddressedPlantOfManufacture();
  }
  
  /**
   * Gets the addressed machine type.
   *
   * @return the addressed machine type
   * @throws ResultFormatException the result format exception
   */
   public int getAddressedMachineType() throws ResultFormatException {
    PPRCRelationshipExtended[] relationships = getRelationships();
    if(relationships == null || relationships.length == 0) return -1;
    
    return relationships[0].getAddressedMachineType();
  }
}
