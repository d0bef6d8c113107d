/*
 * Compatibility failure whose message names the source:target pair as lying on a different cluster
 * from the session's other copy sets, reported under its own key.
 */
package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;

public class FCCopysetsInDifferentClustersException extends CompatibilityException
{
  private static final long serialVersionUID = 1L;

  public FCCopysetsInDifferentClustersException(Element source, Element target)
  {
      super("Copyset " + source.getElementID() + ":" + target.getElementID() +
                    " is on a different cluster from other copysets in session", source, target);
  }

  public String getMessageKey()
  {
      return "IWNR5218E";
  }
}
