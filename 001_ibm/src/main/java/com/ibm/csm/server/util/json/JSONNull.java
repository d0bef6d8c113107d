package com.ibm.csm.server.util.json;

/**
 * Represents a JSON null value object
 * Is a singleton
 * 
 */
public class JSONNull extends JSONValue
{
  /**
   * The only instance, so code can test for JSON null with ==.
   */
  public static final JSONValue NULL = new JSONNull();

  @Override
  public Object getValue()
  {
    return null;
  }

  // singleton
  private JSONNull()
  {
  }
}
