/*
 * Checked exception carrying only a message, with a fixed serialization version.
 */
package com.ibm.storage.csm.gui.servlet;

public class PostDataTooLongException extends Exception
{
   private static final long serialVersionUID = 1L;

   public PostDataTooLongException(String s)
   {
      super(s);
   }
}
