/*
 * Declares the string constants that name the web GUI's page requests, the actions it can submit
 * and the HTTP request parameters that go with them, so every class that builds or reads a request
 * uses one spelling. The interface has no methods: each field is implicitly public static final,
 * and a class that implements it can use the names without qualification. Each value is a
 * compile-time constant, so Java copies it into every class that reads it, and after a value
 * changes all of those classes must be recompiled. Several constants hold the same string and so
 * name the same request key.
 */
package com.ibm.storage.csm.gui.servlet;

/**
 * PageCommands
 *
 * Dictionary of the page request names and request parameter names
 * used when a client submits a request via the web.
 *
 **/

public interface PageCommands
{
    // PAGE_NAME attribute values that indicate which GUI page was requested.
    public static final String HEALTH_PAGE = "getHealth";
    /**
     * The string value, not the constant name, is what a request carries. Renaming a constant is
     * therefore harmless once its users compile, but editing a value changes the request itself.
     */
    public static final String SESSIONS_OVERVIEW_PAGE = "getSessions";
    public static final String STORAGE_SYSTEM_OVERVIEW = "getStorageSystemOverview";
    public static final String STORAGE_SYSTEM_DETAILS = "getStorageSystemDetails";
    /**
     * The constant name speaks of device status, but the value sent is the capitalized
     * "ServerDetails", like the two session pages after it. Code that matches on it depends on the
     * value as written.
     */
    public static final String STORAGE_DEVICE_STATUS_PAGE = "ServerDetails";
    public static final String SESSION_DETAIL_PAGE = "SessionDetails";
    public static final String SESSION_CG_DETAIL_PAGE = "SessionCGDetails";
    public static final String SESSION_ERROR_PAGE = "SessionErrors";
    public static final String SESSION_ROLE_VIEW_PAGE = "roleView";
    public static final String SESSION_PROGRESS_PAGE = "sessionProgress";
    public static final String SESSION_MESSAGES_PAGE = "SessionMessages";
    /**
     * The value is an action verb like the set commands further down, although it is listed with
     * the page names.
     */
    public static final String SESSION_SET_GROUP_NAME = "setGroupName"; 


    /**
     * Data-retrieval request names follow, most of them prefixed "get". Each value here is
     * distinct, so no two constants in this group can be mistaken for one another.
     */
    public static final String GET_ROLE_LIST = "getRoleList";
    public static final String GET_STORAGE_DEVICE_LIST = "getSSList";
    public static final String GET_STORAGE_ADVANCED_SETTINGS = "getStorageAdvancedSettings"; 
    public static final String GET_LSS_DEVICE_LIST = "getLSSList";
    /**
     * "getLSSList2" is a separate string from "getLSSList" above, so the two stand for two
     * different requests and both values must stay distinct.
     */
    public static final String GET_LSS_DEVICE_LIST2 = "getLSSList2";
    public static final String GET_VOL_DEVICE_LIST = "getVolumeList";
    public static final String GET_SESSION_STORAGE_DEVICE_LIST = "getSessionSSList";
    public static final String GET_SESSION_LSS_DEVICE_LIST = "getSessionLSSList";
    public static final String GET_SESSION_VOL_DEVICE_LIST = "getSessionVolumeList";
    public static final String GET_SESSION_TYPES = "getSessionTypes";
    public static final String CREATE_LOG_PACKAGE = "createLog";
    public static final String GET_LOG_LIST = "getLogList";
    public static final String CREATE_BACKUP_PACKAGE = "createBackup";
    public static final String GET_BACKUP_LIST = "getBackupList";
    public static final String GET_VOLUME_DETAIL = "getVolumeDetail";
    public static final String GET_PATH_OVERVIEW = "getPathOverview";
    /**
     * The name ends in CSM, but the value ends in "CSV" and mirrors SET_PORT_PAIRING_CSV below.
     * Anything that sends or compares this request sees "getPortPairingCSV".
     */
    public static final String GET_PORT_PAIRING_CSM = "getPortPairingCSV";
    
