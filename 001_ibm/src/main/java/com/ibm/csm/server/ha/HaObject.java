package com.ibm.csm.server.ha;

import java.io.Serializable;

/**
 * An object that the HA managers of the active and the standby server send each other over their
 * object streams.
 */
public interface HaObject extends Serializable {
}
