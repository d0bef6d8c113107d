package com.ibm.csm.server.util.json;

import com.ibm.csm.server.log.Log;

/**
 * JSON parser class. Parses JSON into object model which consists of objects
 * that extend JSONValue.
 * 
 * Turns this: {"glossary": { "title": "example glossary", "GlossDiv": { "title":
 * "S", "GlossList": { "GlossEntry": { "ID": "SGML", "SortAs": "SGML" } } } }}
 * 
 * Into an object model represented like this: { glossary: { title: "example
 * glossary", GlossDiv: { title: "S", GlossList: { GlossEntry: { ID: "SGML",
 * SortAs: "SGML" } } } } }
 * 
 *
 */
public class JSONParser
{
  private String jsonString;
  private int    curIndex;
  private boolean inString;
  private boolean escaped;

  public static JSONValue parse( String jsonString )
  {
    JSONParser parser = new JSONParser(jsonString);
    return parser.parse();
  }
  
  public JSONParser( String jsonString )
  {
    this.jsonString = jsonString;
    // Starting at -1 lets next() land on index 0, so the quote and escape tracking also runs on
    // the first character.
    this.curIndex = -1;
    this.next();
  }

  public JSONValue parse()
  {
    // Only an object is accepted at top level; any other input gives null. Malformed input can
    // leave a pair or value null, and using it throws here; that is logged and null returned.
    try
    {
    findNonWhitespaceChar();
    return parseObject();
    }
    catch( NullPointerException npe )
    {
      Log.exception( this, "parse()", npe );
    }
    return null;
  }

  /**
   * curChar must be on a double quote Reads through the following characters
   * until another double quotes Makes sure to handle escaped double quotes and
   * those that are within another string If reached the end of the string,
   * must've encountered a malformed string Advances to the next character and
   * returns
   * 
   * @return parsed string
   */
  protected String parseString()
  {
    this.findNonWhitespaceChar();

    // inString was already flipped by next() when the cursor reached the opening quote.
    if( !this.inString() )
    {
      Log.error(
          this,
          "parseString",
          "Not in a string: " + this.debugPosition());
      this.next();
      return null;
    }

    StringBuilder result = new StringBuilder();

    // Collect until next() reaches an unescaped quote, which clears inString. Escaped quotes
    // arrive as plain characters.
    char c = this.next();
    while( this.inString() )
    {
      result.append(c);
      if( this.onLastChar() ) // can this ever happen?
        break;
      c = this.next();
    }

    // Step past the closing quote.
    this.next();
    return result.toString();
  }

  protected JSONPair parsePair()
  {
    // parseString leaves the cursor just after the closing quote of the name.
    String name = this.parseString();

    char c = this.findNonWhitespaceChar();

    if( c != JSONParser.NAME_SEPARATOR )
    {
      Log.error(
          this,
          "parsePair",
          "Missing name separator: " + this.debugPosition());
      return null;
    }

    // Move past the colon.
    this.findNextNonWhitespaceChar();

    JSONValue value = this.parseValue();

    JSONPair pair = new JSONPair(name, value);
    value.setParent(pair);
    return pair;
  }

