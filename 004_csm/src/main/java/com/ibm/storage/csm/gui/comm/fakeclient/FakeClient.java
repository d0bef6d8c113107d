/*
 * Gives in-process callers the client interface without a network connection. The constructor
 * signs on through the server's user manager and turns the principal it returns into a read-only
 * Subject; each manager wrapper built with this client routes its calls through cmd, which runs
 * them under Subject.doAs with that Subject. syncCmd does the same for a CommandParcel by finding
 * the server component by interface and calling the named method reflectively. Listeners are
 * wrapped in adapters registered with EventService and kept in a map so that shutdown, which also
 * clears connected and so makes cmd refuse every action, can unregister them.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.client.CSMClientReconnectListener;
import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.AccessControlListEvent;
import com.ibm.csm.common.communication.AccessControlListListener;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.CommandParameter;
import com.ibm.csm.common.communication.CommandParcel;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.communication.DeviceStatusListener;
import com.ibm.csm.common.communication.ElementCatalogPopulationListener;
import com.ibm.csm.common.communication.ElementStatusListener;
import com.ibm.csm.common.communication.HAOverviewListener;
import com.ibm.csm.common.communication.PSTCopierStatusChangeEvent;
import com.ibm.csm.common.communication.PSTCopierStatusChangeListener;
import com.ibm.csm.common.connections.ConnectionService;
import com.ibm.csm.common.connections.ConnectionStatusEvent;
import com.ibm.csm.common.connections.ConnectionStatusListener;
import com.ibm.csm.common.events.ElementBulkEvent;
import com.ibm.csm.common.events.ElementCatalogPopulationEvent;
import com.ibm.csm.common.events.HaOverviewEvent;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.iface.HAMgrInterface;
import com.ibm.csm.common.iface.PSTCopierMgrInterface;
import com.ibm.csm.common.iface.SVCMgrInterface;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.iface.SnmpAgentMgrInterface;
import com.ibm.csm.common.iface.SystemMgrInterface;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.iface.XIVMgrInterface;
import com.ibm.csm.common.results.AuthenticationResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.WrapperResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.user.UserMgr;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * A client of the server that runs in the server's own process (the GUI is deployed with it): it
 * signs on with the authentication parcel through the user manager, then runs every call of a
 * manager interface directly on the server's component, as the client's user (its Subject holds
 * the principal the sign-on gave). Listeners are registered with the server's EventService by
 * event class; the events are handed to the listener method that takes them.
 */
public class FakeClient implements InternalClient {

	/**
	 * Read-only after construction; holds the signed-on principal and, as its only public
	 * credential, the principal's name.
	 */
	private final Subject subject;
	/**
	 * Volatile so that shutdown on one thread is seen by cmd on any other without a lock; it goes
	 * true only at the end of a successful constructor and never back after shutdown.
	 */
	private volatile boolean connected;

	/**
	 * Guarded by its own monitor; in this class it is only added to, and cleared by shutdown.
	 */
	private final List<CSMClientReconnectListener> reconnectListeners = new ArrayList<CSMClientReconnectListener>();
	/**
	 * Adapters by the key built in key(); every read and write of the map synchronizes on it, and
	 * every adapter in it is registered with EventService.
	 */
	private final Map<String, ListenerAdapter> listeners = new HashMap<String, ListenerAdapter>();

	/**
	 * Field initializers run before the constructor body, so these wrappers exist before the
	 * sign-on is checked; ESSClientMgrImpl's own code touches this client only through cmd, when
	 * one of its methods is called.
	 */
	private final SessionMgrInterface sessionMgr = new SessionMgrClientImpl(this);
	private final ESSMgrInterface essMgr = new ESSClientMgrImpl(this);
	private final SVCMgrInterface svcMgr = new SVCClientMgrImpl(this);
	private final XIVMgrInterface xivMgr = new XIVClientMgrImpl(this);
	private final HAMgrInterface haMgr = new HAMgrClientImpl(this);
	private final ECMgrInterface ecMgr = new ECMgrClientImpl(this);
	private final UserMgrInterface userMgr = new UserMgrClientImpl(this);
	private final PSTCopierMgrInterface pstCopierMgr = new PSTCopierMgrClientImpl(this);
	private final EmailManagerInterface emailMgr = new EmailManagerImpl(this);
	private final SnmpAgentMgrInterface snmpMgr = new SnmpAgentMgrImpl(this);
	private final SystemMgrInterface systemMgr = new SystemMgrImpl(this);
	private final ConnectionService connectionService = new ClientConnectionService(this);

