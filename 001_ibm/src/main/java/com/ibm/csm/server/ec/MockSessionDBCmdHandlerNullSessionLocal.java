/*
 * Stubs a session lookup that always returns null, whatever name is given.
 */
package com.ibm.csm.server.ec;

import com.ibm.csm.server.db.objects.SessionLocal;

public class MockSessionDBCmdHandlerNullSessionLocal {

        public static SessionLocal findSession(String name)
        {
                return null;
        }
        
}
