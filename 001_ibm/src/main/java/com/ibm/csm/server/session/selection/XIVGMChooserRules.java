/*
 * Inherits every remote-copy pairing check unchanged and adds only a constructor taking session
 * and sequence.
 */
package com.ibm.csm.server.session.selection;

public class XIVGMChooserRules extends XIVRemoteCopyChooserRules
{
    public XIVGMChooserRules(String session, String sequence)
    {
        super (session, sequence);
    }
}
