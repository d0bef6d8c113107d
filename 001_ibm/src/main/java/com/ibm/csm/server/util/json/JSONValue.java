package com.ibm.csm.server.util.json;

/**
 * Base class to represent a JSON value or object Has a reference to its parent
 * JSONValue which is usually an JSONObject or JSONArray Subclasses should
 * override toString Subclasses should override getValue
 * 
 * 
 */
public abstract class JSONValue
{
  JSONValue parent;

  public JSONValue getParent()
  {
    return this.parent;
  }

  public void setParent( JSONValue parent )
  {
    this.parent = parent;
  }

  /**
   * Returns the wrapped value, e.g. a Boolean, String, Long, Double, a list
   * of JSONPair for objects, or null for JSON null
   * 
   * @return The value
   */
  public abstract Object getValue();

  @Override
  public String toString()
  {
    // Concatenating with "" prints a null value as the text null, which is how JSONNull prints.
    return this.getValue() + "";
  }

  /**
   * Finds a JSONPair who has a name of 'name', a value who's Object.equals
   * method returns true to 'value' and is a descedent of JSONValue 'root'
   * 
   * @param name
   *          the name of pair to find
   * @param value
   *          the value of the pair to find
   * @param root
   *          the ancestor JSONValue to look under
   * @return the found pair, null if not found
   */
  public static JSONPair findPair( String name, Object value, JSONValue root )
  {
    // An object's own pairs are checked before any nested ones, then each child subtree is
    // searched in order; scalar roots match nothing.
    if( root instanceof JSONObject )
    {
      JSONObject obj = (JSONObject) root;
      for( JSONPair pair : obj.children )
      {
        // equals is type-sensitive: numbers are held as Long or Double, so an Integer 1 never
        // matches.
        if( pair.name.equals(name) && null != pair.value.getValue()
            && pair.value.getValue().equals(value) )
        {
          return pair;
        }
      }

      for( JSONPair pair : obj.children )
      {
        JSONPair found = JSONValue.findPair(name, value, pair.value);
        if( null != found )
        {
          return found;
        }
      }
    }
    else if( root instanceof JSONArray )
    {
      JSONArray arr = (JSONArray) root;
      for( JSONValue val : arr.values )
      {
        JSONPair found = JSONValue.findPair(name, value, val);
        if( null != found )
        {
          return found;
        }
      }
    }

    return null;
  }

  /**
   * Finds a JSONPair with a name of 'name' and is a descedent of JSONValue
   * 'root'
   * 
   * @param name
   *          the name of pair to find
   * @param root
   *          the ancestor JSONValue to look under
   * @return the found pair
   */
  public static JSONPair findPairWithName( String name, JSONValue root )
  {
    // Same search order as findPair; the first matching name wins, whatever its value.
    if( root instanceof JSONObject )
    {
      JSONObject obj = (JSONObject) root;
      for( JSONPair pair : obj.children )
      {
        if( pair.name.equals(name) )
        {
          return pair;
        }
      }

      for( JSONPair pair : obj.children )
      {
        JSONPair found = JSONValue.findPairWithName(name, pair.value);
        if( null != found )
        {
          return found;
        }
      }
    }
    else if( root instanceof JSONArray )
    {
      JSONArray arr = (JSONArray) root;
      for( JSONValue value : arr.values )
      {
        JSONPair found = JSONValue.findPairWithName(name, value);
        if( null != found )
        {
          return found;
        }
      }
    }

    return null;
  }

  @SuppressWarnings( "unchecked" )
  public static <T> T findValueWithName( String name, JSONValue root,
      Class<T> type )
  {
    // type is not checked. A mismatched T fails with ClassCastException where the caller uses the
    // result, and a JSON null value returns null just like a missing name.
    JSONPair pair = JSONValue.findPairWithName(name, root);
    if( null == pair )
    {
      return null;
    }
    else
    {
      T res = (T) pair.value.getValue();
      return res;
    }
  }
}