  protected JSONValue parseValue()
  {
    char c = this.findNonWhitespaceChar();

    // Only trailing whitespace is left, so there is no value.
    if( this.onLastChar() && JSONParser.isWhitespace(c) )
    {
      return null;
    }

    String str = null;
    String token = null;
    JSONNumber number = null;

    switch( c )
    {
    case '"':
     str = this.parseString();
      return new JSONString(str);
    case '{':
      return this.parseObject();
    case '[':
      return this.parseArray();
    // Keywords match case-insensitively, so TRUE is accepted; any other token starting with t
    // yields null.
    case 't':
       token = this.readToken();
      if( token.equalsIgnoreCase(JSONParser.TRUE) )
      {
        return JSONBoolean.TRUE;
      }
      break;
    case 'f':
       token = this.readToken();
      if( token.equalsIgnoreCase(JSONParser.FALSE) )
      {
        return JSONBoolean.FALSE;
      }
      break;
    case 'n':
       token = this.readToken();
      if( token.equalsIgnoreCase(JSONParser.NULL) )
      {
        return JSONNull.NULL;
      }
      break;
    default:
       token = this.readToken();
      number = null;
      try
      {
        // Long is tried first so integers stay Long. Decimals, exponents or out-of-range values
        // such as 1e3 or 9223372036854775808 fall back to Double.
        long num = Long.parseLong(token);
        number = new JSONNumber(num);
      }
      catch( NumberFormatException ex )
      {
        try
        {
          double num = Double.parseDouble(token);
          number = new JSONNumber(num);
        }
        catch( NumberFormatException ex2 )
        {
          Log.error(this, "parseValue", "Can't parse as double or long: "
              + token + " while at " + this.debugPosition());
        }
      }

      return number;
    }

    return null;
  }

  protected JSONObject parseObject()
  {
    this.findNonWhitespaceChar();

    if( this.curChar() != JSONParser.BEGIN_OBJECT )
    {
      return null;
    }

    JSONObject obj = new JSONObject();

    char c = this.findNextNonWhitespaceChar();

    // The loop stops at the closing brace or at the end of input, since next() never moves past
    // the last character.
    while( (this.curChar() != JSONParser.END_OBJECT) && !this.onLastChar() )
    {
      JSONPair pair = this.parsePair();
      obj.children.add(pair);
      pair.setParent(obj);

      c = this.findNonWhitespaceChar();

      // Any run of commas is skipped, so empty and trailing separators are accepted.
      while( c == JSONParser.VALUE_SEPARATOR )
      {
        c = this.findNextNonWhitespaceChar();
      }
    }

    // Step past the closing brace.
    this.findNextNonWhitespaceChar();
    
    return obj;
  }

  protected JSONArray parseArray()
  {
    this.findNonWhitespaceChar();

    if( this.curChar() != JSONParser.BEGIN_ARRAY )
    {
      return null;
    }

    JSONArray arr = new JSONArray();

    char c = this.findNextNonWhitespaceChar();

    // Same loop as parseObject, ending at the closing bracket instead.
    while( (this.curChar() != JSONParser.END_ARRAY) && !this.onLastChar() )
    {
      JSONValue value = this.parseValue();
      arr.values.add(value);
      value.setParent(arr);

      c = this.findNonWhitespaceChar();

      while( c == JSONParser.VALUE_SEPARATOR )
      {
        c = this.findNextNonWhitespaceChar();
      }
    }

    this.findNextNonWhitespaceChar();

    return arr;
  }

  private boolean inString()
  {
    return this.inString;
  }

  private boolean onLastChar()
  {
    // next() never moves past this index, so callers test it to avoid looping on the last
    // character.
    return this.curIndex == this.jsonString.length() - 1;
  }

  /**
   * Always advances at least one character, and recurses once per whitespace character. At the end
   * of input it returns the last character even if that is whitespace.
   */
  private char findNextNonWhitespaceChar()
  {
    if( this.onLastChar() )
      return this.curChar();

    char c = this.next();
    if( JSONParser.isWhitespace(c) )
      return this.findNextNonWhitespaceChar();
    return c;
  }

  /**
   * If the current char is a whitespace char, finds a single non whitespace char
   * before returning
   * 
   * @return the last non whitespace char found
   */
  private char findNonWhitespaceChar()
  {
    char c = this.curChar();
    if( this.onLastChar() )
      return c;
    
    if( JSONParser.isWhitespace(c) )
    {
      return this.findNextNonWhitespaceChar();
    }

    return c;
  }

  private static boolean isWhitespace( char c )
  {
    switch( c )
    {
    case ' ':
    case '\t':
    case '\r':
    case '\n':
      return true;
    }

    return false;
  }

