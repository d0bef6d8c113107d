package com.ibm.csm.server.db;

import java.sql.ResultSet;
import java.sql.SQLException;

/*
 * This interface provides implementors the ability to take a row of data
 * from a result set and convert it into a bean or other object.
 */
public interface IMassiveQueryHelper<T>
{
   /**
    * Converts the row the cursor is currently on; column read failures propagate as SQLException.
    */
   public T buildObject(ResultSet rs) throws SQLException;
}
