/*
 * Gathers, as static constants only, the string names of one database schema, its tables and their
 * columns, plus one size value and one type value. There are no methods, so callers read these
 * fields directly.
 */
package com.ibm.csm.server.ec;

public class ECConstants
{
    /**
     * Nothing in this class gives 250 a unit or uses it.
     */
    public static final int VARIABLE_SIZE = 250;  

    public static final String PERIOD = ".";
    public static final String DBSCHEMA = "EC";

    //table in database
    public static final String ELEMENTS = "ELEMENTS";

    //field names in database table
    public static final String ELEMENTID = "ELEMENTID";
    public static final String PARENTID = "PARENTID";
    public static final String NICKNAME = "NICKNAME";
    public static final String BASETYPE = "BASETYPE";
    /**
     * The column value has a trailing 1 that the constant's name lacks, so code must refer to the
     * constant rather than retype its name.
     */
    public static final String SPECIFICTYPE = "SPECIFICTYPE1";
    public static final String CAPACITY = "CAPACITY";
    public static final String CAPACITYTYPE = "CAPACITYTYPE";
    public static final String USERS = "USERS";
    public static final String OWNERINFO = "OWNERINFO";
    public static final String SUPER_PARENTID = "SUPERPARENTID";
    public static final String ELEMENTTYPE = "ELEMENTTYPE";
    public static final String INTERNAL_NAME = "INTERNALNAME";
    public static final String ISAVAILABLE = "ISAVAILABLE";

    //services table and its fields
    public static final String SERVICE_TABLE = "SERVICE1";
    public static final String SERVICENAME_FIELD = "SERVICENAME";
    public static final String SERVICETYPE_FIELD = "SERVICETYPE";
    public static final String HOSTNAME_FIELD = "HOSTNAME";
    public static final String PORTNUMBER_FIELD = "PORTNUMBER";

    //group table and its fields
    public static final String GROUP_TABLE = "GROUPCOLLECTION";
    public static final String GROUPID_FIELD = "GROUPID";
    public static final String GROUPTYPE_FIELD = "GROUPTYPE";
    public static final String DESCRIPTION_FIELD = "DESCRIPTION";

    //pool table and its fields
    public static final String POOL_TABLE = "POOLS";
    public static final String POOLID_FIELD = "POOLID";
    /**
     * This holds the same column name as DESCRIPTION_FIELD, so the two constants are equal as
     * strings and cannot be told apart by value.
     */
    public static final String PDESCRIPTION_FIELD = "DESCRIPTION";
    public static final String LOCATION_FIELD = "LOCATION";


    //general type values
    public static final String TYPE_VOLUME = "VOL";
}
