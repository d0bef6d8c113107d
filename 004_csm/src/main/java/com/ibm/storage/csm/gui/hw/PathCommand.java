/*
 * Defines a fixed set of path commands, each pairing a display name with a PathFlags built from a
 * command code and option codes. The private constructor makes the four constants the only
 * instances.
 */
package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.base.ess.PathFlags;

///////////////////////////////////////////////////////////////////////////////
//Description: This class is a utility for the commands used during the path 
//				establishment
///////////////////////////////////////////////////////////////////////////////
public final class PathCommand {

    ///////////////
    //Constants///
    //////////////
    public static final PathCommand ESTABLISH_PATH = new PathCommand(
            "EstablishPath", 1, new int[]{});
    public static final PathCommand REESTABLISH_PATH = new PathCommand(
            "Re-establishPath", 1, new int[]{
                    901});
    public static final PathCommand REMOVE_PATH = new PathCommand(
            "RemovePath", 0, new int[]{});
    public static final PathCommand FORCE_REMOVE_PATH = new PathCommand(
            "ForceRemovePath", 0, new int[]{
                    903});

    ////////////////
    //Constructor///
    ////////////////
    private PathCommand(String name, int command, int[] options) {
        // Field initializers below run before this body despite their position, so these
        // assignments are not overwritten. A null options array selects the single-argument
        // PathFlags constructor; every constant passes a non-null array, possibly empty.
        this.name = name;
        if (options == null) {
            pathFlags = new PathFlags(command);
        } else {
            pathFlags = new PathFlags(command, options);
        }
    }

    /////////////
    //Variables//
    /////////////
    private PathFlags pathFlags = null;
    private String name = "";

    ///////////////
    //Methods/////
    /////////////
    public int getCommand() {
        // Command and options are read back from the PathFlags built at construction.
        return pathFlags.getCommand();
    }

    public int[] getOptions() {
        return pathFlags.getAllOptionsArray();
    }

    public String getName() {
        return this.name;
    }

    public PathFlags getPathFlags() {
        return pathFlags;
    }
}
