/*
 * Ordered JSON array node: add sets this array as the parent of each element, and toString writes
 * the elements comma separated within brackets.
 */
package com.ibm.csm.server.util.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a JSON array
 * 
 */
public class JSONArray extends JSONValue
{
  /**
   * Values keep input order.
   */
  List<JSONValue> values = new ArrayList<JSONValue>();

  @Override
  public Object getValue()
  {
    // Returns the live list, as getList does, so elements added through it skip add and get no
    // parent.
    return values;
  }

  public List<JSONValue> getList()
  {
    return values;
  }

  public void add( JSONValue value )
  {
    values.add(value);
    // The value must not be null, since setParent is called on it.
    value.setParent(this);
  }

  public JSONValue get( int index )
  {
    return values.get(index);
  }

  public int size()
  {
    return values.size();
  }

  @Override
  public String toString()
  {
    StringBuilder strBldr = new StringBuilder("[");
    int i = 0;
    for( JSONValue value : this.values )
    {
      // The separator goes before every element but the first, so three elements give "[a,b,c]"
      // and none gives "[]".
      if( i++ != 0 )
        strBldr.append(',');
      strBldr.append(value);
    }
    strBldr.append(']');
    return strBldr.toString();
  }
}
