package com.ibm.ess.api.events;

/**
 * This event type is used to indicate to a client program that an underlying object
 * was received but could not be converted to a Java class.  The inner object is
 * passed along as-is.
 *
 */
public class WrappedEvent extends Event
{
	/**
	 * This wrapped object has an unknown type.
	 */
	public static final int WRAPPED_TYPE_UNKNOWN = 0;

	/**
	 * This wrapped object should be cast to a BaseEvent
	 */
	public static final int WRAPPED_TYPE_BASE_EVENT = 1;

	private Object wrappedObject;
	/**
	 * Expected to be one of the WRAPPED_TYPE_ constants. WRAPPED_TYPE_BASE_EVENT tells the client
	 * to cast the wrapped object to BaseEvent. Neither field is final and the setters are
	 * unsynchronized, so later readers see whatever was last set.
	 */
	private int wrappedType;

	public WrappedEvent(Object obj, int type)
	{
		// Type 99 with subtype 0 and empty data, so the wrapped object carries all the content.
		super(99, 0, new byte[] {});
		this.wrappedObject = obj;
		this.wrappedType = type;
	}

	@Override
	public String getEventName()
	{
		return "WrappedEvent";
	}

	/**
	 * Get the Wrapped Object.
	 * @return Object.
	 */
	public Object getWrappedObject()
	{
		return wrappedObject;
	}

	/**
	 * Set the Wrapped Object.
	 * @param wrappedObject The wrappedObject to set.
	 */
	public void setWrappedObject(Object wrappedObject)
	{
		this.wrappedObject = wrappedObject;
	}

	/**
	 * Return the Wrapped Type
	 * @return int.
	 */
	public int getWrappedType()
	{
		return wrappedType;
	}

	/**
	 * Set the Wrapped Type
	 * @param wrappedType The wrappedType to set.
	 */
	public void setWrappedType(int wrappedType)
	{
		this.wrappedType = wrappedType;
	}

}