  /**
   * Marks where a bare token such as a number or keyword ends.
   */
  private static boolean isValueSeparator( char c )
  {
    if( JSONParser.isWhitespace(c) )
      return true;

    switch( c )
    {
    case VALUE_SEPARATOR:
    case END_ARRAY:
    case END_OBJECT:
      return true;
    }

    return false;
  }

  private static final char BEGIN_ARRAY     = '[';
  private static final char BEGIN_OBJECT    = '{';
  private static final char END_ARRAY       = ']';
  private static final char END_OBJECT      = '}';
  private static final char NAME_SEPARATOR  = ':';
  private static final char VALUE_SEPARATOR = ',';

  private static final String TRUE  = "true";
  private static final String FALSE = "false";
  private static final String NULL  = "null";
  
  private String lastFewChars()
  {
    
    StringBuilder lastFew = new StringBuilder();
    // Up to 8 characters before the cursor, oldest first; fewer near the start.
    for( int i = 8; i > 0; i-- )
    {
      int last = this.curIndex - i;
      if( last >= 0 )
        lastFew.append( this.jsonString.charAt(last) );
    }
    return lastFew.toString();
  }
  
  private String nextFewChars()
  {
    StringBuilder nextFew = new StringBuilder();
    for( int i = 1; i <= 8; i++ )
    {
      int next = this.curIndex + i;
      if( next < this.jsonString.length() )
        nextFew.append( this.jsonString.charAt(next) );
    }
    return nextFew.toString();
  }

  private String debugPosition()
  {
    // For example, with {"a":1} and the cursor on 1 this gives > {"a":^1^} <
    return "> "+ lastFewChars() + '^' + this.curChar() + '^' + nextFewChars() +" <";
  }

  private char curChar()
  {
    if( this.curIndex < this.jsonString.length() )
    {
      return this.jsonString.charAt(this.curIndex);
    }
    // '!' stands for a position past the end.
    return '!';
  }

  /**
   * Advances to the next non escaped character and returns it
   * 
   * @return The next non escaped character
   */
  private char next()
  {
    // On the last character it stays put and returns that character again.
    if( this.curIndex >= this.jsonString.length() - 1 )
      return this.curChar();

    ++this.curIndex;

    char c = this.curChar();

    // Quote and escape state is tracked for every character passed, inside strings or not; an
    // escaped quote does not toggle inString.
    if( !this.escaped )
    {
      switch( c )
      {
      case '"':
        this.inString = !this.inString;
        break;
      case '\\':
        this.escaped = true;
        // The backslash itself is skipped, and the escaped character is returned in its place.
        return this.next();
      }
    }
    else
    {
      this.escaped = false;
      
      // b, f, n, r and t become control characters; any other escaped character, such as a quote,
      // backslash or slash, is returned as written.
      switch( c )
      {
      case 'b':
        c = '\b';
        break;
      case 'f':
        c = '\f';
        break;
      case 'n':
        c = '\n';
        break;
      case 'r':
        c = '\r';
        break;
      case 't':
        c = '\t';
        break;
      case 'u':
        // Four hex digits follow; they are consumed and give a single character.
        if( this.curIndex + 4 < this.jsonString.length() )
        {
          try
          {
            c = (char) Integer.parseInt(
                this.jsonString.substring(this.curIndex + 1, this.curIndex + 5), 16);
            this.curIndex += 4;
          }
          catch( NumberFormatException ex )
          {
            // Not four hex digits; the 'u' is returned as written.
          }
        }
        break;
      }
    }
    
    return c;
  }

  private String readToken()
  {
    StringBuilder result = new StringBuilder();

    // Starts with the current character and leaves the cursor on the separator that ended the
    // token, or on the last character of input.
    result.append(this.curChar());
    if( this.onLastChar() )
      return result.toString();
    
    char c = this.next();
    while( !JSONParser.isValueSeparator(c) )
    {
      result.append(c);
      if( this.onLastChar() )
        break;
      c = this.next();
    }

    return result.toString();
  }

  private static final int FEW_CHARS = 8;
}
