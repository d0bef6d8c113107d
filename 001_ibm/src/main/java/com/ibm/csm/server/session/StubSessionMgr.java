/*
 * Test double of SessionMgr that swaps the element catalog and the session database handler for
 * Mockito mocks, and turns permission checks, permission setup and message logging into no-ops.
 * The constructor builds both mocks; the overridden getElementCatalog and getSessionDBCmdHandler
 * hand them to inherited SessionMgr code, and setSessionDBCmdHandler can replace the handler
 * afterward.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.ec.ECMgr;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class StubSessionMgr extends SessionMgr
{
  SessionDBCmdHandler sdbcmd;
  ECMgr ecat = null;

	StubSessionMgr() throws Exception
	{
		ecat = Mockito.mock(ECMgr.class);
    // Any lookup builds one Element per value in the attribute table, taking that value as the
    // element ID. Each value must be a String or the cast fails, and a table with two values
    // yields two elements in the table's iteration order.
    Mockito.when(ecat.getElement(Mockito.any(Hashtable.class))).thenAnswer(new Answer<ElementCatalogResult>()
		{

      @Override
      @SuppressWarnings({ "unchecked","rawtypes" })
      public ElementCatalogResult answer(InvocationOnMock invocation) throws Throwable {
        Object[] args = invocation.getArguments();
        Hashtable<?,?> attributes = (Hashtable)args[0];
        Collection<?> vals = attributes.values();
        Element[] elements = new Element[vals.size()];
        Iterator<?> iter = vals.iterator();
        int index=0;
        while (iter.hasNext()){
          String id = (String)iter.next();
          Element elem = new Element(id);
          elements[index++] = elem;
        }
        ElementCatalogResult ecr = new ElementCatalogResult("IWNE9152I", (Entity[]) elements);                
        return ecr;
      }
    });
    
    sdbcmd = Mockito.mock(SessionDBCmdHandler.class);
    // Transaction calls do nothing, so code that commits and closes runs without a database.
    Mockito.doNothing().when(sdbcmd).setAutoCommit(Mockito.anyBoolean());
    Mockito.doNothing().when(sdbcmd).commit();
    Mockito.doNothing().when(sdbcmd).close();
    
	}

	
  @Override
  protected ECMgrInterface getElementCatalog() {
    return ecat;
  }
  
  @Override
  protected void checkPermission(RMPermission permissionType) {
  }

  public void setSessionDBCmdHandler( SessionDBCmdHandler sdbcmd ) {
    this.sdbcmd = sdbcmd;
  }

  // returns the mocked handler
  @Override
  protected SessionDBCmdHandler getSessionDBCmdHandler()
  {
    return sdbcmd;
  }
  
  
  // no-op in the stub
  @Override
  protected void addPermission( String sessionName ) { }
  
  @Override
  protected void logMessage( Object type, String method, CmdResult result ) { }
  
}
