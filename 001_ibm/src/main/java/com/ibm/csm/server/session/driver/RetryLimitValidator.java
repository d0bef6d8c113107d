package com.ibm.csm.server.session.driver;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Keeps the times of recent retries in a bounded queue whose capacity equals the retry limit. A
 * retry is refused once the queue is full and its oldest entry lies within the time limit.
 */
public class RetryLimitValidator {
    
    private int DEFAULT_RETRY_LIMIT    = 5;
    /**
     * Time limits are in seconds.
     */
    private int DEFAULT_TIME_LIMIT     = 30*60;  // 30*60 == 1800 seconds
    
    private int retryLimit             = DEFAULT_RETRY_LIMIT;
    private int timeLimit              = DEFAULT_TIME_LIMIT;
    private int linkTolerance          = -1;
    
    private ArrayBlockingQueue<Date> retryTimeQueue;
    
    public RetryLimitValidator () {
        retryTimeQueue = new ArrayBlockingQueue<Date>(retryLimit, true);
    }
    
    /**
     * ArrayBlockingQueue rejects a capacity below 1, so restartLimit must be at least 1.
     */
    public RetryLimitValidator (int restartLimit, int newTimeLimit) {
        timeLimit=newTimeLimit;
        retryLimit=restartLimit;
        retryTimeQueue = new ArrayBlockingQueue<Date>(retryLimit, true);
    }
    
    
    
    /**
     *  This method will check for each attempt to restart gm driver.
     *  @return true if the retry#time does not exceed the retry limit time
     */
    public boolean isRetryAllowed(Date now) {

        Date firstRetry = retryTimeQueue.peek();

        if (firstRetry != null) {
             // Whole seconds elapsed since the oldest recorded retry.
             int difference = (int) ((now.getTime() - firstRetry.getTime()) / 1000);
            // if difference is less than the time limit allowed and the retry
            // limit has been reached then we are not allowed to retry
            if (difference < timeLimit) {

                // A full queue inside the window means retryLimit retries already happened within
                // timeLimit seconds. The history is cleared, so the next check is allowed again.
                if (retryTimeQueue.remainingCapacity() == 0) {
                    clearAllRetries();
                    return false;
                }
                return true;
            }
        }

        return true;
    }
     
   
    public void clearAllRetries(){
        retryTimeQueue.clear();
    }
    
    
    /**
     * Update the time, retry and gm Link Tolerance limit values.
     * 
     * @param gmLinkTol
     * @param retryLimitOverride
     * @param timeLimitOverride
     */
    public void updateLimits (int gmLinkTol,
                              int retryLimitOverride,
                              int timeLimitOverride ){
        
        int newRetryLimit = retryLimit;

        // For all three arguments, -1 means no override.
        if (timeLimitOverride != -1) {
            timeLimit = timeLimitOverride;
        } else {
            // no override value, so the default value is used
            timeLimit = DEFAULT_TIME_LIMIT;
        }

        if (retryLimitOverride != -1) {
            newRetryLimit = retryLimitOverride;
        }

        else {
            if (gmLinkTol != -1) {

                linkTolerance = gmLinkTol;

                if (linkTolerance != 0) {

                    // Integer division. Example: timeLimit 1800 and link tolerance 300 give
                    // 1800/300 - 1 = 5 retries. A tolerance above 900 gives 0 or less, which is
                    // raised to 1 below.
                    newRetryLimit = (timeLimit / linkTolerance) - 1;
                } else {
                    newRetryLimit = DEFAULT_RETRY_LIMIT;

                }
            }
        }

        // verify the RetrylimitValue is never less than 1
        newRetryLimit = Math.max(newRetryLimit, 1);
        // The queue is rebuilt only when the limit changes. Entries are copied oldest first, and
        // when the new queue is smaller its oldest entries are dropped, so the newest times
        // survive.
        if (retryLimit != newRetryLimit) {
            ArrayBlockingQueue<Date> updatedQueue = new ArrayBlockingQueue<Date>(newRetryLimit, true);
            if (!retryTimeQueue.isEmpty()) {
                Date[] retryArray = retryTimeQueue.toArray(new Date[retryTimeQueue.size()]);
                for (Date retryEntry : retryArray) {
                    boolean success = updatedQueue.offer(retryEntry);
                    if (!success) {
                        updatedQueue.poll();
                        updatedQueue.offer(retryEntry);

                    }

                }

            }

            retryTimeQueue = updatedQueue;
            retryLimit=newRetryLimit;
            
        }
        
         
     }
    
    
    public boolean addRetry(Date now){
        
        // When full, the oldest time is dropped, so the queue always holds the latest retryLimit
        // retry times.
        boolean success = retryTimeQueue.offer(now);
        if(!success){
            retryTimeQueue.poll();
            success = retryTimeQueue.offer(now);
        }
        return success;
   }
    
    public int getRemainingRetries(){
        return retryLimit-retryTimeQueue.size();
    }
    
    public int getRetryLimit(){
        return retryLimit;
    }
    
    public int getTimeLimit(){
        return timeLimit;
    }

}
