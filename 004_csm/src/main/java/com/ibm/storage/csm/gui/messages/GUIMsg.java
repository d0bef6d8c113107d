package com.ibm.storage.csm.gui.messages;

/**
 * 
 * This is the class to hold message keys. All message keys in GUI should be
 * here. This will be the only access to these keys elsewhere.
 */
public abstract class GUIMsg {

	/*
	 * The resource bundle containing the CGMessages_xx files for localization
	 * and messages
	 */
	public static final String GUI_MSG_FILE = "CGMessages";

	/* Message IDs follow the convention of a 3 letter product id followed by a single letter
	 * component id, followed by a 4 digit error code and a message type letter */
	public static final String PRODUCT_ID = "IWN";
	/**
	 * Placed between the product id and the four digits of every key.
	 */
	public static final String COMPONENT_ID = "G";
	/**
	 * Evaluates to "IWNG", so INVALID_CREDENTIALS is "IWNG0001E". Changing either part renames
	 * every key at once, and the CGMessages entries are looked up by these values.
	 */
	public static final String ID = PRODUCT_ID + COMPONENT_ID;
	
	/**
	 * The type letter is always the last character of a key, after the four digits.
	 */
	public static final String ERROR = "E";
	public static final String INFO = "I"; 
	public static final String WARNING = "W";
	
	/* LOGIN_MNGR */
	
	/** Login results */
	public static final String INVALID_CREDENTIALS = ID + "0001" + ERROR; 
	public static final String LOGGED_OUT = ID + "0002" + INFO;			
	public static final String NO_SERVER_CONTACT = ID + "0003" + ERROR;	 
	
	/* SERVLET */

	/** Messages associated with logins */
	public static final String USER_SUCCESSFULLY_AUTHENTICATED = ID + "1000" + INFO;
	/**
	 * The 1000 block repeats the login outcomes of 0001-0003 under separate servlet keys; both
	 * sets exist side by side.
	 */
	public static final String USER_CREDENTIALS_INVALID = ID + "1001" + ERROR;
	public static final String USER_LOGGED_OUT = ID + "1002" + INFO;
	
	/** Messages associated with the client connection and configuration */
	public static final String CLIENT_CANT_CONNECT = ID + "2004" + ERROR;
	/**
	 * The first digit of the code marks the area: 0 login, 1 servlet login, 2 client connection, 3
	 * sessions and copy sets, 4 paths, 5 request data, 6 admin, 9 general.
	 */
	public static final String CLIENT_CONFIGURATION_ERROR = ID + "2005" + ERROR;
	
	/** Messages associated with retrieving a list of sessions */
	public static final String SESSION_QUERY_SUCCESS = ID + "3000" + INFO;
	public static final String SESSION_NOT_FOUND = ID + "3001" + ERROR;
	public static final String TASK_NOT_FOUND = ID + "3002" + ERROR;
	public static final String DEVICE_NOT_FOUND = ID + "3003" + ERROR;
	public static final String CONNECTION_NOT_FOUND = ID + "3004" + ERROR;
	public static final String NO_AVAILABLE_SESSIONS = ID + "3005" + ERROR;
	
	/** Messages associated with applying a copy set to a session */
	public static final String COPYSET_MATCH_SUCCESSFUL = ID + "3500" + INFO;
	public static final String COPYSET_MATCH_TYPES_INCOMPATIBLE = ID + "3501" + ERROR;
	/**
	 * Built with WARNING, so the key is "IWNG3502W".
	 */
	public static final String PROTECTING_ZERO_VOLUMES = ID + "3502" + WARNING;
	
 	/** Messages associated with a path query*/
	public static final String PATH_QUERY_SUCCESS = ID + "4000" + INFO;
	public static final String PATH_ERROR = ID + "4001" + ERROR;
	public static final String PATH_TARGET_NO_WWNN = ID + "4002" + ERROR;
	
	/** Messages associated with a path operation */
	public static final String PATH_COMMAND_SUCCEEDED = ID + "4003" + INFO;
	/**
	 * Path operations continue the 4000 block used by path queries, and 4010-4014 follow below, so
	 * a new 40xx code must avoid all of 4000-4005 and 4010-4014.
	 */
	public static final String PATH_COMMAND_FAILED = ID + "4004" + ERROR;
	public static final String PATH_COMMAND_NO_CHANGE = ID + "4005" + WARNING;
	
	/** Messages associated with setting volume or ess locatons */
	public static final String SET_LOCATIONS_SUCCEEDED = ID + "4010" + INFO;
	public static final String SET_LOCATIONS_FAILED = ID + "4011" + ERROR;
	
	/** Messages associated with setting Z candidate hint */
	public static final String ADD_Z_CANDIDATE_SUCCESS = ID + "4012" + INFO;
	public static final String ADD_Z_CANDIDATE_FAILED = ID + "4013" + ERROR;
	public static final String ADD_Z_CANDIDATE_WARNING = ID + "4014" + WARNING;
	
