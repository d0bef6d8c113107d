/*
 * Abstract base for hardware results that passes either a message key with inserts or an existing
 * CmdResult up to GUIResult.
 */
package com.ibm.storage.csm.gui.hw.results;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.storage.csm.gui.results.GUIResult;

public abstract class HWResult extends GUIResult {

  private static final long serialVersionUID = -2578072831994304200L;

  
  public HWResult (String key, String[] inserts)
  {
    super ( key, inserts );
  }

  
  public HWResult( CmdResult result )
  {
    super (result);
  }
  
}