	/**
	 * Signs on to the server of this process.
	 * 
	 * @param host
	 *            the host of the server (this one)
	 * @param port
	 *            the client port of the server
	 * @param authParcel
	 *            the user and password, token or certificate to sign on with
	 * @param callerSubject
	 *            the Subject of the caller; the client runs as the signed-on user instead
	 * @throws CSMClientException
	 *             of type CONNECT_FAILED when the server isn't started, AUTHENTICATION_FAILED when
	 *             it refuses the parcel
	 */
	public FakeClient(String host, int port, AuthenticationParcel authParcel, Subject callerSubject) throws CSMClientException {
		// A null user manager is taken as a server not yet started; host and port are used only in
		// the exception messages.
		UserMgr users = CSM.getUserManager();
		if (users == null) {
			throw new CSMClientException(CSMClient.CONNECT_FAILED, "The server at " + host + ":" + port + " is not started");
		}
		AuthenticationResult result = users.authenticate(authParcel);
		// A null result, an unsuccessful one and a successful one without a principal are all
		// refused alike with AUTHENTICATION_FAILED.
		if (result == null || !result.isSuccessful() || result.getPrincipal() == null) {
			throw new CSMClientException(CSMClient.AUTHENTICATION_FAILED, "The server at " + host + ":" + port + " refused "
					+ authParcel.getTraceInfo());
		}
		// The name goes in the public credentials and the private set stays empty; the true flag
		// makes the Subject read-only, so its sets can't be changed later.
		Set<Object> publicCredentials = new HashSet<Object>();
		publicCredentials.add(result.getPrincipal().getName());
		subject = new Subject(true, Collections.singleton(result.getPrincipal()), publicCredentials, new HashSet<Object>());
		// Reached only when every check passed, so a constructed client always starts connected.
		connected = true;
	}

	/**
	 * @return the Subject the client's calls run as
	 */
	public Subject getSubject() {
		return subject;
	}

	/**
	 * True from construction until shutdown; nothing in this class reconnects, so it never becomes
	 * true again.
	 */
	public boolean isConnEstablished() {
		return connected;
	}

	public void addReconnectListener(CSMClientReconnectListener listener) {
		synchronized (reconnectListeners) {
			reconnectListeners.add(listener);
		}
	}

	/**
	 * Ends the client: its listeners are unregistered and its calls refused.
	 */
	public void shutdown() {
		// Cleared first, so new calls through cmd are refused while the listeners are still being
		// removed; actions already inside doAs run on.
		connected = false;
		synchronized (listeners) {
			for (ListenerAdapter adapter : listeners.values()) {
				// Each adapter is unregistered with the class and filter it was registered with,
				// which it keeps for this.
				EventService.unregister(adapter.eventClass, adapter.filter, adapter);
			}
			listeners.clear();
		}
		synchronized (reconnectListeners) {
			reconnectListeners.clear();
		}
	}

	/**
	 * Runs the action as the client's user.
	 * 
	 * @throws CSMClientException
	 *             of type NOT_CONNECTED after shutdown
	 */
	public <T> T cmd(PrivilegedAction<T> action) throws CSMClientException {
		// connected is read once, before the action starts; the action then runs with subject as
		// the current Subject and its return value is returned as is.
		if (!connected) {
			throw new CSMClientException(CSMClient.NOT_CONNECTED, "The client is shut down");
		}
		return Subject.doAs(subject, action);
	}

