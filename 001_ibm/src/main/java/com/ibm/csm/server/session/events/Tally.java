/*
 * Counts occurrences per string key in a Hashtable. A key exists only while its count is positive,
 * because decrement removes it at zero. decrement and getCount throw NoSuchElementException for
 * absent keys.
 */
package com.ibm.csm.server.session.events;

import java.util.Hashtable;
import java.util.NoSuchElementException;

public class Tally
{

  private Hashtable<String, Integer> table;
  
  public Tally()
  {
    table = new Hashtable<String, Integer>();
  }
  
  public void increment(String key)
  {
    Integer value = table.get(key);
    
    if (value == null)
    {
      value = 0;
    }
    
    value++;
    
    table.put(key, value);
  }
  
  public void decrement(String key)
  {
    Integer value = table.get(key);
    
    if (value == null)
    {
      throw new NoSuchElementException("There is no value for key = " + key);
    }
    
    value--;
    
    if (value == 0)
    {
      table.remove(key);
    }
    else
    {
      table.put(key, value);
    }
  }
  
  public int getCount(String key)
  {
    Integer value = table.get(key);
    
    if (value == null)
    {
      throw new NoSuchElementException("There is no value for key = " + key);
    }
    
    return value;
  }
  
  /**
   * This counts only keys whose count is currently positive.
   */
  public int getKeyCount()
  {
    return table.keySet().size();
  }
}
