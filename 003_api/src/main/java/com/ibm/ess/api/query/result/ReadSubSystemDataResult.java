package com.ibm.ess.api.query.result;

import com.ibm.ess.api.client.CCWReturn;

import java.io.Serializable;

/***************************************************************************
 *  This class is a base abstract class for all which return query data results.<BR>
 * <P> An instance of this class will be provided in response to a query.</P>
 *
 *
**************************************************************************/
public abstract class ReadSubSystemDataResult extends CCWReturn implements Serializable
{

    private static final long serialVersionUID = 1L;

    /****************************************************************************
     *  SEQUENCE_NAME_CHAR_LENGTH holds the length of the five character
     * Sequence Name.
     ***************************************************************************/
    protected static final int SEQUENCE_NAME_CHAR_LENGTH         = 5;

    /*******************************************************************************************************
     * int VOLUME_IDENTIFIER is the position of the volume identifier, in the the Query Result byte array   .
     * This integer constant contains the location of the volume identifier for a volume in the query result .
     ********************************************************************************************************/
    public static final int QUERY_VOLUME_IDENTIFIER = 0;

    /**************************************************************************
     *  Create an instance of a ReadSubSystemDataResult.
     * @param returnCode int value representing the CCW return code.
     * @param responseData byte array containing the response data from 
     * the query.
     *
     **************************************************************************/
    public ReadSubSystemDataResult(int returnCode, byte[] responseData)
    {
        // Passes the return code and the raw response bytes to CCWReturn, which subclasses read
        // back through getResponseData.
        super(returnCode, responseData);
    }

    /**************************************************************************
     *  Create an instance of a ReadSubSystemDataResult.
     * @param returnCode int value representing the CCW return code.
     *
     **************************************************************************/
    public ReadSubSystemDataResult(int returnCode)
    {
        // For results that carry only a return code and no response bytes.
        super(returnCode);
    }
    
    // ///////////////////
    // Helpers
    // /////////////////// 

    /**
    * This is a utility method to format a ESS name as required by 
    * the various interfaces.  The name is generated to all be
    * five characters.  Fill with leading zeros or truncate.
    * @param essName String to be formatted.
    * @return String a formatted 5 character ESS name.
    */
    public static String formatESSName( String essName )
    {
        // A null essName throws NullPointerException at length().
        String theName = essName;
        int strLen = theName.length();
        // Shorter names are left-padded with zeros, for example "AB" becomes "000AB". Longer names
        // keep only their last five characters, for example "1234567" becomes "34567".
        if ( strLen <= SEQUENCE_NAME_CHAR_LENGTH )
        {
            theName = zeroFillString( theName, SEQUENCE_NAME_CHAR_LENGTH );
        }
        else
        {
            theName = theName.substring( strLen-SEQUENCE_NAME_CHAR_LENGTH );
        }
        return theName;
    }   // end of formatESSName


    /**
    * This is a utility method to add zeros to the front of a string for padding.
    * @param theString String to be formatted.
    * @param maxLength maximum desired length of string.
    * @return String a formatted string.
    */
    public static final String zeroFillString( String theString, int maxLength )
    {
        int i;
        // Strings already at or over maxLength come back unchanged, because this method never
        // truncates. An empty string with maxLength 5 becomes "00000".
        for( i=theString.length(); i<maxLength; i++ )
        {
            theString = new StringBuffer("0").append(theString).toString();  // prepend one zero per missing character
        }
        return theString;
    }   // end of zeroFillString
}
