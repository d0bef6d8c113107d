/*
 * Holds one member of a JSON object as a name and a JSONValue, and prints it as the name rendered
 * through JSONString, then a colon, then the value's own text.
 */
package com.ibm.csm.server.util.json;

/**
 * Represents a name/value pair of a JSON object. Its parent is the JSONObject
 * that holds it, and its value is the wrapped JSONValue
 * 
 */
public class JSONPair extends JSONValue
{
  String name;
  JSONValue value;

  public JSONPair( String name, JSONValue value )
  {
    this.name = name;
    this.value = value;
  }

  public String getName()
  {
    return this.name;
  }

  /**
   * @return the JSONValue of this pair, not its wrapped Java value
   */
  @Override
  public JSONValue getValue()
  {
    return this.value;
  }

  @Override
  public String toString()
  {
    // A null value prints as "null" through string concatenation.
    return new JSONString(this.name).toString() + ':' + this.value;
  }
}
