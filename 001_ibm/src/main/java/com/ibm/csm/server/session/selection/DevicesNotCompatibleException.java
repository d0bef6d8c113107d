/*
 * Thrown by FCChooserRules when source and target differ in specific type or element type; its key
 * IWNR5209E then replaces the success key on the result.
 */
package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;

public class DevicesNotCompatibleException extends CompatibilityException
{
  private static final long serialVersionUID = 1L;

  public DevicesNotCompatibleException(Element source, Element target)
  {
      super("The source device " + source.getElementID()+" is not compatible " +
                "with the target device " + target.getElementID() + ".", source, target);
  }

  public String getMessageKey()
  {
      return "IWNR5209E";
  }
}
