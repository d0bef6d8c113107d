/*
 * Contract for an engine that swaps, purges, loads, reloads and suspends, and is started and
 * stopped through initialize and shutdown; most operations report through a CmdResult.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.results.CmdResult;

import java.util.Date;

public interface SwapEngine
{

  void initialize();

  void shutdown();
  
  CmdResult swap();

  CmdResult purge();

  CmdResult criticalPurge(boolean unplannedOKIfSocketsDown);

  CmdResult loadTest();

  void asyncLoadOnStart();

  CmdResult loadOnStart(boolean force);

  CmdResult reload(boolean force) 
;
  CmdResult suspend(Date suspendTime) ;
  
  RemoveCopySetActions getRemoveCopySetActions();
  
}
