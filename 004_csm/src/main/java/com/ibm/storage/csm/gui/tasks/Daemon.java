package com.ibm.storage.csm.gui.tasks;

/**
 * Daemon is a class that has a single doWork() method
 * that gets run every interval.
 *
 */
public abstract class Daemon extends Thread {
    private long delay;
    private volatile boolean okToDie = false;
    
    
    public Daemon(String name, long _delay) {
        super(name);
        // A daemon thread does not keep the JVM running on its own.
        setDaemon(true);
        delay = _delay;
    }
    
    @Override
    public void run() {
        // The flag is checked once per cycle, so shutDown takes effect only after the current
        // doWork and sleep. An interrupted sleep is ignored and the loop continues.
        while(!okToDie) {
            doWork();
            synchronized(this) {
                try {
                    sleep(delay);
                } catch (Exception e) {}
            }
        }
    }
    
    public abstract void doWork();
    
    public void shutDown() {
        okToDie = true;
    }
}
