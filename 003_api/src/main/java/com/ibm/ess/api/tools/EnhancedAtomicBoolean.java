/*
 * Holds a boolean that threads can change atomically and wait on. Every read and write goes
 * through booleanLock, while statusChangedMonitor is used only to wake threads blocked in waitFor.
 * compareAndSet wakes waiters only when it succeeds; set and getAndSet wake them on every call,
 * even when the value does not change.
 */
package com.ibm.ess.api.tools;

public class EnhancedAtomicBoolean {
	
	private boolean booleanValue;
    private Object booleanLock = new Object();
    private Object statusChangedMonitor = new Object();	
	
    public EnhancedAtomicBoolean()
    {
    	this(false);
    }
    
    public EnhancedAtomicBoolean(boolean initialValue)
    {
    	booleanValue = initialValue;
    }
    
	public final boolean compareAndSet(boolean expect, boolean update) {
		boolean success = false;
		synchronized(booleanLock) {
			if (booleanValue == expect) {
				booleanValue = update;
				success = true;
			}
		}
		if(success) {
			monitorNotifyAll();
		}
		return success;
	}
    
	public final boolean getAndSet(boolean update) {
		boolean oldValue;
		synchronized(booleanLock) {
			oldValue = booleanValue;
			booleanValue = update;
		}
		monitorNotifyAll();
		return oldValue;
	}
	
	public final void set(boolean update) {
		synchronized(booleanLock) {
			booleanValue = update;
		}
		monitorNotifyAll();
	}
	
	public final boolean get() {
		synchronized(booleanLock) {
			return booleanValue;
		}
	}
	
	/**
	 * Blocks until the value equals the given one or the thread is interrupted.
	 * 
	 * @return true if the value equals the given one on return.
	 */
	public final boolean waitFor(boolean value) {
		while(get() != value) {
			try {
				// The value is checked again while holding the monitor. A writer cannot call
				// notifyAll until this thread has released the monitor inside wait(), so a change
				// made after this check still wakes the waiter.
				synchronized(statusChangedMonitor) {
					if(get() != value) {
						statusChangedMonitor.wait();
					}
				}
			} catch(InterruptedException e) {
				break;
			}
		}
		return (value == get());
	}
	
	private final void monitorNotifyAll() {
		synchronized(statusChangedMonitor) {
			statusChangedMonitor.notifyAll();
		}
	}
}