	/** Messages associated with missing data in the request */
	public static final String NULL_MAP = ID + "5000" + ERROR;
	/**
	 * Every 50xx key reports a missing or unusable part of a request and carries the ERROR letter.
	 */
	public static final String NULL_REQEST = ID + "5001" + ERROR;
	public static final String NULL_DEVICE_NAME = ID + "5002" + ERROR;
	public static final String NULL_SESSION_NAME = ID + "5003" + ERROR;
	public static final String NULL_ROLE_PAIR_NAME = ID + "5004" + ERROR;
	public static final String NULL_TASK_ID = ID + "5005" + ERROR;
	public static final String UNRECOGNIZED_REQUEST = ID + "5006" + ERROR;
	public static final String NULL_WIZARD_REQUEST  = ID + "5007" + ERROR;
	public static final String UNRECOGNIZED_WIZARD_REQEUST = ID + "5008" + ERROR;
	public static final String NULL_WIZARD_PAGE_NAME = ID + "5009" + ERROR; 
	public static final String UNRECOGNIZED_WIZARD_PAGE_NAME = ID + "5010" + ERROR;
	public static final String NULL_COMMAND = ID + "5011" + ERROR;
	public static final String NULL_COMMAND_SESSION_NAME = ID + "5012" + ERROR;
	public static final String NULL_COMMAND_DEVICE_NAME = ID + "5013" + ERROR;
	public static final String INADEQUATE_ADD_ESS_INFO = ID + "5014" + ERROR;
	public static final String INADEQUATE_ADD_SVC_INFO = ID + "5015" + ERROR;
	public static final String INADEQUATE_MODIFY_ESS_INFO = ID + "5016" + ERROR;
	public static final String INADEQUATE_MODIFY_SVC_INFO = ID + "5017" + ERROR;
	public static final String UNRECOGNIZED_COMMAND = ID + "5018" + ERROR;
	public static final String NULL_COMMAND_SESSION_TYPE = ID + "5019" + ERROR;
	public static final String NULL_COPY_SETS = ID + "5020" + ERROR;
	public static final String NULL_VOLUME_NAME = ID + "5021" + ERROR;
	public static final String NULL_FORCE_ARG = ID + "5022" + ERROR;
	public static final String NULL_FILTER = ID + "5023" + ERROR;
	public static final String INVALID_DEVICE_TYPE = ID + "5024" + ERROR;
	public static final String NULL_SOURCE_LSS = ID + "5025" + ERROR; 
	public static final String NULL_TARGET_LSS = ID + "5026" + ERROR;
	public static final String NULL_PAGE_FACTORY_RESPONSE = ID + "5027" + ERROR;
	public static final String NULL_LSS_PARAMETER = ID + "5028" + ERROR;
	public static final String INADEQUATE_COMMAND_ARGS = ID + "5029" + ERROR;
	public static final String NON_NUMERIC_MAX = ID + "5030" + ERROR;
	/**
	 * The highest code in this block is 5031, so the next free one is 5032.
	 */
	public static final String INVALID_LSS_PARAMETER = ID + "5031" + ERROR;
	
	/** Messages associated with admin requests */
	public static final String USER_QUERY_ERROR = ID + "6000" + ERROR;
	public static final String USER_QUERY_SUCCESS = ID + "6001" + INFO;
	public static final String NO_USERS_OR_GROUPS_FOUND = ID + "6002" + ERROR;
	public static final String USER_CONTROL_LIST_ERROR = ID + "6003" + ERROR;
	public static final String SET_ACCESS_ERROR = ID + "6004" + ERROR;
	public static final String SET_ACCESS_WARNING = ID + "6005" + WARNING;
	public static final String SET_ACCESS_SUCCESS = ID + "6006" + INFO;
	public static final String NULL_USER_NAME = ID + "6007" + ERROR;
	public static final String NULL_GROUP = ID + "6008" + ERROR;
	public static final String NULL_SESSION_TABLE_KEY = ID + "6009" + ERROR;
	public static final String NULL_USER_TABLE_KEY = ID + "6010" + ERROR;
	public static final String NULL_ACCESS_LEVEL = ID + "6011" + ERROR;
	public static final String INSUFFICIENT_PERMISSIONS = ID + "6012" + ERROR;
	public static final String ALLOW_FC_TO_PPRC_PROMPT = ID + "6013" + WARNING;
	public static final String NO_TABLE_EXISTS = ID + "6014" + ERROR;
	public static final String NON_INTEGER_PARAMETER = ID + "6015" + ERROR;
	public static final String NULL_PASSWORD = ID + "6016" + ERROR;
	public static final String INVALID_ACCESS_LEVEL = ID + "6017" + ERROR;
	
	/** Messages associated with exporting copy sets and host input */
	public static final String EXPORT_CS_CSM_EXCEPTION = ID + "6020" + ERROR;
    /**
     * The 60xx block is shared by admin, export, host query, LDAP, SNMP and port pairing keys, so
     * a new 60xx code has to be checked against all of them.
     */
    public static final String EXPORT_CS_IOEXCEPTION = ID + "6021" + ERROR; 
	public static final String LENGTH_EXCEEDED = ID + "6022" + ERROR;
	public static final String INVALID_HOST_TYPE = ID + "6023" + ERROR;

	/* Messages associated with host query */
	public static final String HOST_QUERY_SUCCESS = ID + "6024" + INFO;
	
	/* Messages associated with LDAP, SNMP and port pairing config */
	public static final String LDAP_CONFIG_SUCCESS = ID + "6025" + INFO;
	public static final String LDAP_CONFIG_ERROR = ID + "6026" + ERROR;
	/**
	 * Codes need not be consecutive: 6027 has no key in this class.
	 */
	public static final String SNMP_CONFIG_ERROR = ID + "6028" + ERROR;
	public static final String PORT_PAIRING_CONFIG_ERROR = ID + "6029" + ERROR;
	
	/** Other Messages */
	public static final String SERVLET_ERROR = ID + "9994" + ERROR;
	/**
	 * The 99xx block holds general errors; 9994 is the lowest code used here.
	 */
	public static final String NETWORK_ERROR = ID + "9995" + ERROR;
	public static final String SERVER_ERROR = ID + "9996" + ERROR;
	public static final String SERVER_INVALID_DATA = ID + "9997" + ERROR;
	public static final String INTERNAL_ERROR = ID + "9998" + ERROR;
	/**
	 * "IWNG9999E", the highest code four digits allow.
	 */
	public static final String UNKNOWN_ERROR = ID + "9999" + ERROR;
}
