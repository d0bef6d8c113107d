/*
 * Mirrors the server's access control list as User objects in CacheManager and forwards user cache
 * changes to the admin tables. One instance is built on first request: it waits for a client
 * connection, loads the current users into the cache, and registers for both cache events on User
 * and ACL change notifications. Cache events are queued by eventFired and handled one at a time by
 * this object's own thread in run. Expired entries and ACL changes lead to a fresh user list,
 * which replaceUsersInCache reconciles with the cache by name and classification.
 */
package com.ibm.storage.csm.system;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.communication.AccessControlListEvent;
import com.ibm.csm.common.communication.AccessControlListListener;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.security.AccessControlListEntry;
import com.ibm.csm.common.security.AccessControlListResult;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.roles.Administrator;
import com.ibm.csm.common.security.roles.Monitor;
import com.ibm.csm.common.security.roles.SessionOperator;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.comm.fakeclient.FakeClient;
import com.ibm.storage.csm.gui.event.CacheBulkEvent;
import com.ibm.storage.csm.gui.event.CacheElementAddedEvent;
import com.ibm.storage.csm.gui.event.CacheElementChangedEvent;
import com.ibm.storage.csm.gui.event.CacheElementRemovedEvent;
import com.ibm.storage.csm.gui.event.Event;
import com.ibm.storage.csm.gui.event.EventListener;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.servlet.table.CacheObservingTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.Subject;

public class UserHandler extends Thread implements EventListener, AccessControlListListener {
	
	/**
	 * Filled by eventFired on listener threads and drained by run; every add and remove is done
	 * while holding this list's monitor.
	 */
	private List<Event> mEventQueue; 

	private static UserHandler userHandlerInstance;
	
	private Logger logs;
	
	private InternalClient client;
	
	/**
	 * Volatile so that stopThread, called from another thread, is seen by the run loop.
	 */
	private volatile boolean threadRunning = true;
	
	/** The last known ACL Result from the client */
	private AccessControlListResult lastACL = null;
	
	/** Whether the last fetch of the ACL from the client failed */
	private volatile boolean aclFetchFailed = false;
	

	/**
	 * Create a UsersHandler object
	 */
	private UserHandler() {
		this(null);
		logs = LoggerFactory.getLogger("ServletLogger", this.getClass());
		logs.debug("UserHandler()", "called the UserHandler constructor without a user");
	}
	
	/**
	 * The loop polls ConnectionFactory every second until a client is returned, ignoring
	 * interrupts, so construction blocks for as long as no connection exists.
	 */
	private UserHandler(String username) {
		logs = LoggerFactory.getLogger("ServletLogger", this.getClass());
		logs.debug("UserHandler()", "called the UserHandler constructor with user "+username);
		while ((client = ConnectionFactory.getClient(username))==null) { //connect before initializing data
			logs.debug("start()", "Client is not yet connected...");
			synchronized (this) {
				try {
					this.wait(1000);
				} catch (InterruptedException e) {
					// do nothing
				}
			}
		}
		
		if (client instanceof FakeClient) {
			FakeClient fc = (FakeClient) client;
			Subject sub = fc.getSubject();
			if (sub != null) {
				logs.debug("UserHandler()", "client is a fakeclient and subject is not null: " + sub.toString());
			} else {
				logs.debug("UserHandler()", "client is a fake client but the subject is null");
			}
		}
		
		// The queue must exist before this object is added as a cache listener below, since
		// eventFired adds to it.
		mEventQueue = new ArrayList<Event>();
		User[] users = this.getCurrentUsers(null);
		
		
		Date now = new Date();
		for(User user: users){
			
			// Users are cached under their name alone, with the load time as the timestamp.
			CacheManager.store(user.getName(),user, now.getTime());
		}
		// Listener registration follows the initial load.
		CacheManager.addCacheListener(this, User.class);
		UserMgrInterface userMgr = client.getUserMgr();
		try {
			userMgr.addAccessControlListListener(this);
		} catch (CSMException e) {
			e.printStackTrace();
		}
	}
	
	public static UserHandler getInstance(){
		return getInstance(null);
	}
 
