package com.ibm.ess.api.client.zos;

/**
 * Function codes sent to and return codes received from the native kpkgKZOSCCW call. Return codes
 * are compared directly with native results, so each number must stay as assigned.
 */
public interface ZOSSDMConstants {

	/*
	=================================================================
	= Sub-Function codes (SubFunction) for the kpkgKZOSCCW function =
	=================================================================
	*/
	public static final int FC_INITIALIZE = 0;  /* Called when the ZOS CCW Plex       */
	                                 /* driver begins.                     */

	public static final int FC_ISSUE_CCW = 1;  /* To invoke the KZOSSNDD function    */
	                                /* in SDMFC. Asks to have a CCW       */
	                                /* sent to a disk.                    */

	public static final int FC_GET_CCW_RESULTS = 2;   /* To invoke the KZOSCCWRDD function  */
	                                   /* in SDMFC. Asks for the result of   */
	                                   /* a CCW that was sent previously.    */

	public static final int FC_IS_ZATTACHED = 3;   /* Returns whether this system is     */
	                                   /* zATTACHED.                         */

	public static final int FC_RESTART = 4;   /* A request to restart.              */

	/**
	 * Function codes are not contiguous. 7–10, 13–19 and 27–97 are unassigned.
	 */
	public static final int FC_GET_DEVICE_STATS = 5;  /* A request to return a list of      */
	                                  /* the kept stats for each device     */
	                                  /* in the SDM device list.            */

	public static final int FC_OFFLINE_DISCOVERY = 6;   /* To invoke KHSIBENB in schd         */
	                                    /* to continue offline or            */
	                                    /* verification discovery.            */

	public static final int FC_OEM_DISCOVERY = 11;  /* To invoke KECBSET and begin the    */
	                                 /* offline or online discovery in the */
	                                 /* KANTKING task in KCONLINE.         */

	public static final int FC_OEM_DISCOVERY_RESULTS = 12;  /* To see if/look at results of       */
	                                        /* KING discovery.                    */

	  /* Event related function codes       */

	public static final int FC_EVENT_REGISTER = 20;  /* Starts KANTICE                     */
	                                  /* via KECBPOST */

	public static final int FC_EVENT_DEREGISTER = 21;  /* Stops KANTICE                      */
	                                    /* via KECBSTOP */

	public static final int FC_EVENT_PAUSE = 22;  /* Stops KANTICE                      */
	                                  /* via KECBSTOP                       */

	public static final int FC_EVENT_RESUME = 23;  /* Starts KANTICE                     */
	                                   /* via KECBPOST                       */

	public static final int FC_EVENT_PURGE = 24;  /* Purges queued events               */

	public static final int FC_GET_EVENTS = 25;  /* Get list of unreported events      */

	public static final int FC_EVENT_STATUS = 26;  /* Obtain event status                */

	  /* SDM Internal function codes         */

	public static final int FC_DIAG_REQUEST = 98;

	/**
	 * 98 and 99 are the only codes between the event group and the Hyperswap group.
	 */
	public static final int FC_SHUTDOWN = 99;  /* A request to shutdown quickly.     */

	  /* Hyperswap function codes           */

	public static final int FC_HS_LOAD_CONFIGURATION = 100;
	/**
	 * Hyperswap codes step by 10 from 100 to 180, with results at 199.
	 */
	public static final int FC_HS_SWAP = 110;
	public static final int FC_HS_PURGE = 120;
	public static final int FC_HS_DISABLE = 130;
	public static final int FC_HS_ENABLE = 140;
	public static final int FC_HS_PING = 150;
	public static final int FC_HS_LOAD_TEST = 160;
	public static final int FC_HS_SUSPEND = 170;
	public static final int FC_HS_GLOBAL_OPTIONS = 180;
	public static final int FC_HS_GET_RESULTS = 199;

	/**
	 * 200 is the upper bound named in the RC_INVALID_KPKG_REQUEST comment.
	 */
	public static final int FC_LOGIN_REQUEST = 200;

	/*
	=================================================================
	= Return Codes message (ReturnCode) for the kpkgKZOSCCW function=
	=================================================================
	*/

	public static final int RC_SUCCESSFUL = 0;   /* Successful completion              */

	/**
	 * Codes 100–111 mean a request is still being processed. They are not failures.
	 */
	public static final int RC_IN_PROGRESS_CCW = 100;   /* Non-CCW machines...if a CCW        */
	                                    /* request is in progress the return  */
	                                    /* code is set to 100 to indicate     */
	                                    /* that the request is still being    */
	                                    /* processed.                         */

	public static final int RC_RESULTS_IN_PROGRESS_CCW = 101;   /* CCW machines...if a results CCW    */
	                                        /* request is in progress the         */
	                                        /* return code is set to 101 to       */
	                                        /* indicate that the request is still */
	                                        /* being processed and the results    */
	                                        /* are not ready.                     */

	public static final int RC_IN_PROGRESS_OEM = 110;   /* OEM request is in progress. The    */
	                                    /* return code is set to 110 to       */
	                                    /* indicate that the request is still */
	                                    /* being processed.                   */