    public static final String SET_PORT_PAIRING_CSV = "setPortPairingCSV";
    
    public static final String GET_PATH_DETAILS = "getPathDetails";
    public static final String GET_CANDIDATE_PATHS = "getCandidatePaths";
    public static final String GET_SESSION_OPTIONS = "getSessionOptions";
    public static final String GET_CSM_SERVER_HOSTNAMES = "getCSMServerHostnames";
    public static final String GET_AVAILABLE_STORAGE_SYSTEM_TYPES = "getAvailableStorageSystemTypes";
    /**
     * The four PST copier constants hold four different strings, one each for enable, disable, add
     * a system and remove a system.
     */
    public static final String ENABLE_PST_COPIER = "enablePSTCopier"; 
    public static final String DISABLE_PST_COPIER = "disablePSTCopier"; 
    public static final String ADD_SYSTEM_TO_PST_COPIER = "addSystemToPSTCopier"; 
    public static final String REMOVE_SYSTEM_FROM_PST_COPIER = "removeSystemFromPSTCopier"; 

    
    /**
     * These names have no get or set prefix, and "Console" is capitalized unlike its neighbours.
     * Copy each value exactly as written when referring to it elsewhere.
     */
    public static final String LOG = "log";
    public static final String CONSOLE = "Console";
    public static final String DATA_EXPOSURE = "dataExposure";
    public static final String MANAGEMENT_SERVERS = "managementServers";
    public static final String PAIR_INFO = "pairInfo";
    public static final String GET_HEARTBEAT = "getHeartbeat";
    public static final String SET_HEARTBEAT = "setHeartbeat";
    /**
     * Holds the same string, "enabled", as ENABLED further down. Both constants therefore name one
     * request parameter, and changing only one of them would split them into two keys.
     */
    public static final String HEARTBEAT_ENABLED_PARM = "enabled";
      
    public static final String GET_LOCATIONS = "getLocations";
    public static final String GET_NUM_SITES = "getNumSites";
    public static final String GET_SESSION_IMAGE = "getSessionImage";
    public static final String GET_USERS_GROUPS = "getUsersAndGroups";
    public static final String GET_SESSIONS_USER_ACCESS = "getSessionsUserAccess";
    public static final String GET_USER_ACCESS = "getUserAccess";
    public static final String GET_DEFINED_USERS = "getDefinedUsers";
    public static final String REFRESH_CONSOLE = "refreshConsole";
    public static final String REFRESH_SESSION_CONSOLE = "refreshSessionConsole";
    public static final String ADMINISTRATION_INFO = "getAdministrationInfo"; // Used to get all information administration page might need.
    public static final String UPDATE_KEY = "updateKey"; // Used to update the license key
    /**
     * Most of the request names in this run start with "get", except REFRESH_CONSOLE,
     * REFRESH_SESSION_CONSOLE and UPDATE_KEY above and the set, export and copy entries at its
     * end.
     */
    public static final String GET_CONNECTION_DETAILS = "getConnectionDetails";
    public static final String GET_ALL_STORAGE_SYSTEMS = "getAllStorageSystems";
    public static final String GET_HOST_SYSTEMS = "getHostSystems";
    public static final String GET_SESSION_COPY_SETS = "getSessionCopySetsTable";
    public static final String GET_CONNECTED_HOST_TYPES = "getConnectedHostSystemTypes";
    public static final String SET_HARDWARE_CG_NAMES = "setHardwareCGNames";
    public static final String EXPORT_LICENSE_FILE = "exportLicense";
    public static final String COPY_LICENSE = "copyLicense";
    
