/*
 * Stubs a session lookup that returns a new SessionLocal for the given name, with a null third
 * argument and fixed other arguments.
 */
package com.ibm.csm.server.ec;

import com.ibm.csm.server.db.objects.SessionLocal;

public class MockSessionDBCmdHandlerNullSessionRules {

        public static SessionLocal findSession(String name)
        {
                return new SessionLocal(name, "description", null, "Defined", 1, false, false, null, "H1", "g");
        }
        
}