	/**
	 * Method to intantiate if not already created a UserHandler object
	 * @return UserHandler object
	 */
	public static UserHandler getInstance(String username) {
		if (userHandlerInstance == null) {
			userHandlerInstance = new UserHandler(username);
			userHandlerInstance.start();
		}
		return userHandlerInstance;
	}

	@Override
	public void eventFired(Event event) {
		logs.info("eventFired", "Cache Event Fired");
		synchronized(this.mEventQueue){
			mEventQueue.add(event);
			mEventQueue.notifyAll();
		}
	}

	/**
	 * handle event that is passed
	 * @param event notification of what has occurred
	 */
	protected void handleEvent(Event event) {
		logs.info("handleEvent", "Handling Cache Event: " + event.getClass().getName());
		// Each event in a bulk event is handled in turn, except removals caused by expiry, which
		// only set a flag so that however many expire, the ACL is fetched once after the loop.
		if (event instanceof CacheBulkEvent){
			CacheBulkEvent bulkEvent = (CacheBulkEvent)event;
			Iterator<? extends Event> itr = bulkEvent.getCacheEvents().iterator();
			boolean expiration = false;
			while(itr.hasNext()){
				Object obj = itr.next();
				if(obj instanceof CacheElementRemovedEvent && ((CacheElementRemovedEvent) obj).wasElementExpired()){
					expiration = true;
				}else if(obj instanceof Event){
					Event e = (Event)obj;
					handleEvent(e);
				}
			}
			if(expiration){
				User[] users = this.getCurrentUsers(null);
				// After a failed fetch getCurrentUsers returns an empty array, and passing that on
				// would remove every cached user, so the cache is left as it is.
				if(!this.aclFetchFailed){
					this.replaceUsersInCache(users);
				}
			}
		}else if(event instanceof CacheElementAddedEvent){
			CacheElementAddedEvent addedEvent = (CacheElementAddedEvent)event;
			// Additions and changes are passed to each admin table that observes the cache.
			CacheObservingTable[] tables = this.getUserTables();
			for (int i = 0, len = tables.length; i < len; i++){
				tables[i].itemAddedHandler(addedEvent.getElement());
			}
		}else if(event instanceof CacheElementChangedEvent){
			CacheElementChangedEvent changedEvent = (CacheElementChangedEvent)event;
			CacheObservingTable[] tables = this.getUserTables();
			for (int i = 0, len = tables.length; i < len; i++){
				tables[i].itemReplacedHandler(changedEvent.getPreviousElement(),changedEvent.getCurrentElement());
			}
		}else if(event instanceof CacheElementRemovedEvent){
			CacheElementRemovedEvent removedEvent = (CacheElementRemovedEvent)event;
			// A single expired user triggers a full reload from the ACL, while a removal not
			// caused by expiry is just passed on to the tables.
			if(removedEvent.wasElementExpired()){
				User[] users = this.getCurrentUsers(null);
				if(!this.aclFetchFailed){
					this.replaceUsersInCache(users);
				}
			}else{
				CacheObservingTable[] tables = this.getUserTables();
				for(int i = 0, len = tables.length; i <len;i++){
					tables[i].itemRemovedHandler(removedEvent.getElement());
				}
			}
		}
	}


	private CacheObservingTable[] getUserTables(){
		// Tables are picked by the name pattern ^adminTable.* and kept only if they are
		// CacheObservingTable instances.
		CachedTable[] tables = CachedTableManager.getInstance().getTables("^adminTable.*");
		ArrayList<CacheObservingTable> list = new ArrayList<CacheObservingTable>();
		for(int i = 0; i < tables.length;i++){
			if(tables[i] instanceof CacheObservingTable)
				list.add((CacheObservingTable)tables[i]);
		}
		logs.info("getUserTables", "Count = "+list.size());
		return list.toArray(new CacheObservingTable[list.size()]);
	}