    public static final String SYNC_SERVER = "syncServer";
    /**
     * The e-mail recipient, SMTP server and SNMP manager entries come as get, set, remove and (for
     * SMTP and SNMP) test operations. A new operation needs a string that collides with no other
     * value in this interface, because two constants holding the same string cannot be told apart
     * at run time.
     */
    public static final String GET_EMAIL_RECIPIENT = "getEmailRecipient";
    public static final String SET_EMAIL_RECIPIENT = "setEmailRecipient";
    public static final String GET_SMTP_SERVER = "getSmtpServer";
    public static final String SET_SMTP_SERVER = "setSmtpServer";
    public static final String TEST_SMTP_SERVER = "testSmtpServer";
    public static final String REMOVE_EMAIL_RECIPIENT = "removeEmailRecipient";
    public static final String REMOVE_SMTP_SERVER = "removeSmtpServer";
    public static final String GET_SNMP_MANAGER = "getSnmpManager";
    public static final String SET_SNMP_MANAGER = "setSnmpManager";
    public static final String TEST_SNMP_MANAGER = "testSnmpManager";
    public static final String REMOVE_SNMP_MANAGER = "removeSnmpManager";
    
    // Generic pages for running a command and querying a task.
    public static final String COMMAND_PAGE = "command";
    public static final String QUERY_TASK_PAGE = "query";

    // Names of the HTTP request parameters that may accompany a request.
    public static final String QUERY_ID = "id";  
    /**
     * This is the parameter whose value is one of the page or action strings above, as the comment
     * at the top of the page list says. For example, a request carrying cmd=getHealth selects
     * HEALTH_PAGE.
     */
    public static final String PAGE_NAME = "cmd";
    /**
     * Sits among the parameter names, but its value reads like an action name rather than a
     * parameter key.
     */
    public static final String QUERY_ALL_COMMANDS = "queryAllCommands"; 
    
    /**
     * Holds "device", the same string as STORAGE_DEVICE_NAME in the settings group below, so both
     * constants refer to one request parameter.
     */
    public static final String DEVICE_NAME = "device";
    public static final String CONNECTION_NAME = "connectionName";
    public static final String STORAGE_SYSTEM_NAME = "storageSystemName";
    public static final String SESSION_NAME = "session";
    public static final String ROLE_NAME = "role";
    public static final String LSS_NAME = "lss";
    public static final String VOLUME_NAME = "volume";
    public static final String SINGLE_VOL = "single";
    public static final String SORT_KEY = "sort";
    /**
     * "start" is also the value of RPO_START, so the pair start and the RPO start read the same
     * parameter key.
     */
    public static final String PAIR_START = "start";
    public static final String PAIR_STOP = "stop";
    public static final String COMMAND_NAME = "commandName";
    public static final String TABLE_KEY = "tableKey";
    public static final String MAX = "max";
    public static final String ACCESS_LEVEL = "accessLevel";
    public static final String SESSION_TABLE = "sessionTable";
    public static final String USER_TABLE = "userTable";
    public static final String GROUP = "group";
    public static final String SORT_DIRECTION = "sortDirection";
    public static final String PRIMARY_SORT = "primarySort";
    public static final String SECONDARY_SORT = "secondarySort";
    public static final String DEVICE_IDS = "ids";
    public static final String SESSION_DESCRIPTION = "description";
    public static final String SESSION_TYPE = "sessionType";
    public static final String SESSION_GROUP_NAME = "groupName";
    public static final String SESSION_GROUP_NAME_REMOVE = "isRemoval";
    public static final String DEVICE_TYPE = "deviceType";
    public static final String DEVICE_TYPE_ESS = "ESS";
    public static final String DEVICE_TYPE_SVC = "SVC";
    public static final String DEVICE_TYPE_XIV = "XIV";
    public static final String DEVICE_TYPE_ALL = "All";
    /**
     * The constant named COMMAND holds "type", not "cmd". The page selector is PAGE_NAME, so these
     * two constants must not be swapped.
     */
    public static final String COMMAND = "type";


