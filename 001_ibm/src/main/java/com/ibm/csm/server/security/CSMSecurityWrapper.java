package com.ibm.csm.server.security;

import com.ibm.csm.common.communication.CommandParameter;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.log.RMLog;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * Class used to wrap any calls as a privileged user.
 * Contains a static method that can be used anywhere
 * to execute work as the server.
 *
 */
public abstract class CSMSecurityWrapper {
	
	/**
	 * The subject used to run privileged work.
	 */ 
	private static final Subject internalSubject;
	
	static {
		// create the subject to run as privileged
		Set principals = new HashSet();
		Set publicCredentials = new HashSet();
		Set privateCredentials = new HashSet();
		
		CSMPrincipal internalPrincipal = new InternalPrincipal();
		
		principals.add(internalPrincipal);
		// The same principal object also serves as the subject's only public credential.
		publicCredentials.add(internalPrincipal);
		
		// The subject is read-only, so its principal and credential sets cannot change after this.
		// Work run under it keeps the Server principal.
		internalSubject = new Subject(true, principals, publicCredentials, privateCredentials);
	}
	
	/**
	 * Runs work as the server - will throw a oodle of exceptions, so it's declared generic.
	 */
	public final Object run() throws Exception {
		// Access checks made inside doWork see the internal subject. Checked exceptions from
		// doWork reach the caller wrapped in PrivilegedActionException; runtime exceptions pass
		// through unwrapped.
		return Subject.doAs(internalSubject, new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				return doWork();
			}
		});
	}
	
	public abstract Object doWork() throws Exception;
	
	/**
	 * Invokes the named public method on an object as the server, using reflection.
	 * @param obj the object to invoke the method on
	 * @param methodName the name of the method
	 * @param args the typed arguments, or null for none
	 * @return the value returned by the method
	 * @throws Exception if the lookup or the invocation fails
	 */
	public final static Object runAsPrivileged(final Object obj, final String methodName, final CommandParameter[] args) throws Exception {
		RMLog.log.entry(CSMSecurityWrapper.class, "runAsPrivileged");
		RMLog.log.trace(CSMSecurityWrapper.class, "runAsPrivileged",
				new StringBuilder("Executing ")
			.append(obj.getClass().getName())
			.append(".")
			.append(methodName)
			.append(" in privileged mode.")
			.toString());
		Object returnMe = new CSMSecurityWrapper() {
			public Object doWork() throws Exception {
				try {
					Class baseClass = obj.getClass();
					// A null args means a method with no parameters. getMethod only finds public
					// methods whose declared parameter types equal the getType values exactly; a
					// subtype does not match.
					Class[] paramTypes = args != null ? new Class[args.length] : new Class[0];
					Object[] funcArgs = new Object[paramTypes.length];
					for(int i = 0; i < paramTypes.length; i++) {
						paramTypes[i] = args[i].getType();
						funcArgs[i] = args[i].getValue();
					}
					Method m = baseClass.getMethod(methodName, paramTypes);
					// An exception thrown by the invoked method arrives wrapped in
					// InvocationTargetException, which is logged and rethrown below.
					return m.invoke(obj, funcArgs);
				} catch (Exception e) {
					RMLog.log.exception(this, "doWork", e);
					throw e;
				}
			}
		}.run();
		RMLog.log.exit(CSMSecurityWrapper.class, "runAsPrivileged");
		return returnMe;
	}
	
	
	/**
	 * Principal identifying the sender as the server.
	 */
	private static final class InternalPrincipal extends CSMPrincipal {

		public InternalPrincipal() {
			super("Server");
		}

		public int getType() {
			// Type 3 marks this principal, apart from type 2, which CertificateLoginModule creates
			// for certificate callers.
			return 3;
		}

		/**
		 * The clone must stay an InternalPrincipal with the same case setting, because
		 * CSMPrincipalMap clones keys whose setting differs from the system.
		 */
		public InternalPrincipal clone() {
			InternalPrincipal p = new InternalPrincipal();
			p.setCaseSensitive(isCaseSensitive());
			return p;
		}

	}
}
