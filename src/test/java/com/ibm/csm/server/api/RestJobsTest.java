/*
 * Starts one server for the whole class in a fresh folder with a basic user registry, then drives
 * REST requests through the app server's sign-on filter into a Jersey handler built over the api
 * package, checking the status and message keys of the answers. call builds a mocked servlet
 * request with an HTTP Basic header, runs the filter, and inside the filter chain hands a Jersey
 * ContainerRequest to the handler; body adds the check that the status is below 300. start must
 * run before any call, and all tests share the one server and its database.
 */
package com.ibm.csm.server.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import appserver.AppServerSecurity;

import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.rules.FCRules;
import com.ibm.csm.common.results.query.HAStatusResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.startup.CSMServlet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST jobs as the host runs them: the server started by the start servlet, each request
 * signed on with HTTP Basic by the app server's sign-on and handed to the resources of
 * com.ibm.csm.server.api through Jersey.
 */
public class RestJobsTest
{
	/**
	 * The only user's password, written into basicregistry.xml by start and sent by body; call
	 * takes any other password to check a refused sign-on.
	 */
	private static final String PASSWORD = "Rest-pw1";

	private static final URI BASE = URI.create("http://localhost/CSM/web/");

	private static CSMServlet server;

	/**
	 * Routes each built ContainerRequest to the resources found by scanning the
	 * com.ibm.csm.server.api package.
	 */
	private static ApplicationHandler jersey;