    // These commands are used to differentiate between GUI actions
    public static final String REMOVE_SESSION           = "removeSession";
    /**
     * Action names begin here. Most are camel-case verbs, and ADD_ESS_STORAGE_DEVICE,
     * ADD_SVC_STORAGE_DEVICE and the XIV and HMC entries each carry their own separate string.
     */
    public static final String CREATE_SESSION           = "createSession";
    public static final String ADD_ESS_STORAGE_DEVICE   = "addESSStorageDevice";
    public static final String ADD_SVC_STORAGE_DEVICE   = "addSVCStorageDevice";
    public static final String ADD_HMC_STORAGE_DEVICE   = "addHMCDevice";
    public static final String ADD_XIV_STORAGE_CONNECTION   = "addXIVStorageConnection";
    public static final String REMOVE_STORAGE_DEVICE    = "removeStorageDevice";
    public static final String REMOVE_STORAGE_CONNECTION    = "removeStorageConnection";
    public static final String RECONNECT_STORAGE_DEVICE = "reconnectStorageDevice";
    public static final String MATCH_COPY_SETS          = "matchCopySets";
    /**
     * "multiMatchCopySets" and "matchCopySets" are distinct strings, so they remain two separate
     * actions.
     */
    public static final String MULTI_MATCH_COPY_SETS    = "multiMatchCopySets";
    public static final String ADD_COPY_SETS            = "addCopySets";
    public static final String REMOVE_COPY_SETS         = "removeCopySets";
    public static final String SESSION_ACTION = "sessionAction"; // Use for all session actions
    public static final String GET_SESSION_CS_LIST = "getSessionCopySetsList";
    public static final String GET_SESSION_CS_LIST_TABLE = "getSessionCopySetsListTable";
    public static final String MODIFY_SESSION_OPTIONS = "modifySessionOptions";
    public static final String RUN_PATHS_COMMAND = "paths";
    /**
     * This value ends in "Command", as do CHECK_SESSION_COMMAND and the two check-remove entries
     * further down. The HA actions that follow do not end that way.
     */
    public static final String CHECK_HA_COMMAND = "checkHACommand";
    public static final String HA_RECONNECT = "haReconnect";
    public static final String HA_SET_STAND_BY = "haSetStandBy";
    public static final String HA_TAKEOVER = "haTakeOver";
    public static final String HA_DEFINE_STAND_BY = "haDefineStandBy";
    public static final String HA_REMOVE_SERVER = "haRemoveServer";
    public static final String HA_REMOVE_ACTIVE_SERVER = "haRemoveActiveServer";
    public static final String REMOVE_PATH = "removePath";
    /**
     * The constant name says config refresh, but the value sent is "refreshStorageDevice".
     */
    public static final String REFRESH_CONFIG = "refreshStorageDevice"; // Used to trigger config refresh from GUI
   
    public static final String MATCH_VOLS_BY_FILTER = "matchVolumesWithFilter";
    public static final String PROTECT_VOLUMES = "protectVolumes";
    public static final String CHECK_SESSION_COMMAND = "checkSessionCommand";
    
    public static final String SUBMIT_SNAP_GROUPS_COMMAND = "submitSnapGroupCommand";
    public static final String GET_SNAPSHOT_GROUP_SPECIFICS = "getSnapshotSpecifics";
    public static final String GET_VOLS_IN_LSS = "getVolumesInLSS";
    public static final String MODIFY_LOCATION = "modifyLocation";
    public static final String GET_SITE_NAMES = "getSiteNames";
    public static final String CHANGE_SESSION_LOCATION = "changeSessionLocation";
    
    // Used to add user access to a session.  The user specifies the session(s), the user to be given access, and their level of access.
    public static final String SET_ACCESS_RIGHTS  = "setAccessRights";
    
    // Used in the context of a particular session to be managed.  It sets the access right for a particular user for this session.
    public static final String SET_USER_ACCESS_RIGHTS  = "setUserAccessRights";
    
