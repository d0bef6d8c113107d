package com.ibm.csm.server.db.exception;

/* 
 * Extension of CSMDBException to denote that we did not have a DB connection
 * at our disposal.
 */
public final class NoDBConnectionException extends CSMDBException {
   private static final long serialVersionUID = -5142218858968705872L;

   /**
    * Holds only a message and never a cause.
    */
   public NoDBConnectionException(String msg) {
      super(msg);
   }
}
