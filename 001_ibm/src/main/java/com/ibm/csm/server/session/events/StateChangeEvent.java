/*
 * Names a state change and carries either scheduling hints (a sequence name, a process-now flag, a
 * delay) or a full before-and-after snapshot of state, recoverable, shadowing, error and
 * timestamp. The snapshot constructor compares each old and new pair once and sets a flag per
 * field plus anyChange. Those flags are private and have no setters, so they stay as computed. The
 * other constructors leave all snapshot values null or false. The isAll helpers classify an event
 * only by its name.
 */
package com.ibm.csm.server.session.events;

/**
 * Event describing a state change, optionally with the old and new state values.
 */
public class StateChangeEvent
{
	
	/**
	 * This field is package-private, so other classes in this package can read or change the name
	 * directly.
	 */
	String eventName = null;	
	
	private String old_state;
	private boolean old_isRecoverable;
	private boolean old_isShadowing;
	private boolean old_isError;
	private String old_timestamp;
	
	private String new_state;
	private boolean new_isRecoverable;
	private boolean new_isShadowing;
	private boolean new_isError;
	private String new_timestamp;
	
	private boolean anyChange = false;
	private boolean state_changed = false;
	private boolean isRecoverable_changed = false;
	private boolean isShadowing_changed = false;
	private boolean isError_changed = false;
	private boolean timestamp_changed = false;
	
        private String sequenceName = null;
        /**
         * This defaults to true. It becomes false only through the boolean or int constructor or
         * through the setter.
         */
        private boolean processNow = true;
        /**
         * This stays zero unless the int constructor or the setter assigns it.
         */
        private int delayTime = 0;
	
	
	public StateChangeEvent(String name)
	{
		eventName = name;
	}
        
        public StateChangeEvent(String name, String sequenceName)
        {
               eventName = name;
               this.sequenceName = sequenceName;
        }
            
        public StateChangeEvent(String name, boolean processnow)
        {
                eventName = name;
                this.processNow = processnow;
        }
        
        /**
         * Giving a delay also forces processNow to false, so a delayed event is never marked for
         * immediate processing.
         */
        public StateChangeEvent(String name, int delay)
        {
                eventName = name;
                this.processNow = false;
                this.setDelayTime(delay);
        }
	
	
	/**
	 * old_state and old_timestamp must not be null, or equals throws NullPointerException. A null
	 * new value simply counts as a change. For example, old state "Prepared" and new "Suspended"
	 * with identical flags and timestamps sets only state_changed and anyChange.
	 */
	public StateChangeEvent(String name,
			      String old_state,
			      boolean old_isRecoverable,
			      boolean old_isShadowing,
			      boolean old_isError,
			      String old_timestamp,
			      String new_state,
			      boolean new_isRecoverable,
			      boolean new_isShadowing,
			      boolean new_isError,
			      String new_timestamp)
	{
		eventName = name;
		
		this.old_state = old_state;
		this.old_isRecoverable = old_isRecoverable;
		this.old_isShadowing = old_isShadowing;
		this.old_isError = old_isError;
		this.old_timestamp = old_timestamp;
		
		this.new_state = new_state;
		this.new_isRecoverable = new_isRecoverable;
		this.new_isShadowing = new_isShadowing;
		this.new_isError = new_isError;
		this.new_timestamp = new_timestamp;
		
		
		// Strings are compared with case-sensitive equals, so values that differ only in case
		// count as a change.
		if (!old_state.equals(new_state))
		{
			anyChange = true;
			state_changed = true;
		}
		
		if (old_isRecoverable != new_isRecoverable)
		{
			anyChange = true;
			isRecoverable_changed = true;
		}

		if (old_isShadowing != new_isShadowing)
		{
			anyChange = true;
			isShadowing_changed = true;
		}
		
		if (old_isError != new_isError)
		{
			anyChange = true;
			isError_changed = true;
		}

		// Timestamps are compared as strings, so one instant written in two formats still counts
		// as changed.
		if (!old_timestamp.equals(new_timestamp))
		{
			anyChange = true;
			timestamp_changed = true;
		}
	}	
	
	public String getEventName()
	{
		return eventName;
	}

	public void setEventName(String eventName)
	{
		this.eventName = eventName;
	}
	
	public boolean isAnyChange()
	{
		return anyChange;
	}

	public boolean isError_changed()
	{
		return isError_changed;
	}

	public boolean isRecoverable_changed()
	{
		return isRecoverable_changed;
	}

	public boolean isShadowing_changed()
	{
		return isShadowing_changed;
	}

	public boolean isState_changed()
	{
		return state_changed;
	}

	public boolean isTimestamp_changed()
	{
		return timestamp_changed;
	}

	public boolean get_new_isError()
	{
		return new_isError;
	}

	public boolean get_new_isRecoverable()
	{
		return new_isRecoverable;
	}

	public boolean get_new_isShadowing()
	{
		return new_isShadowing;
	}

	public String get_new_state()
	{
		return new_state;
	}

	public String get_new_timestamp()
	{
		return new_timestamp;
	}

	public boolean get_old_isError()
	{
		return old_isError;
	}

	public boolean get_old_isRecoverable()
	{
		return old_isRecoverable;
	}

	public boolean get_old_isShadowing()
	{
		return old_isShadowing;
	}

	public String get_old_state()
	{
		return old_state;
	}

	public String get_old_timestamp()
	{
		return old_timestamp;
	}
	
	/**
	 * The name must both start with "ALL" and end with "Prepared", case-sensitively. "ALL
	 * Prepared" returns true and "Prepared" returns false; a null name returns false.
	 */
	public boolean isAllPreparedEvent()
	{
		if (eventName == null)
			return false;
		
		if (eventName.startsWith("ALL") &&
		    eventName.endsWith("Prepared"))
			return true;
		else
			return false;
	}
        
        /**
         * The same prefix rule as isAllPreparedEvent applies, with the suffix "Suspended"; a null
         * name returns false.
         */
        public boolean isAllSuspendedEvent()
        {
                if (null != eventName && (eventName.startsWith("ALL") &&
                        eventName.endsWith("Suspended")) )
                        return true;
                else
                        return false;
        }
        
        /**
         * The same prefix rule applies with the suffix "Target Available"; a null name returns
         * false.
         */
        public boolean isAllTargetAvalaibleEvent()
        {
                if (null != eventName && (eventName.startsWith("ALL") &&
                        eventName.endsWith("Target Available")) )
                        return true;
                else
                        return false;
        }

    /**
     * @param sequenceName the sequenceName to set
     */
    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    /**
     * @return the sequenceName
     */
    public String getSequenceName() {
        return sequenceName;
    }

    /**
     * @return the processNow
     */
    public boolean isProcessNow() {
        return processNow;
    }

    /**
     * @param processNow the processNow to set
     */
    public void setProcessNow(boolean processNow) {
        this.processNow = processNow;
    }

    /**
     * @return the delayTime
     */
    public int getDelayTime() {
        return delayTime;
    }

    /**
     * @param delayTime the delayTime to set
     */
    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

}