    /**
     * The names and values differ here. REMOVE_ACCESS sends "removeUserAccess", and DELETE_ACCESS
     * sends "deleteUser".
     */
    public static final String REMOVE_ACCESS = "removeUserAccess";
    public static final String DELETE_ACCESS = "deleteUser";
    public static final String CREATE_USER = "createUser";
    public static final String CHANGE_PASSWORD = "changePassword";
    public static final String EXPORT_CSV = "exportCSV";
    public static final String CSV_IMPORT = "csvImport";
    public static final String CSV_REMOVE_IMPORT = "csvRemoveImport";
    public static final String REQUERY_PAIR_STATES = "requeryPairStates";
    
    public static final String UPDATE_ESS_DIRECT_CONNECTION = "updateESSDirectConnection";   
    public static final String UPDATE_SVC_DIRECT_CONNECTION = "updateSVCDirectConnection";  
    public static final String UPDATE_HMC_CONNECTION        = "updateHMCConnection";       
    public static final String UPDATE_XIV_CONNECTION        = "updateXIVConnection";       
    public static final String REMOVE_ZOS_STORAGE_SYSTEM    = "removeZOSStorageSystem";   
    /**
     * QUERY_ZOS_CANDIDATES sends a "get" value, and ADD_ZOS_CANDIDATE below sends the plural
     * "addZOSCandidates"; match on these values as written.
     */
    public static final String QUERY_ZOS_CANDIDATES = "getZOSCandidates";
    public static final String ADD_ZOS_CANDIDATE = "addZOSCandidates";
    public static final String REMOVE_STORAGE_SYSTEM = "removeStorageSystem";
    public static final String GET_VOLUMES = "getVolumes";
    public static final String ADD_HOST_SYSTEM = "addHostSystem";
    public static final String REMOVE_HOST_SYSTEM = "removeHostSystem";
    public static final String UPDATE_HOST_SYSTEM = "updateHostSystem";
    public static final String REMOVE_SESSION_ASSOCIATION = "removeSessionAssociation";
    /**
     * Both check-remove values end in "Command", which sets them apart from the plain
     * REMOVE_SESSION_ASSOCIATION and REMOVE_HOST_SYSTEM actions beside them.
     */
    public static final String CHECK_REMOVE_SESSION_ASSOCIATION = "checkRemoveSessionAssociationCommand";
    public static final String CHECK_REMOVE_HOST_SYSTEM = "checkRemoveHostSystemCommand";
    public static final String SET_HOST_SYSTEM_ACTIVATION = "setHostSystemActivation";
    public static final String EXPORT_RPO = "exportRPOData";
    public static final String GET_LDAP_CONFIG = "getLDAPConfig";
    public static final String TEST_LDAP_CONFIG = "testLDAPConfig";
    public static final String SET_LDAP_CONFIG = "setLDAPConfig";
    public static final String REMOVE_LDAP_CONFIG = "removeLDAPConfig";
    public static final String LDAP_ACTIVEDIRECTORY = "activeDirectory";
    public static final String LDAP_BASEDN = "baseDN";
    public static final String LDAP_BINDDN = "bindDN";
    /**
     * Holds "password", the same string as PASSWORD in the settings group below, so the LDAP form
     * and the user form use one parameter key.
     */
    public static final String LDAP_PASSWORD = "password";
    public static final String LDAP_SSL_FILE = "sslFile";
    public static final String LDAP_HOSTS = "hosts";
    public static final String LDAP_ADVANCED = "advanced";
    public static final String LDAP_RAW_XML = "rawXml";
    public static final String ALERT_REPLY_TO_ADDRESS = "replyToAddress";
    public static final String ALERT_MAIL_SERVER = "mailServer";
    /**
     * Holds "port", the same string as PORT in the settings group below, so both constants name
     * one request parameter.
     */
    public static final String ALERT_PORT = "port";
    public static final String ALERT_GLOBAL_ADDRESS = "globalAddress";
    public static final String ALERT_HOSTNAME = "hostname";
    public static final String LICENSE_CHECK_LICENSE_KEY = "checkLicenseKey";
    public static final String LICENSE_KEY_STRING = "licenseKeyString";
    
    
    /*
     * Used to detect if GUI has processed a new table or is sending a resent command from pressing back
     * on the browser. 
     */
    public static final String CACHED_TABLE_REQUEST = "cachedTableRequest";

