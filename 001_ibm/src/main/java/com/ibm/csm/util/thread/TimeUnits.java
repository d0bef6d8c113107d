package com.ibm.csm.util.thread;

/**
 * Marks a class whose times and intervals are given in milliseconds, as the SchedulerService takes
 * them.
 */
public interface TimeUnits {
}