	@BeforeClass
	public static void start() throws Exception
	{
		// The folder is created under the working directory with a fresh name, so each run starts
		// on an empty server root and database.
		File root = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "rest").toFile();
		System.setProperty("server.root", root.getPath());
		// Derby keeps its databases under derby.system.home, so the database lands in the same
		// fresh folder.
		System.setProperty("derby.system.home", root.getPath());
		new File(root, "registries").mkdirs();
		// The registry has to exist before the servlet starts; it holds the one user that the
		// Basic header names.
		Files.write(new File(root, "registries/basicregistry.xml").toPath(), ("<server><basicRegistry id=\"basic\" realm=\"BasicRealm\">"
				+ "<user name=\"csmadmin\" password=\"" + PASSWORD + "\"/></basicRegistry></server>").getBytes(StandardCharsets.UTF_8));
		CSMConfiguration.set("communications.port", "0");
		CSMConfiguration.set("communications.haPort", "0");
		// basedir falls back to two folders up from the working directory; the same key store
		// serves both the normal and the HA port.
		String keyStore = new File(System.getProperty("basedir", "../.."), "etc/csmKeyStore.jks").getPath();
		CSMConfiguration.set("communications.keyStore", keyStore);
		CSMConfiguration.set("communications.haKeyStore", keyStore);
		server = new CSMServlet();
		// A Mockito mock answers null or a default to every call, so init runs with no servlet
		// parameters.
		server.init(mock(ServletConfig.class));
		jersey = new ApplicationHandler(new ResourceConfig().packages("com.ibm.csm.server.api"));
	}

	@AfterClass
	public static void stop()
	{
		server.destroy();
	}

	/**
	 * @return the answer of the resource, or null when the sign-on refused the caller (401)
	 */
	private static ContainerResponse call(final String method, final String path, final String form, String password) throws Exception
	{
		HttpServletRequest request = mock(HttpServletRequest.class);
		// The header carries "user:password" in Base64, as HTTP Basic requires; the user is always
		// csmadmin.
		when(request.getHeader("Authorization")).thenReturn(
				"Basic " + Base64.getEncoder().encodeToString(("csmadmin:" + password).getBytes(StandardCharsets.UTF_8)));
		HttpServletResponse response = mock(HttpServletResponse.class);
		// A one-element array lets the lambda hand its result out, since a lambda can capture only
		// effectively final locals.
		final ContainerResponse[] answer = new ContainerResponse[1];
		// The chain lambda runs only when the filter accepts the sign-on; otherwise answer[0]
		// stays null.
		new AppServerSecurity().doFilter(request, response, (req, res) -> {
			ContainerRequest call = new ContainerRequest(BASE, BASE.resolve(path), method, null, new MapPropertiesDelegate(), null);
			if (form != null)
			{
				// Without this content type the form body would not reach the resources as form
				// parameters.
				call.header("Content-Type", "application/x-www-form-urlencoded");
				call.setEntityStream(new ByteArrayInputStream(form.getBytes(StandardCharsets.UTF_8)));
			}
			try
			{
				answer[0] = jersey.apply(call).get();
			}
			catch (Exception e)
			{
				// The chain lambda cannot throw the checked exceptions of get, so they are wrapped
				// to still fail the test.
				throw new AssertionError(e);
			}
		});
		if (answer[0] == null)
		{
			// A refused sign-on must have sent 401 on the servlet response; verify fails the test
			// otherwise.
			verify(response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
		return answer[0];
	}

	private static String body(String method, String path, String form) throws Exception
	{
		ContainerResponse response = call(method, path, form, PASSWORD);
		// On failure the message shows the status and the entity.
		assertTrue(response.getStatus() + " " + response.getEntity(), response.getStatus() < 300);
		return String.valueOf(response.getEntity());
	}

	@Test
	public void storageSystemsAreAddedAndListed() throws Exception
	{
		// With a wrong password no resource runs, so call returns null.
		assertNull(call("GET", "storagedevices", null, "wrong"));
		assertTrue(body("PUT", "storagedevices", "type=SVC&deviceip=127.0.0.1&deviceusername=admin&devicepassword=passw0rd")
				.contains("\"IWNH1000I\""));
		assertTrue(body("PUT", "storagedevices", "type=XIV&deviceip=127.0.0.1&deviceusername=admin&devicepassword=adminadmin")
				.contains("\"IWNH1000I\""));
		assertTrue(body("PUT", "storagedevices", "type=ESS-DS&deviceip=127.0.0.1&deviceusername=admin&devicepassword=secret")
				.contains("\"IWNH1000I\""));
		assertTrue(body("POST", "storagedevices/XIV:BOX:9999999", "location=SiteWest").contains("\"IWNH1204E\""));
		String svc = body("GET", "storagedevices?type=SVC", null);
		// The type query filters the list: the SVC system's name appears and the XIV one's does
		// not.
		assertTrue(svc, svc.contains("svc_a") && !svc.contains("xiv_a"));
		String all = body("GET", "storagedevices", null);
		assertTrue(all, all.contains("svc_a") && all.contains("xiv_a") && all.contains("DS8000:BOX:2107.FA121"));
		// one system behind the HMC is removed, the HMC and its other systems stay
		assertTrue(body("DELETE", "storagedevices/DS8000:BOX:2107.FA123", null).contains("\"IWNH1000I\""));
		all = body("GET", "storagedevices", null);
		assertTrue(all, !all.contains("2107.FA123") && all.contains("DS8000:BOX:2107.FA121"));
	}

	@Test
	public void sessionsAreListedAndAnUnlicensedSessionIsRefused() throws Exception
	{
		assertTrue(body("PUT", "sessions/fc1", "type=FC&description=d").contains("\"IWNR1002E\""));
		// The refused create leaves the session list empty, which is the JSON array [].
		assertEquals("[]", body("GET", "sessions", null));
		// a session made behind the licence gate, where the code after it takes the rules
		Method create = SessionMgr.class.getDeclaredMethod("createSession", String.class, CopyRules.class, String.class);
		// createSession is private, so setAccessible is needed before invoke can call it.
		create.setAccessible(true);
		create.invoke(CSM.getCSM().getSessionManager(), "fc0", new FCRules(), "d");
		String sessions = body("GET", "sessions", null);
		assertTrue(sessions, sessions.contains("\"name\":\"fc0\"") && sessions.contains("\"type\":\"FlashCopy\"")
				&& sessions.contains("\"state\":\"Defined\""));
	}

	@Test
	public void systemInformationAndHeartbeat() throws Exception
	{
		assertTrue(body("GET", "system/checkcompatibility?apiversion=1", null).contains("\"IWNR1501I\""));
		assertTrue(body("GET", "system/ha", null).contains("\"localactive\":true"));
		// behind the HA licence gate: the local HA port, and no paired server while alone
		Method serverMgr = HaManager.class.getDeclaredMethod("getServerMgr");
		serverMgr.setAccessible(true);
		// The private getServerMgr runs on the live HA manager of the started server; getHAStatus
		// is then looked up on the class of the object it returns.
		Object mgr = serverMgr.invoke(CSM.getHaManager());
		Method status = mgr.getClass().getDeclaredMethod("getHAStatus");
		status.setAccessible(true);
		HAStatusResult ha = (HAStatusResult) status.invoke(mgr);
		assertEquals(HaManager.getLocalHAPort(), ha.getLocalHAPort());
		// A server running alone has no paired server, so the status lists none.
		assertEquals(0, ha.getServerInfo().length);
		// Only the success of the POST is checked; the GET after it shows the flag it set.
		body("POST", "system/heartbeat", "heartbeat=true");
		assertTrue(body("GET", "system/heartbeat", null).contains("\"heartbeat\":true"));
	}

	@Test
	public void eventsReachTheQueueOfTheirListener() throws Exception
	{
		ContainerResponse registered = call("POST", "system/events/listeners/logevent", null, PASSWORD);
		// Registering a listener answers 202, and its entity holds the number of its queue.
		assertEquals(202, registered.getStatus());
		// The regex keeps only the digits of the "number" field, so an entity with "number":"7"
		// gives system/events/queues/7.
		String queue = "system/events/queues/" + String.valueOf(registered.getEntity()).replaceAll(".*\"number\":\"(\\d+)\".*", "$1");
		// The inserts are the URL-encoded JSON array ["s1","FC"], which the event checked below
		// carries back.
		assertTrue(body("PUT", "system/logevents", "key=IWNR1004I&inserts=%5B%22s1%22%2C%22FC%22%5D").contains("\"IWNR1043I\""));
		// the event service hands the event on in its own thread
		String events = body("DELETE", queue, null);
		// Each DELETE empties the queue and returns what it held; polling every 100 ms for up to
		// 10 s waits until the event arrives.
		for (long end = System.currentTimeMillis() + 10000; "[]".equals(events) && System.currentTimeMillis() < end; Thread.sleep(100))
			events = body("DELETE", queue, null);
		assertTrue(events, events.contains("\"msg\":\"IWNR1004I\"") && events.contains("\"inserts\":[\"s1\",\"FC\"]"));
		// A second DELETE finds the queue empty, so the event was handed out only once.
		assertEquals("[]", body("DELETE", queue, null));
	}

	/** A user is signed on, and a standby server named, with the password in the body of the request, not in its address. */
	@Test
	public void passwordsTravelInTheBody() throws Exception
	{
		assertTrue(body("POST", "system/authenticateuser", "authuser=csmadmin&authpass=" + PASSWORD).contains("\"IWNR4005I\""));
		// The same request with a wrong password answers a different key, which shows the password
		// in the body is really checked.
		assertTrue(body("POST", "system/authenticateuser", "authuser=csmadmin&authpass=wrong").contains("\"IWNR4006E\""));
		// the HA licence check answers first here
		assertTrue(body("PUT", "system/ha/setStandbyServer/127.0.0.1/csmadmin", "standbyPassword=" + PASSWORD).contains("\"IWNR3070E\""));
	}
}
