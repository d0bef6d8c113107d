/*
 * Same as its sibling: all remote-copy compatibility rules come from the parent, bound to one
 * session and sequence.
 */
package com.ibm.csm.server.session.selection;

public class XIVMMChooserRules extends XIVRemoteCopyChooserRules
{
    public XIVMMChooserRules(String session, String sequence)
    {
        super (session, sequence);
    }
}
