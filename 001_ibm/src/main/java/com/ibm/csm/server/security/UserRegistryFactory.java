/*
 * Chooses the IUserRegistry implementation on every call to getUserRegistry. A class named by the
 * com.ibm.csm.server.security.UserRegistry setting, looked up first in CSMConfiguration and then
 * in system properties, is created by reflection. If that setting is absent or creating the class
 * fails, a WebSphereUserRegistry is tried, and if constructing it throws, a DefunctUserRegistry is
 * returned with a warning. Nothing is cached, so each call creates a new registry.
 */
package com.ibm.csm.server.security;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;

public class UserRegistryFactory {
    
    public static final String USER_REGISTRY_SYSTEM_PROPERTY = "com.ibm.csm.server.security.UserRegistry";
    
    /**
     * The private instance exists only so the static getter can call the instance method
     * determineUserRegistry.
     */
    private static final UserRegistryFactory INSTANCE = new UserRegistryFactory();
        
    private UserRegistryFactory() {
        // default constructor
    }
    
    /**
     * Gets.
     *
     * @return the user registry
     */
    public static IUserRegistry getUserRegistry() {
        return INSTANCE.determineUserRegistry();
    }
    
    protected IUserRegistry determineUserRegistry() {
        IUserRegistry registry = null;
        
        // check system property for custom defined registry. cynic might say this defeats the purpose
        // of a custom defined registry...
        String customDefinedRegistry = this.getProperty(USER_REGISTRY_SYSTEM_PROPERTY);
        if (customDefinedRegistry != null) {
            registry = this.loadUserDefinedRegistry(customDefinedRegistry);
        }
        
        // Reached when no class was configured, or when loading the configured class failed and
        // returned null.
        if (registry == null) {
            registry = this.loadUserRegistry();
        }
        
        return registry;
    }
    
    private String getProperty(String key) {
        // A CSMConfiguration value takes precedence; the system property is consulted only when
        // that value is null.
        String value = CSMConfiguration.get(key);
        if (value == null) {
            value = System.getProperty(key);
        }
        return value;
    }
    
    private IUserRegistry loadUserDefinedRegistry(String clazzName) {
        IUserRegistry registry = null;
        
        try {
            // The class must be loadable and have an accessible no-argument constructor. An
            // instance that is not an IUserRegistry fails on assignment with ClassCastException,
            // which the catch below handles.
            Class<IUserRegistry> clazz = (Class<IUserRegistry>)Class.forName(clazzName);
            registry = clazz.newInstance();
        } catch(Exception ex) {
            // Every failure is logged and null is returned, so determineUserRegistry falls back to
            // the built-in registry.
            Log.exception(this, "loadUserDefinedRegistry", ex);
        }
        
        return registry;
    }
    
    /**
     * Loads User Registry.
     *
     * @return the user registry
     */
    private IUserRegistry loadUserRegistry() {
        final String METHOD = "loadUserRegistry";
        
        try {
            return new WebSphereUserRegistry();
        } catch(Exception ex) {
            Log.exception(this, METHOD, ex);
        }
        
        Log.warning(this, METHOD, "Will use defunct user registry.");
                
        // Reached only when constructing WebSphereUserRegistry threw.
        return new DefunctUserRegistry();
    }
    
}