	/**
	 * Runs the method the parcel names on the server component its interface (or a class
	 * implementing the interface) names, as the client's user.
	 * 
	 * @return the result of the method; any other value wrapped; the message of an exception the
	 *         method threw as a result
	 */
	public CmdResult syncCmd(final CommandParcel parcel) throws CSMClientException {
		// The component is resolved before cmd, so an unknown interface gives the IWNR2999E result
		// even after shutdown instead of NOT_CONNECTED.
		final Object manager = getManager(parcel.getComponent());
		if (manager == null) {
			return new CmdResult("IWNR2999E", new String[0]);
		}
		return cmd(new PrivilegedAction<CmdResult>() {
			@Override
			public CmdResult run() {
				CommandParameter[] parameters = parcel.getParameters();
				// The types come from each parameter's declared type, not from the value's class,
				// so a parameter can name int.class and still carry an Integer, which invoke
				// unboxes.
				Class<?>[] types = new Class<?>[parameters.length];
				Object[] values = new Object[parameters.length];
				for (int i = 0; i < parameters.length; i++) {
					types[i] = parameters[i].getType();
					values[i] = parameters[i].getValue();
				}
				try {
					// getMethod searches the public methods of the manager's runtime class,
					// inherited ones included, and needs the types to match exactly; no overload
					// resolution or widening is done.
					Method method = manager.getClass().getMethod(parcel.getCmd(), types);
					Object value = method.invoke(manager, values);
					// A null return becomes a null CmdResult, not an error; a CmdResult is
					// returned unwrapped.
					if (value == null || value instanceof CmdResult) {
						return (CmdResult) value;
					}
					// Any other value is wrapped in a WrapperResult so the caller still gets a
					// CmdResult.
					return new WrapperResult((Serializable) value);
				} catch (NoSuchMethodException e) {
					// No public method with this name and these exact parameter types gives
					// IWNR1044E.
					return new CmdResult("IWNR1044E", new String[0]);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					// Only a CSMException carrying a message key becomes a result with its key and
					// inserts; a CSMException without one and any other exception fall to
					// IWNR2999E.
					if (cause instanceof CSMException && ((CSMException) cause).getMsgKey() != null) {
						return new CmdResult(((CSMException) cause).getMsgKey(), ((CSMException) cause).getInserts());
					}
					return new CmdResult("IWNR2999E", new String[0]);
				} catch (IllegalAccessException e) {
					// Raised when the method can't be called reflectively, for example a public
					// method of a class that is not public.
					return new CmdResult("IWNR2999E", new String[0]);
				}
			}
		});
	}

	/**
	 * @return the server component of the interface the class is or implements
	 */
	private static Object getManager(Class<?> component) {
		// The interfaces are tried in this order and the first that component is or extends wins;
		// a class implementing both SessionMgrInterface and ESSMgrInterface maps to the session
		// manager.
		if (SessionMgrInterface.class.isAssignableFrom(component)) {
			return CSM.getSessionMgr();
		} else if (ESSMgrInterface.class.isAssignableFrom(component)) {
			return CSM.getEssHwMgr();
		} else if (SVCMgrInterface.class.isAssignableFrom(component)) {
			return CSM.getSvcHwMgr();
		} else if (XIVMgrInterface.class.isAssignableFrom(component)) {
			return CSM.getXivHwMgr();
		} else if (ECMgrInterface.class.isAssignableFrom(component)) {
			return CSM.getECMgr();
		} else if (HAMgrInterface.class.isAssignableFrom(component)) {
			return CSM.getHaManager();
		} else if (UserMgrInterface.class.isAssignableFrom(component)) {
			return CSM.getUserManager();
		} else if (PSTCopierMgrInterface.class.isAssignableFrom(component)) {
			return CSM.getPSTCopierManager();
		} else if (EmailManagerInterface.class.isAssignableFrom(component)) {
			// Email requests go to the alert agent, not to a component named for email.
			return CSM.getAlertAgent();
		} else if (SnmpAgentMgrInterface.class.isAssignableFrom(component)) {
			return CSM.getSnmpAgent();
		} else if (SystemMgrInterface.class.isAssignableFrom(component)) {
			return CSM.getSystemManager();
		} else if (ConnectionService.class.isAssignableFrom(component)) {
			return CSM.getConnectionService();
		}
		// A class matching none of them yields null, which syncCmd turns into IWNR2999E.
		return null;
	}

	/**
	 * Tells the listener of the events of the class (and the additional filter) the server posts.
	 */
	public void addListener(Class<? extends CSMEvent> eventClass, String filter, EventListener listener) {
		// Adding the same listener again for the same class and filter finds its key and registers
		// nothing new.
		String key = key(eventClass, filter, listener);
		synchronized (listeners) {
			if (!listeners.containsKey(key)) {
				ListenerAdapter adapter = new ListenerAdapter(eventClass, filter, listener);
				listeners.put(key, adapter);
				// EventService holds the adapter, not the listener, so removeListener and shutdown
				// look the adapter up to unregister it.
				EventService.register(eventClass, filter, adapter);
			}
		}
	}

	public void removeListener(Class<? extends CSMEvent> eventClass, String filter, EventListener listener) {
		synchronized (listeners) {
			// A listener that was never added, or was already removed, finds no adapter and
			// nothing is unregistered.
			ListenerAdapter adapter = listeners.remove(key(eventClass, filter, listener));
			if (adapter != null) {
				EventService.unregister(eventClass, filter, adapter);
			}
		}
	}

