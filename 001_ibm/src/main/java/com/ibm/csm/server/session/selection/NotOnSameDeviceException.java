/*
 * Compatibility failure for a source and target on different devices; its message key depends on
 * whether the source element ID is an SVC entity.
 */
package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.svc.SVCUtils;

public class NotOnSameDeviceException extends CompatibilityException
{
  private static final long serialVersionUID = 1L;

  public NotOnSameDeviceException(Element source, Element target)
  {
      super("The source element "+source.getElementID()+" is not on the same " +
                "device as the target element " + target.getElementID() + ".", source, target);
  }

  public String getMessageKey()
  {
      // SVC sources give IWNR5211E and all other sources IWNR5203E; FCChooserRules copies this key
      // onto its result.
      return isSVC() ? "IWNR5211E" : "IWNR5203E";
  }

  private boolean isSVC()
  {
      return SVCUtils.isSVCEntity(source.getElementID());
  }
}
