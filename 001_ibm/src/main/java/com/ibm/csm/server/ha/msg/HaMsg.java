package com.ibm.csm.server.ha.msg;

import com.ibm.csm.server.ha.HaObject;

/**
 * A control message between two HA managers; HaQueue sends these before any data.
 */
public interface HaMsg extends HaObject {
}