	private static String key(Class<? extends CSMEvent> eventClass, String filter, EventListener listener) {
		// Joins the class name, the filter and the listener's identity hash with '|'; a null
		// filter appears as the text null, and identity rather than equals tells listeners apart.
		return eventClass.getName() + '|' + filter + '|' + System.identityHashCode(listener);
	}

	/**
	 * Hands each event the server posts for the listener to the listener's method for it.
	 */
	private static final class ListenerAdapter implements InternalEventListener {
		final Class<? extends CSMEvent> eventClass;
		final String filter;
		final EventListener listener;

		ListenerAdapter(Class<? extends CSMEvent> eventClass, String filter, EventListener listener) {
			this.eventClass = eventClass;
			this.filter = filter;
			this.listener = listener;
		}

		@Override
		public void event(CSMEvent event) {
			// Only the first branch whose event and listener types both match is called; an event
			// with no branch, or a listener of the wrong type, is dropped with no error.
			if (event instanceof AccessControlListEvent && listener instanceof AccessControlListListener) {
				((AccessControlListListener) listener).accessControlListChanged((AccessControlListEvent) event);
			} else if (event instanceof DeviceBoxBulkEvent && listener instanceof DeviceStatusListener) {
				((DeviceStatusListener) listener).deviceStatusChange((DeviceBoxBulkEvent) event);
			} else if (event instanceof ElementBulkEvent && listener instanceof ElementStatusListener) {
				((ElementStatusListener) listener).elementStatusChange((ElementBulkEvent) event);
			} else if (event instanceof ElementCatalogPopulationEvent && listener instanceof ElementCatalogPopulationListener) {
				((ElementCatalogPopulationListener) listener).elementCatalogPopulationComplete((ElementCatalogPopulationEvent) event);
			} else if (event instanceof HaOverviewEvent && listener instanceof HAOverviewListener) {
				((HAOverviewListener) listener).haOverviewChange((HaOverviewEvent) event);
			} else if (event instanceof PSTCopierStatusChangeEvent && listener instanceof PSTCopierStatusChangeListener) {
				((PSTCopierStatusChangeListener) listener).pstCopierStatusChanged((PSTCopierStatusChangeEvent) event);
			} else if (event instanceof ConnectionStatusEvent && listener instanceof ConnectionStatusListener) {
				((ConnectionStatusListener) listener).connectionStatusEvent((ConnectionStatusEvent) event);
			} else if (event instanceof CommandStatusEvent && listener instanceof CommandStatusListener) {
				((CommandStatusListener) listener).commandStatusEvent((CommandStatusEvent) event);
			}
		}
	}

	// the server's components

	@Override
	public SessionMgrInterface getSessionMgr() {
		// Each getter returns the same wrapper built at construction, never a new one.
		return sessionMgr;
	}

	@Override
	public ESSMgrInterface getESSMgr() {
		return essMgr;
	}

	@Override
	public SVCMgrInterface getSVCMgr() {
		return svcMgr;
	}

	@Override
	public XIVMgrInterface getXIVMgr() {
		return xivMgr;
	}

	@Override
	public HAMgrInterface getHAMgr() {
		return haMgr;
	}

	@Override
	public ECMgrInterface getECMgr() {
		return ecMgr;
	}

	@Override
	public UserMgrInterface getUserMgr() {
		return userMgr;
	}

	@Override
	public PSTCopierMgrInterface getPSTCopierMgr() {
		return pstCopierMgr;
	}

	@Override
	public EmailManagerInterface getEmailMgr() {
		return emailMgr;
	}

	@Override
	public SnmpAgentMgrInterface getSnmpMgr() {
		return snmpMgr;
	}

	@Override
	public SystemMgrInterface getSystemMgr() {
		return systemMgr;
	}

	@Override
	public ConnectionService getConnectionService() {
		return connectionService;
	}

	/**
	 * Checks a user and password with the server's user manager.
	 */
	@Override
	public AuthenticationResult authenticateUser(String username, String password) throws CSMException {
		// Runs outside cmd: it checks neither connected nor the client's user, and its result does
		// not change this client's Subject.
		return CSM.getUserManager().authenticate(new AuthenticationParcel(username, password));
	}

	/**
	 * Checks a sign-on token with the server's user manager.
	 */
	@Override
	public AuthenticationResult authenticateUser(String token) throws CSMException {
		// Same as above for a token; a successful result here doesn't sign this client on again.
		return CSM.getUserManager().authenticate(new AuthenticationParcel(token));
	}
}