	/**
	 * Main run method of UserHandler
	 */
	public void run() {
		final String sourceMethod = UserHandler.class.getName() + ".run()";
		logs.entry(sourceMethod);
		while(threadRunning){
			// The emptiness test is repeated inside the synchronized block, so an event is removed
			// only while the monitor is held; when the queue runs dry the thread sleeps for one
			// second before checking again.
			while(!this.mEventQueue.isEmpty()){
				Event event = null;
				synchronized(this.mEventQueue){
					if(!this.mEventQueue.isEmpty()){
						logs.info(sourceMethod,"Processing User handler Cache Event");
						event = this.mEventQueue.remove(0);
					}
				}
				if(event != null && event instanceof Event){
					this.handleEvent(event);
				}
			}
			try{
				Thread.sleep(1000);
			}catch(InterruptedException e){
				//we just won't go to sleep - no big deal.
			}
		}
		logs.exit(sourceMethod);
	}
	
	/**
	 * Method to get all users currently defined in CSM
	 * @return array of user objects
	 */
	protected User[] getCurrentUsers(AccessControlListEvent event){
		UserMgrInterface userMgr = client.getUserMgr();
		AccessControlListResult aclResult;
		
		//if we were not passed an event
		//or the event has a null ACL then perform a get to the client
		if(event != null && event.getAccessControlListResult() != null){
			aclResult = event.getAccessControlListResult();
		}else{
			try {
				aclResult = userMgr.getAccessControlList();
				aclFetchFailed = false;
				logs.debug("getDefinedUsers", "ACL = "+aclResult);
 			} catch (CSMException e) {
				aclFetchFailed = true;
				e.printStackTrace();
				logs.error("getDefinedUsers", "Thrown Exception on get Control List", e);
				//to continue we must return an empty array
				return new User[0];
			}
		}
		
		// A null entry list gives an empty array without touching aclFetchFailed.
		List<AccessControlListEntry> acl = aclResult.getAccessControlList();
		if(acl == null){
			return new User[0];
		}
		
		Iterator<AccessControlListEntry> it = acl.iterator();
		List<User> list = new ArrayList<User>();
		while(it.hasNext()){
			AccessControlListEntry entry = it.next();
			CSMPrincipal prin = entry.getPrincipal();
			
			String userName = prin.getName();
			CSMUserRole role = aclResult.getRole(prin);
			// For Administrator, SessionOperator and Monitor, isLDAP 1 maps to the LDAP
			// classification, -1 to the NOT_FOUND one, and any other value to the plain one; for
			// example, a GROUP principal with isLDAP -1 becomes GROUP_NOT_FOUND. Principal types
			// other than GROUP and USER add nothing.
			int isLDAP = prin.isLDAP();
			if (role instanceof Administrator) {
				if(prin.getType()==User.GROUP){
					if (isLDAP == 1) {
						list.add(new User(userName, User.GROUP_LDAP, "Administrator"));
					} else if (isLDAP == -1) {
						list.add(new User(userName, User.GROUP_NOT_FOUND, "Administrator"));
					} else {
						list.add(new User(userName, User.GROUP, "Administrator"));
					}
				}else if(prin.getType()==User.USER){
					if (isLDAP == 1) {
						list.add(new User(userName,User.USER_LDAP, "Administrator"));
					} else if (isLDAP == -1) {
						list.add(new User(userName, User.USER_NOT_FOUND, "Administrator"));
					} else {
						list.add(new User(userName,User.USER, "Administrator"));
					}
				}else if(prin.getType()==User.USER_LDAP){
					
				}
			}else if(role instanceof SessionOperator){	
				if(prin.getType()==User.GROUP){
					if (isLDAP == 1) {
						list.add(new User(userName, User.GROUP_LDAP,"Operator"));
					} else if (isLDAP == -1) {
						list.add(new User(userName, User.GROUP_NOT_FOUND, "Operator"));
					} else {
						list.add(new User(userName, User.GROUP,"Operator"));
					}
				}else if(prin.getType()==User.USER){
					if (isLDAP == 1) {
						list.add(new User(userName,User.USER_LDAP,"Operator"));
					} else if (isLDAP == -1) {
						list.add(new User(userName, User.USER_NOT_FOUND,"Operator"));
					} else {
						list.add(new User(userName,User.USER,"Operator"));
					}
				}else if(prin.getType()==User.USER_LDAP){
					// not handling yet					
				}
			}else if(role instanceof Monitor){
				if(prin.getType()==User.GROUP){
					if (isLDAP == 1) {
						list.add(new User(userName, User.GROUP_LDAP,"Monitor"));
					} else if (isLDAP == -1) {
						list.add(new User(userName, User.GROUP_NOT_FOUND,"Monitor"));
					} else {
						list.add(new User(userName, User.GROUP,"Monitor"));
					}
				}else if(prin.getType()==User.USER){
					if (isLDAP == 1) {
						list.add(new User(userName,User.USER_LDAP,"Monitor"));
					} else if (isLDAP == -1) {
						list.add(new User(userName, User.USER_NOT_FOUND,"Monitor"));
					} else {
						list.add(new User(userName,User.USER,"Monitor"));
					}
				}else if(prin.getType()==User.USER_LDAP){
					
				}
			}else if(role==null){
				logs.info("getCurrentUsers()", "role is null");
			}else{
				logs.info("getCurrentUsers()", "Unexpected CSMUserRole: " + role.getClass().getName());
				if(prin.getType()==User.GROUP){
					list.add(new User(userName, User.GROUP,""));
				}else if(prin.getType()==User.USER){
					list.add(new User(userName,User.USER,""));
				}else if(prin.getType()==User.USER_LDAP){
					
				}
			}
			
		}
		
		return list.toArray(new User[list.size()]);
	}
	
