/*
 * Produces an MBeanServer whose calls are forwarded by reflection to either a local MBean server
 * or a WebSphere AdminClient. With no connection info, the first server registered in this JVM is
 * used. Otherwise connector properties are built from WSConnectionInfo and passed to
 * AdminClientFactory.createAdminClient, with every WebSphere class looked up by name so it is
 * needed only at run time. WSMBeanServerProxy matches each interface method to a public delegate
 * method with the same name and parameter types.
 */
package com.ibm.csm.server.ws;

import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.util.ReflectionUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

public class WSMBeanServerFactory {

	public static final MBeanServer newInstance(WSConnectionInfo connInfo) throws SecurityException, InvocationTargetException {

		// Only the MBeanServer interface is proxied; the delegate need not implement it, only
		// offer methods with matching signatures.
		Class[] interfaces = new Class[] { MBeanServer.class };

		WSMBeanServerProxy invocationHandler = null;
		if (connInfo == null) {
			// A null agent id asks for every registered server. When this returns null, or the
			// admin client cannot be created, the delegate is null and the proxy is returned
			// anyway.
			MBeanServer mbeanServer = findLocalMBeanServer(null);
			invocationHandler = new WSMBeanServerProxy(mbeanServer);
		} else {
			Object adminClient = createWebSphereAdminClient(connInfo);
			invocationHandler = new WSMBeanServerProxy(adminClient);
		}

		return (MBeanServer) Proxy.newProxyInstance(WSMBeanServerFactory.class.getClassLoader(), interfaces, invocationHandler);

	}

	private static MBeanServer findLocalMBeanServer(String agentId) {
		ArrayList<MBeanServer> servers = MBeanServerFactory.findMBeanServer(agentId);
		if (servers == null || servers.isEmpty()) {
			return null;
		}

		return servers.get(0);
	}

	private static Object createWebSphereAdminClient(WSConnectionInfo connInfo) throws SecurityException, InvocationTargetException {

		Properties connectorProperties = getConnectorProps(connInfo);

		// The four reflection failures caught here are logged and turned into a null result;
		// InvocationTargetException from inside createAdminClient and SecurityException reach the
		// caller.
		try {
			return ReflectionUtils.invokeStaticMethod("com.ibm.websphere.management.AdminClientFactory", "createAdminClient", connectorProperties);
		} catch (IllegalArgumentException e) {
			RMLog.log.exception(WSMBeanServerFactory.class.getName(), "createWebSphereAdminClient(WSConnectionInfo)", e);
		} catch (ClassNotFoundException e) {
			RMLog.log.exception(WSMBeanServerFactory.class.getName(), "createWebSphereAdminClient(WSConnectionInfo)", e);
		} catch (NoSuchMethodException e) {
			RMLog.log.exception(WSMBeanServerFactory.class.getName(), "createWebSphereAdminClient(WSConnectionInfo)", e);
		} catch (IllegalAccessException e) {
			RMLog.log.exception(WSMBeanServerFactory.class.getName(), "createWebSphereAdminClient(WSConnectionInfo)", e);
		}
		return null;
	}

	private static Properties getConnectorProps(WSConnectionInfo connInfo) {

		Properties p = new Properties();
		// All eight key constants are read before any put, so a caught lookup failure returns an
		// empty Properties rather than a partial one.
		try {

			Class<?> adminClientClass = Class.forName("com.ibm.websphere.management.AdminClient");
			Object CONNECTOR_TYPE = ReflectionUtils.getConstantField(adminClientClass, "CONNECTOR_TYPE");
			Object CONNECTOR_SECURITY_ENABLED = ReflectionUtils.getConstantField(adminClientClass, "CONNECTOR_SECURITY_ENABLED");
			Object CONNECTOR_AUTO_ACCEPT_SIGNER = ReflectionUtils.getConstantField(adminClientClass, "CONNECTOR_AUTO_ACCEPT_SIGNER");
			Object CONNECTOR_HOST = ReflectionUtils.getConstantField(adminClientClass, "CONNECTOR_HOST");
			Object CONNECTOR_PORT = ReflectionUtils.getConstantField(adminClientClass, "CONNECTOR_PORT");
			Object USERNAME = ReflectionUtils.getConstantField(adminClientClass, "USERNAME");
			Object PASSWORD = ReflectionUtils.getConstantField(adminClientClass, "PASSWORD");
			Object CACHE_DISABLED = ReflectionUtils.getConstantField(adminClientClass, "CACHE_DISABLED");

			// Booleans and the port are stored as strings; for example, port 8880 becomes "8880".
			// The host is the host name of the socket address.
			p.put(CONNECTOR_TYPE, connInfo.getType());
			p.put(CONNECTOR_SECURITY_ENABLED, Boolean.toString(connInfo.isSecurityEnabled()));
			p.put(CONNECTOR_AUTO_ACCEPT_SIGNER, Boolean.toString(connInfo.isAutoAcceptSigner()));
			p.put(CONNECTOR_HOST, connInfo.getSocketAddress().getHostName());
			p.put(CONNECTOR_PORT, Integer.toString(connInfo.getSocketAddress().getPort()));
			p.put(USERNAME, connInfo.getAuthentication().getUserName());
			p.put(PASSWORD, new String(connInfo.getAuthentication().getPassword()));
			p.put(CACHE_DISABLED, Boolean.toString(connInfo.isCacheDisabled()));

		} catch (IllegalAccessException e) {
			RMLog.log.exception(WSMBeanServerFactory.class.getName(), "getConnectorProps(WSConnectionInfo)", e);
		} catch (NoSuchFieldException e) {
			RMLog.log.exception(WSMBeanServerFactory.class.getName(), "getConnectorProps(WSConnectionInfo)", e);
		} catch (ClassNotFoundException e) {
			RMLog.log.exception(WSMBeanServerFactory.class.getName(), "getConnectorProps(WSConnectionInfo)", e);
		}
		return p;
	}

	private static class WSMBeanServerProxy implements InvocationHandler {

		private Object delegate = null;

		public WSMBeanServerProxy(Object delegate) {
			this.delegate = delegate;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] params) throws Throwable {

			// getMethod searches public methods, inherited ones included. A call with no matching
			// method fails with NoSuchMethodException, which the proxy delivers wrapped in
			// UndeclaredThrowableException because MBeanServer methods do not declare it.
			Method _method = delegate.getClass().getMethod(method.getName(), method.getParameterTypes());
			if (_method == null) {
				throw new UnsupportedOperationException("Delegate class " + delegate.getClass() + " does not contain method " + method.toGenericString());
			}

			// Exceptions from the delegate arrive wrapped in InvocationTargetException. The cause is
			// rethrown so callers of the proxy see the delegate's own exception.
			try {
				// params is null for no-argument methods, which Method.invoke accepts as an empty
				// argument list.
				Object returnValue = _method.invoke(delegate, params);
				return returnValue;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

}
