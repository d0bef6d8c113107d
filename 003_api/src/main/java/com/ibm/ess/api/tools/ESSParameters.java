package com.ibm.ess.api.tools;

/**
 * A holder for shared constants only. Classes read them as ESSParameters.NAME or by implementing
 * this interface.
 */
public interface ESSParameters
{
  public static final int CONFIGURATION_VERSION_800=1;
  public static final int CONFIGURATION_VERSION_DS=2;
  public static final int CONFIGURATION_VERSION_DS_3=3;
  
  /**
   * Sentinel text for string attributes that have no configured value.
   */
  public static final String UNDEFINED_STRING_VALUE="undefined";
  
  /**
   * This constant is the value that will be used when a specific
   * LSS was requested but was not configured.
   */
  public static final int INVALID_LSS_NUMBER=-1;
  /**
   * This constant is the maximum number of LCUs that an ESS800
   * can have, therefore this is is the maximum number of LSSes
   * that an ESS800 Client would have to account for.
   */
  public static final int MAXIMUM_LOGICAL_CONTROL_UNITS_ESS800=32;
  public static final int MAXIMUM_LOGICAL_CONTROL_UNITS_DS6000=64;
  public static final int MAXIMUM_LOGICAL_CONTROL_UNITS_DS8000=256;
  /**
   * The overall limit is the DS8000 value, the largest of the three. An array sized by it can hold
   * the LSSes of any model.
   */
  public static final int MAXIMUM_LOGICAL_CONTROL_UNITS=MAXIMUM_LOGICAL_CONTROL_UNITS_DS8000;
  
  /**
   * This constant is the value that will be used when a specific
   * volume count was requested for a specific LSS number and that
   * LSS number is not valid.
   */
  public static final int INVALID_NUMBER_VOLUMES_IN_LSS=-1;
  /**
   * This constant is used when a specific volume was requested 
   * within a specified LSS, but the requested volume did not
   * exist in the specified LSS.
   */
  public static final int INVALID_VOLUME_NUMBER=-1;
  public static final int MAXIMUM_VOLUMES_PER_LSS=256;
  
  /**
   * Validity is an int code, not a boolean: 0 means valid and 1 means not valid.
   */
  public static final int VALID_VOLUME=0;
  public static final int NOT_VALID_VOLUME=1;
  

  public static final int MAXIMUM_FEATURES=4;
  
  /**
   * Volume types start at 1, and 0 is not a defined type. Unknown is -1.
   */
  public static final int VOLUME_TYPE_UNKNOWN=-1;
  public static final int VOLUME_TYPE_3380=1;
  public static final int VOLUME_TYPE_3390=2;
  public static final int VOLUME_TYPE_FIXED_BLOCK=3;
  public static final int VOLUME_TYPE_FIXED_BLOCK_512=4;
  public static final int VOLUME_TYPE_FIXED_BLOCK_520=5;
  
  
  /**
   * 0 is a real type (CKD), so an unset LSS type must use -1, not 0.
   */
  public static final int LSS_TYPE_CKD=0;
  public static final int LSS_TYPE_FB=1;
  public static final int LSS_TYPE_UNDEFINED=-1;
  
  
  /**
   * The copy attributes array has 12 slots, but only indices 0 to 5 are named below.
   */
  public static final int COPY_ATTRIBUTES_SIZE=12;

  /**
   * The trailing notes give the kind of value each slot carries, either boolean or int.
   */
  public static final int COPY_ATTR_CRITICAL_HEAVY_MODE=0; //boolean
  public static final int COPY_ATTR_CONSISTENCY_GROUP=1; //boolean
  public static final int COPY_ATTR_XRC_SESSION_TIMEOUT=2; //int
  public static final int COPY_ATTR_CONCOPY_SESSION_TIMEOUT=3; //int
  public static final int COPY_ATTR_CONSISTENCY_GROUP_TIMEOUT=4; //int
  public static final int COPY_ATTR_S390_SWITCH=5; //boolean

  /**
   * These are byte-typed so they can be stored directly in byte fields.
   */
  public static final byte VOLUME_STORAGE_ALLOC_METHOD_STANDARD=0;
  public static final byte VOLUME_STORAGE_ALLOC_METHOD_TRACK_SE=1;
  public static final byte VOLUME_STORAGE_ALLOC_METHOD_EXTENT_SE=2;
  
  public static final byte VOLUME_BASE_NORMAL=0;
  public static final byte VOLUME_BASE_IS_ALIAS=1;
  
  /**
   * The extras array has 8 slots, but only indices 0 to 5 are named below.
   */
  public static final int SIZE_VOLUME_CONFIG_EXTRAS=8;

  /* Index constants into the volume configuration extras array  */
  public static final int IDX_VOLUME_CONFIG_EXTRA_ALIAS=0;
  public static final int IDX_VOLUME_CONFIG_EXTRA_SPACE_EFFICIENT=1;
  public static final int IDX_VOLUME_CONFIG_EXTRA_ACCESS_STATE=2;
  public static final int IDX_VOLUME_CONFIG_EXTRA_DATA_STATE=3;
  public static final int IDX_VOLUME_CONFIG_EXTRA_CONFIG_STATE=4;
  public static final int IDX_VOLUME_CONFIG_EXTRA_MODEL_AND_TYPE=5;
  
}