    /*
     * Request parameter names for storage device, user and session settings
     */
    public static final String STORAGE_DEVICE_NAME = "device";
    /**
     * Unlike most lines in this interface, this one and the options further down are written
     * without spaces around "=", which does not change their values.
     */
    public static final String SUBSYSTEM_TYPE="subsystemType";
    /**
     * Cluster connection settings come as a pair, one for cluster 0 and one for cluster 1. Each
     * pair has its own IP, port, user name and password key, and the digit in each value matches
     * the digit in its constant name.
     */
    public static final String CLUSTER_0_IP = "cluster0IP";
    public static final String CLUSTER_1_IP = "cluster1IP";
    public static final String CLUSTER_0_PORT = "cluster0Port";
    public static final String CLUSTER_1_PORT = "cluster1Port";
    public static final String CLUSTER_0_USERNAME = "cluster0UserName";
    public static final String CLUSTER_1_USERNAME = "cluster1UserName";
    public static final String CLUSTER_0_PASSWORD = "cluster0Password";
    public static final String CLUSTER_1_PASSWORD = "cluster1Password";
    public static final String ICAT_SERVER = "ICATServer";
    public static final String USER_NAME = "userName";
    public static final String IS_GROUP = "isGroup";
    public static final String PASSWORD = "password";
    public static final String CURR_PASSWORD = "currPassword";
    public static final String NEW_PASSWORD = "newPassword";
    public static final String PORT = "port";
    public static final String IP = "ip";
    public static final String HOST_TYPE = "hostType";
    public static final String CERT_FILE = "certFile";
    public static final String ACTION = "action";
    public static final String FIELD_NAMES="fieldNames";
    public static final String FILTER="filter";
    public static final String FORCE="force";
    public static final String SOFT="soft";
    public static final String SOURCE_LSS="srcLSS";
    public static final String TARGET_LSS="tgtLSS";
    public static final String SOURCE_PORTS="srcPorts";
    public static final String TARGET_PORTS="tgtPorts";
    /**
     * Each value is a prefix followed by the lowercased site pair from the name; for example,
     * CONS_GROUP_H2_J1 becomes "consGrouph2j1". The consistency group, drain time and C interval
     * sets each have six pairs. The WLT and SLT sets have seven, because they add H1_H2.
     */
    public static final String CONS_GROUP_H2_J1="consGrouph2j1";
    public static final String CONS_GROUP_H1_J2="consGrouph1j2";
    public static final String CONS_GROUP_H1_J3="consGrouph1j3";
    public static final String CONS_GROUP_H2_J3="consGrouph2j3";	
    public static final String CONS_GROUP_H3_J1="consGrouph3j1";	
    public static final String CONS_GROUP_H3_J2="consGrouph3j2";
    /**
     * The WLT keys use the prefix "wlt" and the SLT keys use "slt", each followed by the same
     * lowercased pair. For example, WLT_INTERVAL_TIME_H1_H2 becomes "wlth1h2".
     */
    public static final String WLT_INTERVAL_TIME_H2_J1="wlth2j1";
    public static final String WLT_INTERVAL_TIME_H1_J2="wlth1j2";
    public static final String WLT_INTERVAL_TIME_H1_J3="wlth1j3";
    public static final String WLT_INTERVAL_TIME_H2_J3="wlth2j3";
    public static final String WLT_INTERVAL_TIME_H1_H2="wlth1h2";
    public static final String WLT_INTERVAL_TIME_H3_J1="wlth3j1";
    public static final String WLT_INTERVAL_TIME_H3_J2="wlth3j2";
    public static final String SLT_INTERVAL_TIME_H2_J1="slth2j1";
    public static final String SLT_INTERVAL_TIME_H1_J2="slth1j2";
    public static final String SLT_INTERVAL_TIME_H1_J3="slth1j3";
    public static final String SLT_INTERVAL_TIME_H2_J3="slth2j3";
    public static final String SLT_INTERVAL_TIME_H1_H2="slth1h2";
    public static final String SLT_INTERVAL_TIME_H3_J1="slth3j1";
    public static final String SLT_INTERVAL_TIME_H3_J2="slth3j2";
    public static final String DRAIN_TIME_H2_J1="drainTimeh2j1";
    public static final String DRAIN_TIME_H1_J2="drainTimeh1j2";
    public static final String DRAIN_TIME_H1_J3="drainTimeh1j3";
    public static final String DRAIN_TIME_H2_J3="drainTimeh2j3";
    public static final String DRAIN_TIME_H3_J1="drainTimeh3j1";
    public static final String DRAIN_TIME_H3_J2="drainTimeh3j2";
    public static final String C_INTERVAL_H2_J1="cIntervalh2j1";
    public static final String C_INTERVAL_H1_J2="cIntervalh1j2";
    public static final String C_INTERVAL_H1_J3="cIntervalh1j3";
    public static final String C_INTERVAL_H2_J3="cIntervalh2j3";
    public static final String C_INTERVAL_H3_J1="cIntervalh3j1";
    public static final String C_INTERVAL_H3_J2="cIntervalh3j2";
    /**
     * The FC option values are short forms. FC_FAIL sends "failFC", and FC_PMIR sends "pmir".
     */
    public static final String FC_INCREMENTAL="incremental";
    public static final String FC_PERSISTENT="persistent";
    public static final String FC_NBGC="nbgc";
    public static final String FC_FAIL="failFC";
    public static final String FC_ALLOW_PPRC="allowPPRC";
    public static final String FC_PMIR="pmir";
    /**
     * The HSIB capable and enabled keys each have an unsuffixed form plus three pair forms, h1h2,
     * h1h3 and h2h3, appended in lowercase. ENABLE_HARDENED_FREEZE below follows the same layout.
     */
    public static final String HSIB_CAPABLE="hsibCapable";
    public static final String HSIB_CAPABLE_H1H2="hsibCapableh1h2";
    public static final String HSIB_CAPABLE_H1H3="hsibCapableh1h3";
    public static final String HSIB_CAPABLE_H2H3="hsibCapableh2h3";
    public static final String HSIB_ENABLED="hsibEnabled";
    public static final String HSIB_ENABLED_H1H2="hsibEnabledh1h2";
    public static final String HSIB_ENABLED_H1H3="hsibEnabledh1h3";
    public static final String HSIB_ENABLED_H2H3="hsibEnabledh2h3";
    public static final String CONF_DATA_LOAD="confDataLoad";
    public static final String PLANNED_SWAP="plannedSwap";
    public static final String UNPLANNED_SWAP="unplannedSwap";
    public static final String MANAGE_OPENSWAP = "manageOpenswap";
    public static final String OPENSWAP_ENABLED = "openswapEnabled";

