package com.ibm.replication.tpc.proxy;

import com.ibm.csm.server.log.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base class that remains loaded when there are issues with the TPC API jars.
 * Allows us to access constants and call functions via reflection.
 *
 * @param <C> The type used for constants, e.g. String or Integer
 */
public abstract class TPCClassProxy<C> 
{
    /**
     * Whether the underlying class has been loaded or not.
     */
    private boolean loaded = false;
    
    /**
     * Non-null exactly when loaded is true.
     */
    private Class<?> tpcClass = null;
    
    /**
     * A Map of default values for the constants in the class.
     */
    protected final Map<String, C> defaults = new HashMap<String,C>();
    
    /**
     * A Map of the cache of the values for the proxied class
     */
    private final Map<String, C> cache = new HashMap<String, C>();

    /**
     * Constructor to initialize the proxy object.
     */
    public TPCClassProxy(String className) 
    {
        String METHOD = "<init>";

        // Attempts to load the class
        try 
        {
            // forName also initializes the class. Any failure, linkage errors included, is caught
            // below, so construction never throws and the proxy runs on defaults.
            tpcClass = Class.forName(className);
            
            // If we got this far then the class has been loaded.
            if (tpcClass != null) 
            {
                loaded = true;
            }
        } 
        catch (Throwable e) 
        {
            Log.trace(this, METHOD, "Cannot find TPC class: " + className + " due to: " + e.getMessage());
        }
    }
  
    /**
     * Try to call a function on the class using reflection.
     * This is to avoid hard links to successfully class load when the TPC API is not available.
     * 
     * @param functionName
     * @return the result of the call, or null if it could not be made
     */
    @SuppressWarnings("unchecked")
    public <X> X callFunction(String functionName, Class<?>[] paramTypes, Object[] args) 
    {
        String METHOD = "callFunction";
        
        Log.entry(this, METHOD);
        
        // Reported the same way as a failed call, since callers get null either way.
        if (!loaded) 
        {
            Log.trace(this, METHOD, "Tried to call TPC function, but TPC jar is not loaded!");
            return null;
        }
        
        Log.trace(this, METHOD, "Using reflection to call TPC function: " + functionName);
        
        Object result = null;
        
        try 
        {
            Method method = tpcClass.getMethod(functionName, paramTypes);
            // A null target works only for static methods, and exceptions thrown by the method
            // arrive wrapped in InvocationTargetException.
            result = method.invoke(null, args);
        } 
        catch (IllegalArgumentException e) 
        {
            Log.exception(this, METHOD, e);
        }
        catch (IllegalAccessException e) 
        {
            Log.exception(this, METHOD, e);
        } 
        catch (InvocationTargetException e) 
        {
            Log.exception(this, METHOD, e);
        } 
        catch (SecurityException e) 
        {
            Log.exception(this, METHOD, e);
        }
        catch (NoSuchMethodException e) 
        {
            Log.exception(this, METHOD, e);
        } 
        catch (Throwable e) 
        {
            Log.exception(this, METHOD, e);
        }
        
        // Reached on every path after the load check, since every failure is caught above.
        Log.exit(this, METHOD);
        
        // Unchecked, so a result of the wrong type fails with ClassCastException where the caller
        // assigns it, not here.
        return (X)result;
    }
    
    /**
     * Lookup a constant in the TPC class. First we attempt the lookup using reflection
     * and if that fails for some reason then we return the default value. Since constants
     * should not change once they are compiled into the API, caching their values avoids
     * the need to do reflection on every lookup.
     * <p>
     * The advantage of this approach is that it allows us to provide literal values for
     * the constants free of compile-time dependencies, while still utilizing them if
     * they are available at runtime.
     * 
     * @param constName
     * @return the constant value
     */
    public C getConstant(String constName) 
    {
        String METHOD = "getConstant";
        
        if (!loaded) 
        {
            Log.trace(this, METHOD, "TPC class not loaded, using default value for " + constName);
            // Not cached, and a name with no default gives null.
            return defaults.get(constName);
        }
        
        // See if we have cached the value or not
        C value = cache.get(constName);
        
        // If we have already done the lookup just return it
        if (value != null) 
        {
            return value;
        }
        
        // See if we can use reflection to get the value
        value = reflectionLookup(constName);
        if (value != null) 
        {
            // Cache the value before we return it
            cache.put(constName, value);
            return value;
        }
        
        // We could not lookup the value, so fall back to the default
        value = defaults.get(constName);
        
        // Caching the default stops reflection being retried for this name. A null default is not
        // seen as cached, so the lookup repeats on every call.
        cache.put(constName, value);
        
        return value;
    }
    
    /**
     * Private method to perform the lookup of the constant value using reflection.
     * 
     * @param constName
     * @return the value of the field, or null if it could not be read
     */
    @SuppressWarnings("unchecked")
    private C reflectionLookup(String constName) 
    {
        String METHOD = "reflectionLookup";
        
        C value = null;
        
        try 
        {
            Field field = tpcClass.getField(constName);
            // Reads a static field, and a primitive comes back boxed. A short field comes back as
            // Short, while an int field would be Integer and fail only where the caller unboxes it
            // as short.
            value = (C) field.get(null);
        } 
        catch (IllegalArgumentException e) 
        {
            Log.exception(this, METHOD, e);
        }
        catch (IllegalAccessException e) 
        {
            Log.exception(this, METHOD, e);
        }
        catch (SecurityException e) 
        {
            Log.exception(this, METHOD, e);
        }
        catch (NoSuchFieldException e) 
        {
            Log.exception(this, METHOD, e);
        }
        catch (Throwable e) 
        {
            Log.exception(this, METHOD, e);
        }
        
        // Null on any failure, which getConstant treats as a miss.
        return value;
    }
    
    /**
     * @return the state of the loaded flag
     */
    public boolean isLoaded() 
    {
        return loaded;
    }
}
