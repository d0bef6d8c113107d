/*
 * Wraps a JMX MBean server connection to read and change the application server's configuration
 * and security settings through remote operation calls. Most calls go through invokeOnConfig,
 * which finds the ConfigService MBean and puts a lazily created session object first in the
 * arguments; invokeOn then sends the call through JMXUtils.invoke. SecurityAdmin and
 * ConfigRepository operations use invokeOn directly without the session. The config,
 * configRepository and security names are cached after the first successful lookup, and a failed
 * lookup leaves the field null so the next call tries again. Public methods other than
 * getMBeanInfo log a ReflectionException and return null or false instead of throwing it.
 */
package com.ibm.csm.server.ws;

import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.util.JMXUtils;
import com.ibm.csm.server.util.ReflectionUtils;
import com.ibm.csm.server.ws.registry.UserRegistryType;
import com.ibm.csm.server.ws.registry.WSLDAPUserRegistry;
import com.ibm.csm.server.ws.registry.WSLocalOSUserRegistry;
import com.ibm.csm.server.ws.registry.WSUnsupportedUserRegistry;
import com.ibm.csm.server.ws.registry.WSUserRegistry;
import com.ibm.csm.server.ws.registry.WSWIMUserRegistry;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * <code>AdminConfig</code> provides high level administration that directly invokes methods on the 
 * WebSphere MBean Server.
 * 
 */
public class AdminConfig {
	/**
	 * Created reflectively by getSession on first use and reused, so every call through
	 * invokeOnConfig carries the same session object.
	 */
	private Object session = null;
	protected MBeanServerConnection server	= null;
	/**
	 * Cached ConfigService name, filled by getConfig.
	 */
	protected ObjectName config				= null;
	protected ObjectName configRepository	= null;
	/**
	 * Cached result of resolve("Security"), filled by getSecurity.
	 */
	protected ObjectName security			= null;
	protected String agentId				= null;
		
	/**
	 * Leaves server null, so getMBeanServerConnection returns null unless a subclass sets the
	 * field or overrides that method.
	 */
	protected AdminConfig() {
		super();
	}
	
	/**
	 * Rejects null here rather than at the first query; an MBeanServer is itself an
	 * MBeanServerConnection, so it is stored as is.
	 */
	public AdminConfig(MBeanServer server) {
		if ( server == null ) throw new NullPointerException("MBeanServer cannot be null");
		this.server = server;
	}
			
	public ObjectName getSecurity() throws InstanceNotFoundException, MBeanException, IOException {
		if ( security == null ) security = getFirstObjectName("Security");
		return security;
	}
	
	/**
	 * Calls exportLTPAKeys on SecurityAdmin with the password as the only argument and no session;
	 * a ReflectionException gives null, other JMX failures propagate.
	 */
	public Properties getLTPAKeys(byte[] password) throws InstanceNotFoundException, MBeanException, IOException {
		Properties ltpaKeys = null;
		try {
			ObjectName securityAdmin = getSecurityAdmin();
			ltpaKeys = (Properties)invokeOn("exportLTPAKeys", false, securityAdmin, new Object[]{password});
		} catch (ReflectionException e) {
			RMLog.log.exception(this, "getLTPAKeys(byte[])", e);
		}
		return ltpaKeys;
	}
	
	/**
	 * Sends the keys first and the password second, without a session; the operation's result is
	 * ignored, so false means only a caught ReflectionException.
	 */
	public boolean setLTPAKeys(byte[] password, Properties ltpaKeys) 
		throws InstanceNotFoundException, MBeanException, IOException {
		boolean success = true;
		try {
			ObjectName securityAdmin = getSecurityAdmin();
			invokeOn("importLTPAKeys", false, securityAdmin, ltpaKeys, password);
		} catch (ReflectionException e) {
			RMLog.log.exception(this, "setLTPAKeys(byte[],Properties)", e);
			success = false;
		}
		return success;
	}
	
	/**
	 * Queried on every call, unlike the cached repository and config names.
	 */
	public ObjectName getSecurityAdmin() throws IOException {
		try {
			return getMBean("WebSphere:*,type=SecurityAdmin");
		} catch (MalformedObjectNameException mone) {
			RMLog.log.exception(this, "getSecurityAdmin()", mone);
		}
		return null;
	}
	
