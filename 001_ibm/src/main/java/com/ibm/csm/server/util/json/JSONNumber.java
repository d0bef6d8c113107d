/*
 * Holds a JSON number as either a Long or a Double, depending on which constructor ran; the other
 * field stays null.
 */
package com.ibm.csm.server.util.json;

/**
 * Represents a JSON number
 * 
 */
public class JSONNumber extends JSONValue
{
  Long   lValue;
  Double dValue;
  
  public JSONNumber( long num )
  {
    lValue = new Long(num);
  }

  public JSONNumber( double num )
  {
    dValue = new Double(num);
  }

  @Override
  public Object getValue()
  {
    if( lValue != null )
      return lValue;
    else
      return dValue;
  }
}
