/*
 * Immutable JSON boolean node that wraps a Boolean and offers shared TRUE and FALSE instances.
 */
package com.ibm.csm.server.util.json;

/**
 * Represents a JSON boolean value
 * The parser hands out the shared TRUE and FALSE
 * 
 */
public class JSONBoolean extends JSONValue
{
  public static final JSONValue TRUE = new JSONBoolean(true);
  public static final JSONValue FALSE = new JSONBoolean(false);

  private final Boolean value;

  public JSONBoolean( boolean value )
  {
    // Boolean.valueOf returns the shared Boolean.TRUE or Boolean.FALSE constant.
    this.value = Boolean.valueOf(value);
  }

  @Override
  public Object getValue()
  {
    return value;
  }
}