	public ObjectName getConfigRepository() throws IOException {
		if ( configRepository == null ) {
			try {
				configRepository = getMBean("WebSphere:*,type=ConfigRepository");
			} catch (MalformedObjectNameException mone) {
				RMLog.log.exception(this, "getConfigRepository()", mone);
			}
		}
		return configRepository;
	}
	
	private ObjectName getMBean(String mbeanObjectName) throws MalformedObjectNameException, IOException {
		ObjectName mbean = null;
		ObjectName name = new ObjectName(mbeanObjectName);
		MBeanServerConnection serverConnection = getMBeanServerConnection();
		// If the query matches nothing, iterator().next() throws NoSuchElementException; if it
		// matches several, whichever the set's iterator yields first is returned.
		Set<ObjectName> results = serverConnection.queryNames(name, null);
		// Should only be one
		mbean = results.iterator().next();
		return mbean;
	}
	
	public ObjectName getWebSphereServer() throws IOException {
		ObjectName wasServer = null;
		ObjectName name = null;
		try {
			name = new ObjectName("WebSphere:*,type=Server,j2eeType=J2EEServer");
		} catch (MalformedObjectNameException e) {
			RMLog.log.exception(this, "getWebSphereServer()", e);
			return null;
		} catch (NullPointerException e) {
			RMLog.log.exception(this, "getWebSphereServer()", e);
			return null;
		}
		
		MBeanServerConnection connection = getMBeanServerConnection();
		// As in getMBean, an empty result makes next() throw NoSuchElementException.
		Set<ObjectName> results = connection.queryNames(name, null);
		// This is a singleton, so we know it should be the only instance that will be returned
		wasServer = results.iterator().next();
		
		return wasServer;
	}
	
	/**
	 * Returns the first object resolved for the type's name, or null when resolve finds nothing or
	 * fails.
	 */
	public ObjectName getUserRegistry(UserRegistryType registry) 
		throws InstanceNotFoundException, MBeanException, IOException {
		ObjectName userRegistry = null;
				
		userRegistry = getFirstObjectName(registry.getWebSphereName());
		return userRegistry;
	}
	
	/**
	 * Gives null both when Security cannot be resolved and when reading the attribute fails with a
	 * ReflectionException.
	 */
	public ObjectName getActiveUserRegistry() 
	throws InstanceNotFoundException, MBeanException, IOException {
		ObjectName security = getSecurity();
		if ( security == null ) return null;
		
		ObjectName activeUserRegistry = (ObjectName)getAttribute(security, "activeUserRegistry");
		return activeUserRegistry;
	}
	
	/**
	 * If no registry of that type resolves, null is written as the new active registry.
	 */
	public void setActiveUserRegistry(UserRegistryType type) 
		throws InstanceNotFoundException, MBeanException, IOException {
		
		ObjectName newUserRegistry = getUserRegistry(type);
		setActiveUserRegistry(newUserRegistry);
	}
	
	/**
	 * The boolean from setAttribute is dropped, so a logged ReflectionException is not reported to
	 * the caller.
	 */
	public void setActiveUserRegistry(ObjectName userRegistry) 
		throws InstanceNotFoundException, MBeanException, IOException {
		
		ObjectName security = getSecurity();
		setAttribute(security, "activeUserRegistry", userRegistry);
	}
	
	/**
	 * LDAP, LocalOS and WIM each get their own wrapper; any other value from lookup, including
	 * null, gets the unsupported wrapper, which also receives the type.
	 */
	public WSUserRegistry getUserRegistry(ObjectName registry)
		throws InstanceNotFoundException, MBeanException, IOException {
		
		WSUserRegistry userRegistry = null;
		UserRegistryType type = UserRegistryType.lookup(registry);
		
		if ( type == UserRegistryType.LDAP ) {
			userRegistry = new WSLDAPUserRegistry(this, registry);
		} else if ( type == UserRegistryType.LocalOS ) {
			userRegistry = new WSLocalOSUserRegistry(this, registry);
		} else if ( type == UserRegistryType.WIM ) {
			userRegistry = new WSWIMUserRegistry(this, registry);
		} else {
			userRegistry = new WSUnsupportedUserRegistry(this, registry, type);
		}
		return userRegistry;
	}
	
	/**
	 * Passes a fixed reason string as the only argument, without a session, and unboxes the
	 * Boolean result; ReflectionException and InstanceNotFoundException give false.
	 */
	public boolean lockRepository() 
		throws MBeanException, IOException {
		boolean locked = false;
		try {
			ObjectName configRepository = getConfigRepository();
			locked = (Boolean)invokeOn("lockRepository", false, configRepository, "Because we have to");
		} catch (ReflectionException e) {
			RMLog.log.exception(this, "lockRepository", e);
		} catch (InstanceNotFoundException e) {
			RMLog.log.exception(this, "lockRepository", e);
		}
		return locked;
	}
	
