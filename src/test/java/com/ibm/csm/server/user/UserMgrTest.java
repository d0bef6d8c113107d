/*
 * Checks sign-on and user administration on a server that RunningServer starts in this JVM, with
 * the communications keystore set first. Direct authenticate calls check the registry
 * administrator's password. GUI-style clients check that a Monitor user cannot add users. A raw
 * TLS socket on the server's own listening port checks what the server reads before
 * authentication, and a local HTTP server answering 401 checks how a REST call reports a failed
 * status. The socket helper finds the listening port by reflection into private fields of CSM and
 * CommControl.
 */
package com.ibm.csm.server.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.communication.ConnectionAcceptParcel;
import com.ibm.csm.common.results.AuthenticationResult;
import com.ibm.csm.common.security.UserListResult;
import com.ibm.csm.common.security.roles.Administrator;
import com.ibm.csm.common.security.roles.Monitor;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.CommControl;
import com.ibm.csm.server.security.LDAPRESTCall;
import com.ibm.csm.server.security.tpc.RESTException;
import com.ibm.storage.csm.gui.comm.fakeclient.FakeClient;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class UserMgrTest
{
	/**
	 * basedir gives the project folder when set; otherwise the folder two levels above the working
	 * folder is used.
	 */
	private static final File ETC = new File(System.getProperty("basedir", "../.."), "etc");

	@BeforeClass
	public static void start() throws Exception
	{
		// This is set before RunningServer.start so that it is in place when the server starts.
		CSMConfiguration.set("communications.keyStore", new File(ETC, "csmKeyStore.jks").getPath());
		RunningServer.start("users");
	}

	@Test
	public void theBasicRegistryUserLogsOnWithItsPasswordOnly()
	{
		AuthenticationResult ok = UserMgr.getUserMgr().authenticate(
				new AuthenticationParcel(RunningServer.ADMIN, RunningServer.ADMIN_PASSWORD));
		// The right password gives IWNR4005I and a principal of that name. A wrong password and an
		// unknown user both give IWNR4006E, so the key alone does not say which part was wrong.
		assertEquals("IWNR4005I", ok.getMsgKey());
		assertEquals(RunningServer.ADMIN, ok.getPrincipal().getName());

		assertEquals("IWNR4006E", UserMgr.getUserMgr().authenticate(
				new AuthenticationParcel(RunningServer.ADMIN, "not-" + RunningServer.ADMIN_PASSWORD)).getMsgKey());
		assertEquals("IWNR4006E", UserMgr.getUserMgr().authenticate(
				new AuthenticationParcel("nobody", RunningServer.ADMIN_PASSWORD)).getMsgKey());
	}

	@Test
	public void anAdministratorAddsAMonitorWhoIsRefusedAdministration() throws Exception
	{
		FakeClient admin = RunningServer.signOn(RunningServer.ADMIN, RunningServer.ADMIN_PASSWORD);
		// The admin client adds the Monitor user. That user's own client is then refused when
		// adding an Administrator. Authentication failing afterwards shows the refused user was
		// never created.
		assertEquals("IWNR4036I", admin.getUserMgr().addUser("watcher", "W4tch-pw", new Monitor()).getMsgKey());

		FakeClient monitor = RunningServer.signOn("watcher", "W4tch-pw");
		assertEquals("IWNR4000E", monitor.getUserMgr().addUser("intruder", "Intr-pw1", new Administrator()).getMsgKey());
		assertTrue(UserMgr.getUserMgr().authenticate(new AuthenticationParcel("intruder", "Intr-pw1")).isError());
	}

	/**
	 * A client on the server's port is read no further than its authentication parcel before it
	 * is authenticated: an object of another class sent first is refused unread, and the parcel
	 * of a user is read and accepted.
	 */
	@Test(timeout = 60000)
	public void aClientIsReadNoFurtherThanItsAuthenticationParcel() throws Exception
	{
		// Stranger.read is static, so it records a read of any Stranger in this JVM. It must still
		// be false after the object was sent first on a fresh connection.
		sendToClientPort(new RunningServer.Stranger());
		assertFalse(RunningServer.Stranger.read);
		// The same path with a real parcel must be answered with a ConnectionAcceptParcel. This
		// shows that the port answers and that the refusal above depended on what was sent.
		assertTrue(sendToClientPort(new AuthenticationParcel(RunningServer.ADMIN, RunningServer.ADMIN_PASSWORD))
				instanceof ConnectionAcceptParcel);
	}

	/** An authentication server that answers a user search with a failed status and no body is told as a REST error. */
	@Test
	public void anAuthServerAnswerOfAFailedStatusWithNoBodyIsARestError() throws Exception
	{
		HttpServer auth = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		auth.createContext("/", exchange -> {
			// A length of -1 sends the headers with no body, so the call gets status 401 and
			// nothing to parse.
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
		});
		auth.start();
		try
		{
			// Points the call at the port the local server chose, with the users service path.
			LDAPRESTCall service = new LDAPRESTCall(new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
					auth.getAddress().getPort(), UserMgr.GETUSERS_SERVICE));
			service.setMethod(LDAPRESTCall.Method.GET);
			// assertThrows hands back the exception, and its message must carry the status 401.
			assertTrue(assertThrows(RESTException.class, () -> service.call(UserListResult.class)).getMessage().contains("401"));
		}
		finally
		{
			// Stops with no delay, and even after a failed assertion, so the listener does not
			// outlive the test.
			auth.stop(0);
		}
	}

	/** Sends an object to the server's port over SSL and answers what is read back, or the failure to read. */
	private static Object sendToClientPort(Object first) throws Exception
	{
		// The listening socket is private: the commControl field of the CSM instance, then that
		// object's serv field, yield the ServerSocket whose port is dialled.
		Field commControl = CSM.class.getDeclaredField("commControl");
		commControl.setAccessible(true);
		Field serv = CommControl.class.getDeclaredField("serv");
		serv.setAccessible(true);
		// Only certificates in csmTrust.jks are trusted. A null password loads the store without
		// checking its integrity.
		KeyStore trust = KeyStore.getInstance("jks");
		try (InputStream in = new FileInputStream(new File(ETC, "csmTrust.jks")))
		{
			trust.load(in, null);
		}
		TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trusted.init(trust);
		// No key managers are given, so the client presents no certificate of its own.
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		context.init(null, trusted.getTrustManagers(), null);
		try (Socket client = context.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(),
				((ServerSocket) serv.get(commControl.get(CSM.getCSM()))).getLocalPort()))
		{
			// A 20000 ms read timeout stops a silent server from hanging the test. The timeout
			// surfaces as an IOException, which is returned below.
			client.setSoTimeout(20000);
			ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
			out.writeObject(first);
			out.flush();
			// The input stream is made only after the flush, because its constructor blocks
			// reading the stream header the server writes.
			return new ObjectInputStream(client.getInputStream()).readObject();
		}
		catch (IOException e)
		{
			// Connect, write and read failures come back as the answer rather than being thrown,
			// so a caller can test the answer's type. ClassNotFoundException still propagates.
			return e;
		}
	}
}
