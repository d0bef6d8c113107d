package com.ibm.ess.api.client.hyperswap;

public interface HSIBConstants
{
	/**
	 * Response codes (1 to 53) and function codes (100 to 190) do not overlap. Each code has a
	 * matching _STR label for messages.
	 */
	public static final int HSRP_RESPONSE_CODE_LOAD_STATUS = 1;
    public static final String HSRP_RESPONSE_CODE_LOAD_STATUS_STR = "Load status";
	public static final int HSRP_RESPONSE_CODE_SWAP_STATUS = 3;
    public static final String HSRP_RESPONSE_CODE_SWAP_STATUS_STR = "Swap status";
	public static final int HSRP_RESPONSE_CODE_PURGE_STATUS = 4;
    public static final String HSRP_RESPONSE_CODE_PURGE_STATUS_STR = "Purge status";
	public static final int HSRP_RESPONSE_CODE_ENABLE = 21;
    public static final String HSRP_RESPONSE_CODE_ENABLE_STR = "HyperSwap Enabled status";
	public static final int HSRP_RESPONSE_CODE_DISABLE = 20;
    public static final String HSRP_RESPONSE_CODE_DISABLE_STR = "HyperSwap Disabled status";
	public static final int HSRP_RESPONSE_CODE_PING = 22;
    public static final String HSRP_RESPONSE_CODE_PING_STR = "Ping response status";
	public static final int HSRP_RESPONSE_CODE_LOAD = 23;
    public static final String HSRP_RESPONSE_CODE_LOAD_STR = "Load";
	public static final int HSRP_RESPONSE_CODE_PING_RESPONSE = 33;
    public static final String HSRP_RESPONSE_CODE_PING_RESPONSE_STR = "ping response csm initiated";
    /**
     * This label has no numeric code of its own in this interface.
     */
    public static final String HSRP_RESPONSE_CODE_PING_UNSOLICITED_RESPONSE_STR = "ping response ios initiated";
	public static final int HSRP_RESPONSE_CODE_LOAD_TEST = 34;
    public static final String HSRP_RESPONSE_CODE_LOAD_TEST_STR = "load test";
	public static final int HSRP_RESPONSE_CODE_SUSPEND_STATUS = 35;
    public static final String HSRP_RESPONSE_CODE_SUSPEND_STATUS_STR = "IOS suspend response";
	/**
	 * Declared as byte, unlike the other codes. 0x2C is 44 and widens unchanged when compared with
	 * an int.
	 */
	public static final byte HSRP_RESPONSE_CODE_LINK_STATUS = 0x2C;
    public static final String HSRP_RESPONSE_CODE_LINK_STATUS_STR = "IOS Link Status";
	public static final int HSRP_RESPONSE_CODE_POLICY_UPDATE = 53;
    public static final String HSRP_RESPONSE_CODE_POLICY_UPDATE_STR = "Policy Update";

	/** 
     * Function code for i5/OS to load configuration information 
     */
    public static final int ZOS_LOAD_CONFIGURATION_CODE = 100;
    public static final String ZOS_LOAD_CONFIGURATION_CODE_STR = "Load Configuration";

    /** 
     * Function code for i5/OS to swap configuration information
     **/
    public static final int ZOS_SWAP_CONFIGURATION_CODE = 110;
    public static final String ZOS_SWAP_CONFIGURATION_CODE_STR = "Swap Configuration";

    /** 
     * Function code for i5/OS to purge configuration information
     **/
    public static final int ZOS_PURGE_CONFIGURATION_CODE = 120;
    public static final String ZOS_PURGE_CONFIGURATION_CODE_STR = "Purge Configuration";

    /** 
     * Function code for i5/OS to disable HyperSwap
     **/
    public static final int ZOS_DISABLE_HYPERSWAP_IN_BASE_CODE = 130;
    public static final String ZOS_DISABLE_HYPERSWAP_IN_BASE_CODE_STR = "Disable HyperSwap";

    /** 
     * Function code for i5/OS to enable HyperSwap in the base
     **/
    public static final int ZOS_ENABLE_HYPERSWAP_IN_BASE_CODE = 140;
    public static final String ZOS_ENABLE_HYPERSWAP_IN_BASE_CODE_STR = "Enable HyperSwap";

    /**
     * Function code for i5/OS to send a Suspend during a swap.
     */
    public static final int ZOS_SUSPEND_HYPERSWAP_IN_BASE_CODE = 170;
    public static final String ZOS_SUSPEND_HYPERSWAP_IN_BASE_CODE_STR = "IOS Suspend";

    /**
     * Function code for i5/OS to send a discover query to ESS during co-existence.
     */
    public static final int ZOS_FICON_HDS_DISCOVER_QUERY = 190;
    public static final String ZOS_FICON_HDS_DISCOVER_QUERY_STR = "Device Connection Status";

    /** 
     * Function code for i5/OS to generate a ping response
     **/
    public static final int ZOS_PING_CODE = 150;
    public static final String ZOS_PING_CODE_STR = "Ping";

    public static final int ZOS_HSIB_GET_DIRECTION = 160;
    public static final String ZOS_HSIB_GET_DIRECTION_STR = "Get Direction";

    /**
     * Constant that indicates that EBCDIC is to be applied when 
     * encoding and decoding text for OS/390** related operations.
     */
    public static final String EBCDIC_ENCODING = "Cp1047";
    
    /**
     * Separate from the HSRP_RESPONSE_CODE values; 9 and 10 are not used by any of them.
     */
    public static final int HSRP_LSS_NOT_ACCESSIBLE = 9;
    public static final int HSRP_LSS_NOW_ACCESSIBLE = 10;
}