	public boolean unlockRepository() 
		throws MBeanException, IOException {
		boolean unlocked = false;
		try {
			ObjectName configRepository = getConfigRepository();
			unlocked = (Boolean)invokeOn("unlockRepository", false, configRepository, "Because we have to");
		} catch (ReflectionException e) {
			RMLog.log.exception(this, "unlockRepository", e);
		} catch (InstanceNotFoundException e) {
			RMLog.log.exception(this, "unlockRepository", e);
		}
		return unlocked;
	}
	
	/** Should be called only after locking the repository */
	public boolean updateDocument(String documentURI, File source) 
		throws MBeanException, IOException {
		
		Object localContentSource = null;
		boolean success;
		try {
			// Builds the repository Document for the URI, then a DocumentContentSource from that
			// document and the file, by reflection; any Throwable here returns false before the
			// repository is touched.
			Object localDocument = ReflectionUtils.createInstance(
				Class.forName("com.ibm.websphere.management.repository.Document"),
				documentURI);

			localContentSource = ReflectionUtils.createInstance(
					Class.forName("com.ibm.websphere.management.repository.DocumentContentSource"),
					localDocument, source);
			success = true;
		} catch (Throwable t) {
			RMLog.log.exception(this, "updateDocument", t);
			return false;
		}
		
		try {
			ObjectName configRepository = getConfigRepository();
			// The returned digest is only logged; success stays true unless a ReflectionException
			// or InstanceNotFoundException is caught.
			Object digest = invokeOn("modify", false, configRepository, localContentSource);
			RMLog.log.debug(this, "updateDocument", "digest = " + digest);
		} catch (ReflectionException e) {
			RMLog.log.exception(this, "updateDocument", e);
			success = false;
		} catch (InstanceNotFoundException e) {
			RMLog.log.exception(this, "updateDocument", e);
			success = false;
		}
		return success;
	}
	
	public Object getDocument(String documentURI)
		throws MBeanException, IOException {
		Object theDocument = null;
		try {
			ObjectName configRepository = getConfigRepository();
			// Returns whatever extract yields, or null when the call fails.
			theDocument = invokeOn("extract", false, configRepository, documentURI);
		} catch (ReflectionException e) {
			RMLog.log.exception(this, "getDocument", e);
		} catch (InstanceNotFoundException e) {
			RMLog.log.exception(this, "getDocument", e);
		}
		return theDocument;
	}
	
	protected ObjectName getFirstObjectName(String name) 
		throws InstanceNotFoundException, MBeanException, IOException {
		ObjectName returnMe = null;
		
		ObjectName[] objects = resolve(name);
		// A null or empty array from resolve gives null.
		if ( objects != null && objects.length > 0 ) returnMe = objects[0];
		return returnMe;
	}
		
	/**
	 * A ReflectionException gives null, which callers cannot tell apart from an attribute whose
	 * value is null.
	 */
	public Object getAttribute(ObjectName parent, String name) 
		throws InstanceNotFoundException, MBeanException, IOException {
		Object attrValue = null;
		try {
			attrValue = invokeOnConfig("getAttribute", parent, name);
		} catch (ReflectionException e) {
			RMLog.log.exception(this, "getAttribute(ObjectName,String)", e);
		}
		return attrValue;
	}
	
	/**
	 * Returns null on ReflectionException, otherwise a new list; recursive is passed through after
	 * the session, parent and names.
	 */
	public AttributeList getAttributes(ObjectName parent, String[] names, boolean recursive) 
		throws InstanceNotFoundException, MBeanException, IOException {
		
		AttributeList attributes = new AttributeList();
		
		AttributeList resultList = null;
		
		try {
			resultList = (AttributeList)invokeOnConfig("getAttributes", parent, names, recursive);
		} catch (ReflectionException e) {
			RMLog.log.exception(this, "getAttributes(ObjectName,String[],boolean)", e);
			return null;
		}
		
		// Limit the result to the attributes that were asked for
		List<String> listOfNames = Arrays.asList(names);
		// Keeps only non-null attributes whose name was asked for: asking for {"a"} when the
		// service returns a and b yields just a.
		for ( int i = 0; i < resultList.size(); i++ ) {
			Attribute attr = (Attribute)resultList.get(i);
			if ( attr != null ) {
				if ( listOfNames.contains(attr.getName()) ) {
					attributes.add(attr);
				}
			}
		}
		
		return attributes;
	}
	
