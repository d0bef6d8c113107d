/*
 * Stubs a session lookup that returns a new SessionLocal for the given name, with a fresh
 * SnapshotRules and fixed other arguments.
 */
package com.ibm.csm.server.ec;

import com.ibm.csm.common.policy.rules.SnapshotRules;
import com.ibm.csm.server.db.objects.SessionLocal;

public class MockSessionDBCmdHandlerXIVSnapshot {

        public static SessionLocal findSession(String name)
        {
                return new SessionLocal(name, "description", new SnapshotRules(), "Defined", 1, false, false, null, "H1", "g");
        }
        
}
