/*
 * Wraps a Java String as a JSON string value and renders it in double quotes, escaping quotes,
 * slashes and common control characters.
 */
package com.ibm.csm.server.util.json;

/**
 * Represents a JSON string just a wrapper around a Java String
 * 
 * 
 */
public class JSONString extends JSONValue
{
  String value;
  
  public JSONString( String str )
  {
    this.value = str;
  }
  
  @Override
  public Object getValue()
  {
    return this.value;
  }

  @Override
  public String toString()
  {
    StringBuilder bldr = new StringBuilder();
    bldr.append('\"').append(JSONString.escape(this.value)).append('\"');
    
    return bldr.toString();
  }
  
  /**
   * Builds the output one character at a time; for example, a tab becomes a backslash then t. A
   * null str throws here.
   */
  private static String escape( String str )
  {
    StringBuilder bldr = new StringBuilder( str.length() );
    
    char ESCAPE = '\\';
    
    for( char c : str.toCharArray() )
    {
      switch( c )
      {
      case '\\':
      case '"':
      case '/':
        bldr.append(ESCAPE);
        bldr.append(c);
        break;
      case '\b':
        bldr.append(ESCAPE);
        bldr.append('b');
        break;
      case '\f':
        bldr.append(ESCAPE);
        bldr.append('f');
        break;
      case '\n':
        bldr.append(ESCAPE);
        bldr.append('n');
        break;
      case '\r':
        bldr.append(ESCAPE);
        bldr.append('r');
        break;
      case '\t':
        bldr.append(ESCAPE);
        bldr.append('t');
        break;
      // Any other character, including control characters not listed above, is copied unchanged.
      default:
        bldr.append(c);
      }
    }
    
    return bldr.toString();
  }
}
