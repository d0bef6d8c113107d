/*
 * Base of the checked exceptions that each report one broken rule between a source and a target
 * element; FCChooserRules catches them and copies getMessageKey onto its result.
 */
package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;

public abstract class CompatibilityException extends Exception
{
    private static final long serialVersionUID = 1L;

    protected Element source;
    protected Element target;

    public CompatibilityException(String message, Element source, Element target)
    {
        super(message);
        this.source = source;
        this.target = target;
    }

    public String getSourceID()
    {
        return source.getElementID();
    }

    public String getTargetID()
    {
        return target.getElementID();
    }

    /**
     * Default key, returned by any subclass that does not override this method.
     */
    public String getMessageKey()
    {
        return "IWNR5201E";
    }
}