	public User[] queryUsersFromCache(){
		List<User> list = CacheManager.queryForAll("^.*$",User.class);
		User[] users = new User[list.size()];
		return list.toArray(users);
	}

	/**
	 * Unlike the expiry path, the cache is replaced here without checking aclFetchFailed, and
	 * lastACL becomes the event's result.
	 */
	public void accessControlListChanged(AccessControlListEvent event) {
		logs.info("accessControlListChanged", "Access Control List Changed");
		User[] users = this.getCurrentUsers(event);
		this.replaceUsersInCache(users);
		this.lastACL = event.getAccessControlListResult();
	}
	
	/**
	 * Reconciles the cache with a freshly fetched user list, matching by name and classification.
	 * Users that are matched or new are stored with the current time, and cached users that match
	 * none and share no name with a fetched user are removed by name.
	 */
	public void replaceUsersInCache(User[] users){
		final Date now = new Date();
		boolean[] visited; //to keep track of the list we have returned from cache.
		User[] cacheUsers = this.queryUsersFromCache();
		visited = new boolean[cacheUsers.length];		
		for(int i = 0; i < visited.length;i++){
			visited[i] = false;
		}
		for(int i = 0; i < users.length;i++){
			boolean found = false;
			for(int j = 0; j < cacheUsers.length;j++){
				if(users[i].equals(cacheUsers[j])){
					found = true;
					visited[j] = true;
					CacheManager.store(users[i].getName(),users[i], now.getTime());
				}else if(users[i].getName().equals(cacheUsers[j].getName())){
					visited[j] = true;
				}
			}
			if(!found){ //new user
				CacheManager.store(users[i].getName(),users[i], now.getTime());
			}
		}
		//remove all users left over that were not returned in the get ACL
		for(int i = 0; i < visited.length;i++){
			if(!visited[i]){
				CacheManager.remove(cacheUsers[i].getName());
			}
		}
	}
	
	/**
	 * The run loop sees the flag at its next pass, after it has drained the queue and slept.
	 */
	public void stopThread(){
		threadRunning = false; 
	}
	
	public void finalize(){
		this.stopThread();
	}
	
	/**
	 * The ACL is fetched from the client only while none is held; on failure the error is logged
	 * and null is returned.
	 */
	public AccessControlListResult getLastACL(){
		if (lastACL==null) {
			try {
				lastACL = client.getUserMgr().getAccessControlList();
			} catch (CSMException e) {
				logs.error("getLastACL()",e.getMessage());
			}
		}
		return lastACL;
	}
	
}
