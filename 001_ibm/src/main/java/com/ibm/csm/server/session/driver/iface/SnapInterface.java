/*
 * Declares the SNAP command set for drivers that handle XIV snapshot groups. Only snap takes flags
 * and a method string and may throw ControlException; each snap-group operation takes the target
 * group, plus a new name, source group or priority where needed, and reports only through its
 * returned CmdResult array.
 */
package com.ibm.csm.server.session.driver.iface;

import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.session.ControlException;

public interface SnapInterface {
	
	public static final String typeString = "SNAP";
	
	public CmdResult[] snap( CmdFlags flags, String method ) throws ControlException;
	public CmdResult[] deleteSnapGroup(XIVSnapGroup snapGroup);
	public CmdResult[] disbandSnapGroup(XIVSnapGroup snapGroup);
	public CmdResult[] duplicateSnapGroup(XIVSnapGroup snapGroup);
	public CmdResult[] lockSnapGroup(XIVSnapGroup snapGroup);
	public CmdResult[] overwriteSnapGroup(XIVSnapGroup snapGroup);
	public CmdResult[] renameSnapGroup(XIVSnapGroup snapGroup, String newName);
	public CmdResult[] restoreSnapGroup(XIVSnapGroup targetSnapGroup, XIVSnapGroup sourceSnapGroup);
	public CmdResult[] changeDeletionPriority(XIVSnapGroup snapGroup, XIVDeletionPriority priority);
	public CmdResult[] unlockSnapGroup(XIVSnapGroup snapGroup);

}
