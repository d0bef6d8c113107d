/*
 * Holds a JSON object as an ordered list of name/value pairs and writes them back as
 * comma-separated text inside braces.
 */
package com.ibm.csm.server.util.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a JSON object
 * 
 */
public class JSONObject extends JSONValue
{
  List<JSONPair> children = new ArrayList<JSONPair>();
  
  @Override
  public Object getValue()
  {
    return children;
  }
  
  public void add( JSONPair pair )
  {
    children.add( pair );
  }
  
  @Override
  public String toString()
  {
	StringBuilder strBldr = new StringBuilder("{");
    int i = 0;
    for(JSONPair pair : this.children)
    {
      // A comma goes before every pair except the first, so an empty list gives {}.
      if( i++ != 0 )
        strBldr.append(',');
      strBldr.append(pair);
    }
    strBldr.append('}');
    return strBldr.toString();
  }
}