	public boolean setAttribute(ObjectName parent, String attribute, Object value) 
		throws InstanceNotFoundException, MBeanException, IOException {
		AttributeList attrList = new AttributeList(1);
		attrList.add(new Attribute(attribute, value));
		// Single-attribute writes share the one path through setAttributes.
		return setAttributes(parent, attrList);
	}
	
	public boolean setAttributes(ObjectName parent, AttributeList attributes) 
		throws InstanceNotFoundException, MBeanException, IOException {
		
		boolean success = true;
		try {
			invokeOnConfig("setAttributes", parent, attributes);
		} catch (ReflectionException e) {
			RMLog.log.exception(this, "setAttributes(ObjectName,AttributeList)", e);
			success = false;
		}
		return success;
	}
	
	public boolean save(boolean overwriteOnConflict) 
		throws InstanceNotFoundException, MBeanException, IOException {
		
		boolean success = true;
		try {
			// The flag is boxed and sent after the session; save() passes false.
			invokeOnConfig("save", new Boolean(overwriteOnConflict));
		} catch (ReflectionException e) {
			RMLog.log.exception(this, "save(boolean)", e);
			success = false;
		}
		return success;
	}
	
	public boolean save() 
		throws InstanceNotFoundException, MBeanException, IOException {
		return save(false);
	}
	
	public boolean discard() 
		throws InstanceNotFoundException, MBeanException, IOException {
		
		boolean success = true;
		
		try {
			// Sends only the session, the same one used by the attribute and save calls.
			invokeOnConfig("discard");
		} catch (ReflectionException e) {
			RMLog.log.exception(this, "discard()", e);
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Goes straight to the connection, so IntrospectionException and ReflectionException reach the
	 * caller instead of being logged.
	 */
	public MBeanInfo getMBeanInfo(ObjectName objectName) 
		throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException {
		MBeanInfo info = null;
		
		MBeanServerConnection connection = getMBeanServerConnection();
		info = connection.getMBeanInfo(objectName);
		
		return info;
	}
	
	protected ObjectName[] resolve(String name) 
		throws InstanceNotFoundException, MBeanException, IOException {
		try {
			return (ObjectName[])invokeOnConfig("resolve", name);
		} catch (ReflectionException e) {
			RMLog.log.exception(this, "resolve(String)", e);
		}
		return null;
	}
	
	protected Object invokeOnConfig(String method, Object... parameters) 
		throws InstanceNotFoundException, MBeanException, ReflectionException, IOException {
		ObjectName config = getConfig();
		return invokeOn(method, true, config, parameters);
	}
	
	protected Object invokeOn(String method, boolean useSession, ObjectName parent, Object... parameters) 
		throws InstanceNotFoundException, MBeanException, ReflectionException, IOException {
		Object session = getSession();
		Object[] realParms = null;
		if ( useSession ) {			
			// The session is always first
			realParms = new Object[parameters.length+1];
			realParms[0] = session;
			
			if ( parameters.length > 0 ) System.arraycopy(parameters, 0, realParms, 1, parameters.length);
		} else {
			realParms = parameters;
		}
		MBeanServerConnection serverConnection = getMBeanServerConnection();
		return JMXUtils.invoke(serverConnection, parent, method, realParms);
	}
	
	/**
	 * On failure the stack trace goes to standard error and the field stays null, so null is sent
	 * as the session and creation is retried on the next call.
	 */
	protected Object getSession() {
		if ( session == null ) {
			try {
				session = Class.forName("com.ibm.websphere.management.Session").newInstance();
			} catch (Throwable t) {
				t.printStackTrace(System.err);
			}
		}
		return session;
	}
	
	protected MBeanServerConnection getMBeanServerConnection() {
		return server;
	}
	
	/**
	 * Lazily finds and caches the ConfigService name that invokeOnConfig targets.
	 */
	protected ObjectName getConfig() throws IOException {
		if ( config == null ) {
			try {
				config = getMBean("WebSphere:*,type=ConfigService");
			} catch (MalformedObjectNameException mone) {
				RMLog.log.exception(this, "getConfig()", mone);
			}
		}
		return config;
	}
}