	public static final int RC_RESULTS_IN_PROGRESS_OEM = 111;   /* OEM request is in progress and the  */
	                                        /* results are not ready.             */

	public static final int RC_SDM_NOT_ACTIVE = 900;   /* SDM is not active                  */

	/**
	 * Codes from 900 up are error returns.
	 */
	public static final int RC_LSS_NOT_FOUND = 901;   /* ESS LSS not found in device list   */

	public static final int RC_TOKEN_NOT_FOUND = 902;   /* Token not found                    */

	public static final int RC_UNABLE_TO_LOAD_IEANTRT = 903;   /* Unable to load IEANTRT             */

	public static final int RC_SDM_NOT_YET_INITIALIZED = 904;   /* SDM task is not yet initialized    */

	public static final int RC_DEVICE_NOT_FOUND = 905;   /* Device not found in device list    */

	public static final int RC_INVALID_FC_RECEIVED = 906;   /* Invalid SubFunction received       */

	public static final int RC_IOSOFLD_BAD_RC = 907;   /* Obtaining PetId list in KINIT. RC  */
	                                   /* is in PetPSW.                      */

	public static final int RC_LOAD_FAILED_CONT = 908;   /* Load failed on device but          */
	                                /* subsequent devices processed       */

	public static final int RC_INVALID_GSDEVICESTAT_PERM_LIST = 909;   /* A device on the SDM list is not    */
	                                          /* on the caller's permissions list   */

	public static final int RC_CCW_NOT_SUPPORTED = 910;   /* CCWs aren't supported on this OS   */

	/**
	 * Distinct from 904. 904 reports that the SDM task is not initialized, while 911 reports that
	 * no initialization message has arrived yet.
	 */
	public static final int RC_NOT_YET_INITIALIZED = 911;   /* SDM hasn't received the            */
	                                   /* initialization message yet         */

	public static final int RC_SAF_RACF_NOT_AVAIL = 912;   /* SAF/RACF isn't available           */

	/**
	 * The only code ZOSInitRoutine retries on. It also leaves PLX presence unchanged, while any
	 * other non-zero result from the initialization call marks PLX as not present.
	 */
	public static final int RC_ASCB_TRY_RECONN = 913;   /* SDM control block ASCB found in    */
	                                   /* error. Try reconnecting later.     */

	public static final int RC_ANTKING_INIT_FAILED = 914;   /* Call to KING task to have KINIT    */
	                                   /* run has failed.                    */

	public static final int RC_ANTKING_ATTACH_FAILED_KINIT = 915;   /* Call to KING task to have          */
	                                        /* ANTKING attached has failed.       */

	public static final int RC_ECBLIST_OBTAIN_FAILED_KINIT = 916;   /* GETMAIN Error for ECBList.         */

	public static final int RC_KELEMENT_OBTAIN_FAILED_KINIT = 917;   /* OBTAIN for kELement failed.        */

	public static final int RC_KING_REATTACH_FAILED_KINIT = 918;   /* Reattach of KING task failed.      */

	/**
	 * 919 and 922 are reserved and returned for nothing.
	 */
	public static final int RC_RESERVED_AVAILABLE_NA = 919;   /* Unused RC - available for reuse    */

	public static final int RC_IOSCDR_FAILED_KQRY = 920;   /* IOSCDR function has failed in KQRY */

	public static final int RC_INPUTBUF_OBTAIN_FAILED_KINIT = 921;   /* OBTAIN for InputBuf failed.        */

	public static final int RC_RESERVED_AVAILABLE_N_A = 922;   /* Unused RC - available for reuse    */

	public static final int RC_NO_DISCOVERY_WORK = 923;   /* Default return code for discovery   */

	public static final int RC_OEM_DEVICE_LIST_IS_FULL_KINIT = 924;   /* OEM device list is full.           */

	public static final int RC_NO_PATH_TO_DEVICE_KQRY = 925;   /* No path to device found to query   */

	/**
	 * 926 and 927 are shutdown-related returns, separate from FC_SHUTDOWN itself.
	 */
	public static final int RC_ALREADY_SHUTDOWN = 926;   /* KUMUSHDN already received          */

	public static final int RC_INACTIVE_SHUTDOWN_ACTIVE = 927;   /* Another thread is in the KUMUSHDN  */
	                                       /* request                            */

	public static final int RC_INVALID_HYPERSWAP_REQUEST_KHSIB = 930;   /* In HSIB - Hyperswap opts==0        */

	/**
	 * Return codes 928–929, 931–934 and 936–939 are unassigned.
	 */
	public static final int RC_UNABLE_TO_LOAD_ANTKHSX_KHSIB = 935;   /* In HSIB - Hyperswap failed to      */
	                                        /* load ANTKHSX                       */

	public static final int RC_HYPERSWAP_LOAD_FAILED_KHSIB = 940;   /* In HSIB - KHSIBHSS()               */