    /**
     * The value "serverAd" is shorter than the constant name, so a text search for the request key
     * has to use that exact string.
     */
    public static final String SERVER_ADDRESS = "serverAd";
    public static final String COMMAND_TEXT="cmdText";
    public static final String LOCATION = "location";
    public static final String SESSION_SITES = "sites";
    public static final String SITE_NAME = "site";
    public static final String LAST_MESSAGE_ID = "lastMessageId";
    
    public static final String RESET_SECONDARY_RESERVE = "resetReserve";
    
    public static final String FREEZE_STOP = "freezeStop";

    /**
     * The SVC FlashCopy values mix styles: "SVCFC", "SVC_INCR", "seqSVCFC" and "svcIP". Each must
     * be copied exactly as written.
     */
    public static final String SVC_FC = "SVCFC";
    public static final String SVC_FC_INCR = "SVC_INCR";
    public static final String SVC_FC_SEQ ="seqSVCFC";
    public static final String SVC_IP = "svcIP";

    public static final String SVC_CV_ENABLE_CHANGE_VOLUME = "SVC_CHG_VOL";
    public static final String SVC_ENABLE_AUTO_RESTART = "SVC_AUTO_RESTART";
    public static final String SVC_RESTART_DELAY = "SVC_RESTART_DELAY";
    /**
     * Unlike the three SVC keys above it, this value has no "SVC_" prefix and is just
     * "CYC_PERIOD".
     */
    public static final String SVC_CV_CYCLE_PERIOD = "CYC_PERIOD";

