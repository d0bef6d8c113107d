/*
 * Result of a hardware query that adds a list of element IDs to the message key and inserts kept
 * by its parent, and prints them after the parent's text.
 */
package com.ibm.storage.csm.gui.hw.results;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.results.CmdResult;

public class HWRawQueryResult extends HWResult {

  private static final long serialVersionUID = 1L;
  /**
   * Stays null for the key-only and CmdResult constructors, so getElements can return null.
   */
  private Element[] elements = null;

  
  public HWRawQueryResult(String msgKey, String[] msgInserts)
  {
    super (msgKey, msgInserts);
  }

  
  public HWRawQueryResult( CmdResult result )
  {
    super (result);
  }
  
  
  public HWRawQueryResult( CmdResult result, Entity[] entities )
  {
    // Uses only the message key and inserts of result, which must not be null.
    this( result.getMsgKey(), result.getInserts(), entities );
  }

  
  public HWRawQueryResult ( String msgKey, String[] msgInserts, Element[] elements )
  {
    super(msgKey, msgInserts);
    this.elements = elements;
  }

  
  public HWRawQueryResult ( String msgKey, String[] msgInserts, Entity[] entities )
  {
    super(msgKey, msgInserts);
    elements = new Element[ entities.length ];
    // Each entity must really be an Element, or the cast throws ClassCastException.
    for ( int i=0;i<entities.length;i++ )
      elements[i] = (Element)entities[i];
  }

  
  /**
   * @return elements
   */
  public Element[]  getElements() {
    return elements;
  }

  
  /**
   * Returns the formatted results of this Object
   * @return String
   */
  public String toString() {
    StringBuffer text = new StringBuffer( super.toString() );
    text.append( System.getProperty("line.separator") ).append("ELEMENTIDs: { ");
    for (int i=0; elements != null && i<elements.length; i++)
      text.append(i).append('=').append(elements[i].getElementID()).append(' ');
    text.append('}');
    return text.toString();
  }
  
}