	public static final int RC_HYPERSWAP_SWAP_FAILED_KHSIB = 941;   /* In HSIB - HyperSwap Swap failed    */
	                                        /* in KHSIBHSS()                      */

	public static final int RC_HYPERSWAP_PURGE_FAILED_KHSIB = 942;   /* In HSIB - HyperSwap Purge failed   */
	                                         /* in KHSIBHSS()                      */

	public static final int RC_HYPERSWAP_TERMINATE_FAIL_KHSIB = 943;   /* In HSIB - HyperSwap Terminate      */
	                                           /* failed in KHSIBHST()               */

	public static final int RC_HYPERSWAP_START_FAILED_KHSIB = 944;   /* In HSIB - HyperSwap Start failed   */
	                                        /* in KHSIBHST                        */

	public static final int RC_INSUFFICIENT_BYTES = 945;   /* In HSIB - Insufficient bytes for   */
	                                   /* KHSIBHS call to return messages.   */

	public static final int RC_HSIB_NOT_RUNNING = 946;   /* HSIB not running                   */

	/**
	 * 947 reports a freeze failure raised while another KHSIB function was running.
	 */
	public static final int RC_HYPERSWAP_FREEZE_FAILED_KHSIB = 947;   /* Hyperswap Freeze failed for a      */
	                                         /* KHSIB function other than Freeze.  */

	public static final int RC_GLOBAL_POLICY_FUNCTION_CODE_FAILED = 948;   /* If one of the HS global policy     */
	                                                   /* KHSIB function codes fails.        */

	public static final int RC_NO_CCW_WORK = 950;   /* Return code of for FC 5 discovery  */

	/**
	 * Returned when the function code is below 1 or above 200.
	 */
	public static final int RC_INVALID_KPKG_REQUEST = 951;   /* From KUMUMRES when FC < 1 or > 200*/

	public static final int RC_PCI_DEVICE_NOT_IN_DEVICE_LIST = 970;   /* In KUMUPHLD, the device is not in  */
	                                         /* the device list                    */

	public static final int RC_SEVERE_ERROR_OCCURRED = 971;   /* In KUMUPPCI, in KUMUPT, see PetPSW */
	                                             /* for the RC from the KUMUPT call    */

	public static final int RC_RELEASE_REQD = 972;   /* In KUMUPSHU, Release function code */
	                                /* needed to release held functions   */

	public static final int RC_MEMORY_NOT_FREED = 973;   /* Some storage to be freed through   */
	                                   /* KUMUPSHU was not freed OR not in   */
	                                   /* KOUNMESHELD by hitme processing    */

	public static final int RC_DISCOVERY_INVALID_BITS = 975;   /* In KUMUPPDL, discovery requested   */
	                                      /* with controller bits 'and''d'      */
	                                      /* together resulting in invalid bits */
	                                      /* for the request.                   */

	public static final int RC_DCE_COUNT_EQ0_PCI = 980;   /* Event assumed pending (DceCount=0) */
	                                 /* In "PCI" function code             */

	public static final int RC_PCI_NOT_AVAILABLE_PCI = 981;   /* PCI function not available. PCI    */
	                                      /* function was missed in kupelmUrLr  */

	public static final int RC_NO_PCI_ELEMENTS_TO_RETURN_PCI = 982;   /* No PCI elements return when PCI    */
	                                              /* "poll" called                      */

	public static final int RC_PCI_LOST_EVENT_OCCURRED_PCI = 983;   /* Lost event occurred           hex 3d7        */

	/**
	 * The hex notes give the same value, for example 984 = 0x3D8 and 983 = 0x3D7.
	 */
	public static final int RC_PCI_RELEASE_REQUESTED_FUNCTION_WAS_NOT_HELD = 984;   /* Release requested function was     */
	                                                         /* not held              hex 3d8        */

	public static final int RC_PCI_HOLD_REQUESTED_FUNCTION_WAS_ALREADY_BEING_HELD = 985;   /* Hold requested function was        */
	                                                                   /* already being held    hex 3d9        */

	public static final int RC_NO_MORE_ROOM_IN_PCI_DEVICE_LIST = 986;   /* No more room in list of PCI        */
	                                              /* enabled devices       hex 3da        */

	public static final int RC_DEVICE_ALREADY_IN_LIST = 987;   /* Device already in list of devices  */
	                                 /* requested PCI function for         */
	                                 /* hex 3db                            */

	public static final int RC_STORAGE_NOT_AVAILABLE = 988;   /* Storage not available              */
	                                 /* hex 3dc                            */

	public static final int RC_INVLID_PARM_LIST_DIMEQ0 = 989;   /* PathRequest invalid from Admin     */
	                                    /* process in KUMUPPI                 */

	public static final int RC_NO_TCB_FOR_TASKNUM_KPUT = 990;   /* HOSTPUTs decription of tcb is      */
	                                       /* invalid                            */

	public static final int RC_UNACCOUNTED_ERROR = 998;   /* Other error not handled above.     */

	/**
	 * 999 is the highest return code.
	 */
	public static final int RC_ABEND_OCCURRED = 999;   /* Abend occurred                     */

}