    public static final String FAIL_IF_TGT_ONLINE = "failTgtOnline";
    /**
     * KEY, TRY_BUY_KEY and KEY_FILE hold three different strings, so a request can carry each of
     * them separately.
     */
    public static final String KEY = "key";
    public static final String TRY_BUY_KEY = "tryAndBuyKey";
    public static final String KEY_FILE = "keyFile";
    /**
     * Holds "id", the same string as QUERY_ID, so both constants read one request parameter.
     */
    public static final String ID = "id";
    public static final String SNAP_GROUP_ARG = "snapGroup";
    /**
     * "snapGroups" differs from SNAP_GROUP_ARG only by its final letter, so the single and plural
     * arguments are separate keys.
     */
    public static final String SNAP_GROUPS_ARG = "snapGroups";
    public static final String SNAP_PRIORITY = "snapPriority";

    public static final String OPTIONS_ARG = "options";
    public static final String RPO = "rpo";
    public static final String SCHEDULE = "schedule";
    /**
     * The value "rfjar" is much shorter than the constant name; search for the constant rather
     * than for words in its name.
     */
    public static final String REFLASH_AFTER_RECOVER = "rfjar";
    public static final String ENABLE_HARDENED_FREEZE = "enableHardenedFreeze";
    public static final String ENABLE_HARDENED_FREEZE_H1H2 = "enableHardenedFreezeh1h2";
    public static final String ENABLE_HARDENED_FREEZE_H1H3 = "enableHardenedFreezeh1h3";
    public static final String ENABLE_HARDENED_FREEZE_H2H3 = "enableHardenedFreezeh2h3";
    /**
     * The RPO constraint keys are short generic words. RPO_START shares "start" with PAIR_START,
     * and RPO_END holds "end".
     */
    public static final String RPO_CONSTRAINTS = "rpoConstraints";
    public static final String RPO_SEQUENCE = "seq";
    public static final String RPO_DATA_TYPE = "dataType";
    public static final String RPO_START = "start";
    public static final String RPO_END = "end";
    public static final String ENABLED = "enabled";
    public static final String ZOS_SESSION_ASSOCIATION = "zosAssociation";
    /**
     * The name ends in AUTO, but the value sent is "hyperswapPriorityOption". HYPERSWAP_PRIORITY
     * below holds "hyperswapPriority".
     */
    public static final String HYPERSWAP_PRIORITY_AUTO = "hyperswapPriorityOption";
    public static final String HYPERSWAP_PRIORITY = "hyperswapPriority";

    /**
     * Each of these six values is the same as its constant name, in uppercase. The lowercased
     * letter-digit forms h1, h2, h3, j1, j2 and j3 appear as suffixes in the interval and option
     * keys above.
     */
    public static final String H1 = "H1";
    public static final String H2 = "H2";
    public static final String T1 = "T1";
    public static final String T2 = "T2";
    public static final String J1 = "J1";
    public static final String J2 = "J2";

    /**
     * The value is the generic word "content". No other constant in this interface shares it.
     */
    public static final String PORT_PAIRING_CONTENT = "content";
}
