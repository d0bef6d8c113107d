package com.ibm.storage.csm.gui.hw.results;

public class HWQueryResult extends HWResult {

  private static final long serialVersionUID = 1L;
  /**
   * Empty by default, so toString prints an empty brace pair; the loop in toString also tolerates
   * null.
   */
  protected String[] elementIDs = new String[0];

  
  public HWQueryResult(String msgKey, String[] msgInserts)
  {
    super (msgKey, msgInserts);
  }
  
  
  public HWQueryResult(String msgKey, String[] msgInserts,  String[] elementIDs)
  {
    super (msgKey, msgInserts);
    this.elementIDs = elementIDs;
  }

  
  /**
   * @return elementIDs
   */
  public String[]  getElementIDs() {
    return elementIDs;
  }

  
  /**
   * Returns the formatted results of this Object
   * @return String
   */
  public String toString() {
    StringBuffer text = new StringBuffer( super.toString() );
    text.append( System.getProperty("line.separator") ).append("ELEMENTIDs: { ");
    // For example, IDs {"a","b"} print as "ELEMENTIDs: { 0=a 1=b }".
    for (int i=0; elementIDs != null && i<elementIDs.length; i++)
      text.append(i).append('=').append(elementIDs[i]).append(' ');
    text.append('}');
    return text.toString();
  }
  
}
