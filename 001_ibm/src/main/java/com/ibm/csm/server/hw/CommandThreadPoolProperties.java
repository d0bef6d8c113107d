package com.ibm.csm.server.hw;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The class CommandThreadPoolProperties defines constants for the
 * CommandThreadPool property keys.  These property keys are located
 * in the HardwareLayer.properties file.
 */


public final class CommandThreadPoolProperties
{
    /**
     * Each constant is both the field name and the key looked up in the HardwareLayer bundle, so
     * changing a value breaks lookup of existing properties. Every pool has three keys: initial
     * size, increase and max size.
     */
    public static final String VOLUME_STATE_THREAD_POOL_INITIAL_SIZE       = "VOLUME_STATE_THREAD_POOL_INITIAL_SIZE";
    public static final String VOLUME_STATE_THREAD_POOL_INCREASE           = "VOLUME_STATE_THREAD_POOL_INCREASE";
    public static final String VOLUME_STATE_THREAD_POOL_MAX_SIZE           = "VOLUME_STATE_THREAD_POOL_MAX_SIZE";

    public static final String RELATIONSHIP_THREAD_POOL_INITIAL_SIZE       = "RELATIONSHIP_THREAD_POOL_INITIAL_SIZE";
    public static final String RELATIONSHIP_THREAD_POOL_INCREASE           = "RELATIONSHIP_THREAD_POOL_INCREASE";
    public static final String RELATIONSHIP_THREAD_POOL_MAX_SIZE           = "RELATIONSHIP_THREAD_POOL_MAX_SIZE";

    public static final String PATH_STATE_THREAD_POOL_INITIAL_SIZE         = "PATH_STATE_THREAD_POOL_INITIAL_SIZE";
    public static final String PATH_STATE_THREAD_POOL_INCREASE             = "PATH_STATE_THREAD_POOL_INCREASE";
    public static final String PATH_STATE_THREAD_POOL_MAX_SIZE             = "PATH_STATE_THREAD_POOL_MAX_SIZE";

    public static final String COMMAND_THREAD_POOL_INITIAL_SIZE            = "COMMAND_THREAD_POOL_INITIAL_SIZE";
    public static final String COMMAND_THREAD_POOL_INCREASE                = "COMMAND_THREAD_POOL_INCREASE";
    public static final String COMMAND_THREAD_POOL_MAX_SIZE                = "COMMAND_THREAD_POOL_MAX_SIZE";

    public static final String SYNC_FC_QUERY_RELATIONSHIP_THREAD_POOL_INITIAL_SIZE     = "SYNC_FC_QUERY_RELATIONSHIP_THREAD_POOL_INITIAL_SIZE";
    public static final String SYNC_FC_QUERY_RELATIONSHIP_THREAD_POOL_INCREASE         = "SYNC_FC_QUERY_RELATIONSHIP_THREAD_POOL_INCREASE";
    public static final String SYNC_FC_QUERY_RELATIONSHIP_THREAD_POOL_MAX_SIZE         = "SYNC_FC_QUERY_RELATIONSHIP_THREAD_POOL_MAX_SIZE";

    public static final String SYNC_PPRC_QUERY_RELATIONSHIP_THREAD_POOL_INITIAL_SIZE  = "SYNC_PPRC_QUERY_RELATIONSHIP_THREAD_POOL_INITIAL_SIZE";
    public static final String SYNC_PPRC_QUERY_RELATIONSHIP_THREAD_POOL_INCREASE      = "SYNC_PPRC_QUERY_RELATIONSHIP_THREAD_POOL_INCREASE";
    public static final String SYNC_PPRC_QUERY_RELATIONSHIP_THREAD_POOL_MAX_SIZE      = "SYNC_PPRC_QUERY_RELATIONSHIP_THREAD_POOL_MAX_SIZE";

    public static final String QUERY_FC_OUT_OF_SYNC_THREAD_POOL_INITIAL_SIZE          = "QUERY_FC_OUT_OF_SYNC_THREAD_POOL_INITIAL_SIZE";
    public static final String QUERY_FC_OUT_OF_SYNC_THREAD_POOL_INCREASE              = "QUERY_FC_OUT_OF_SYNC_THREAD_POOL_INCREASE";
    public static final String QUERY_FC_OUT_OF_SYNC_THREAD_POOL_MAX_SIZE              = "QUERY_FC_OUT_OF_SYNC_THREAD_POOL_MAX_SIZE";

    public static final String QUERY_PPRC_OUT_OF_SYNC_THREAD_POOL_INITIAL_SIZE        = "QUERY_PPRC_OUT_OF_SYNC_THREAD_POOL_INITIAL_SIZE";
    public static final String QUERY_PPRC_OUT_OF_SYNC_THREAD_POOL_INCREASE            = "QUERY_PPRC_OUT_OF_SYNC_THREAD_POOL_INCREASE";
    public static final String QUERY_PPRC_OUT_OF_SYNC_THREAD_POOL_MAX_SIZE            = "QUERY_PPRC_OUT_OF_SYNC_THREAD_POOL_MAX_SIZE";
 
    /**
     * Loaded lazily by setupResourceBundle. It stays null when the bundle cannot be found, and
     * every lookup then falls back to its default.
     */
    private static ResourceBundle rb=null;

    // The following method sets up the ResourceBundle used to provide access
    // to message resources in the execution language.

    private static void setupResourceBundle()
    {
        // A failed load leaves rb null, so each later call tries to load the bundle again.
        if (rb==null)
        {
            try
            {
                rb = ResourceBundle.getBundle("HardwareLayer");
            }
            catch (MissingResourceException ex)
            {
                return;
            }
        }
    }

    /**
    * Returns a value in a properties file where the key is associated with the value.
    *
    * @param  propertyKey [IN] Defines the key to the properties file
    * @param  defaultValue [IN] The value to use when either the property or the properties file cannot be found
    *
    * @return The property or default property.
    */
    public static int getPropertyValue(String propertyKey, int defaultValue)
    {
        setupResourceBundle();
        if (rb!=null)
        {
            try
            {
                // A non-numeric value makes parseInt throw NumberFormatException, and a null key
                // makes getString throw. The Throwable catch turns both into the default.
                return Integer.parseInt(rb.getString(propertyKey));
            }
            catch (MissingResourceException ex)
            {
                return defaultValue;
            }
            catch (Throwable ex)
            {
                return defaultValue;
            }
        }
 
        return defaultValue;
    }

    /**
    * Ensure the worker increase parameter is substantial enough to align with 
    * the minimum, maximum parameters.
    * 
    * @param  initialSize   [IN] Initial number of worker threads.
    * @param  increaseSize  [IN] Number of worker threads to add to the thread pool
    *                            when an insufficient number of worker threads are 
    *                            unavailable.
    * @param  maxSize       [IN] The maximum number of worker threads allowed in the 
    *                            thread pool.
    *       
    * @return int
    */
    public static int validateThreadPoolParameters(int initialSize, int increaseSize, int maxSize)
    {
        // Example: initial 5, max 20 and increase 4 give a difference of 15. 15 % 4 is 3, so 15 is
        // returned and one step spans the whole range. With increase 5, 15 % 5 is 0, so 5 is
        // returned.
        int difference = maxSize - initialSize;
        // When max does not exceed initial, the increase is returned unchanged. increaseSize must
        // not be 0 when the difference is positive, or the modulo throws ArithmeticException.
        if (difference > 0 && ((difference % increaseSize) > 0))
        {
            return difference;
        }
        else
        {
            return increaseSize;
        }           
    }
}
