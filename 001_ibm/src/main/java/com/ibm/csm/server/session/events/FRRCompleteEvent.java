package com.ibm.csm.server.session.events;

/**
 * Event that carries the names of the source and target alongside the old and new state passed to
 * StateChangeEvent.
 */
public class FRRCompleteEvent extends StateChangeEvent
{
   public String source = null;
   public String target = null;

   public FRRCompleteEvent(String source, String target,
                           String name,
                           String old_state, boolean old_isRecoverable,
                           boolean old_isShadowing,
                           boolean old_isError, String old_timestamp,
                           String new_state, boolean new_isRecoverable,
                           boolean new_isShadowing,
                           boolean new_isError, String new_timestamp)
   {
      super(name,
            old_state, old_isRecoverable, old_isShadowing, old_isError,
            old_timestamp,
            new_state, new_isRecoverable, new_isShadowing, new_isError,
            new_timestamp);

      // The fields are set through the setters, so a subclass that overrides setSource or
      // setTarget has its version called during construction.
      setSource(source);
      setTarget(target);
   }

   /**
    * @return String - String representation of the source as set by Constructor or setSource.
    */
   public String getSource()
   {
      return source;
   }

   /**
    * Set the source to the String value passed.
    *
    * @param value String representation of the source.
    */
   public void setSource(String value)
   {
      source = value;
   }

   /**
    * @return String - String representation of the target as set by Constructor or setTarget.
    */
   public String getTarget()
   {
      return target;
   }

   /**
    * Set the target to the String value passed.
    *
    * @param value String representation of the target.
    */
   public void setTarget(String value)
   {
      target = value;
   }

   /**
    * Convert the FRRCompleteEvent into a String and return it.
    *
    * @return String conversion of the FRRCompleteEvent
    */
   @Override
   public String toString()
   {
      // The parent's text is followed by three tab-indented lines, each ended by the platform line
      // separator. A null source or target prints as "null".
      StringBuffer strBuf = new StringBuffer();

      strBuf.append(super.toString());
      strBuf.append("\t\tEvent source: " + source + System.getProperty("line.separator")); //$NON-NLS-1$ //$NON-NLS-2$
      strBuf.append("\t\tEvent target: " + target + System.getProperty("line.separator")); //$NON-NLS-1$ //$NON-NLS-2$
      // Only the new state is repeated here, not the old one.
      strBuf.append("\t\tEvent state: " + get_new_state() + System.getProperty("line.separator")); //$NON-NLS-1$ //$NON-NLS-2$
      return strBuf.toString();
   }
}
