/*
 * Checks user management on a server started once for the class under a folder prefixed "users".
 * Passwords are checked directly through UserMgr, and users are added over FakeClient sign-ons,
 * where the role of the caller decides whether the add works.
 */
package com.ibm.csm.server.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.results.AuthenticationResult;
import com.ibm.csm.common.security.roles.Administrator;
import com.ibm.csm.common.security.roles.Monitor;
import com.ibm.storage.csm.gui.comm.fakeclient.FakeClient;

import org.junit.BeforeClass;
import org.junit.Test;

public class UserMgrTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		RunningServer.start("users");
	}

	@Test
	public void theBasicRegistryUserLogsOnWithItsPasswordOnly()
	{
		AuthenticationResult ok = UserMgr.getUserMgr().authenticate(
				new AuthenticationParcel(RunningServer.ADMIN, RunningServer.ADMIN_PASSWORD));
		// The valid pair gives IWNR4005I and a principal named after the user. A wrong password
		// and an unknown user both give the same IWNR4006E.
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
		// Adding "watcher" with the Monitor role only works because the caller signed on as the
		// registry's administrator.
		assertEquals("IWNR4036I", admin.getUserMgr().addUser("watcher", "W4tch-pw", new Monitor()).getMsgKey());

		FakeClient monitor = RunningServer.signOn("watcher", "W4tch-pw");
		assertEquals("IWNR4000E", monitor.getUserMgr().addUser("intruder", "Intr-pw1", new Administrator()).getMsgKey());
		// The refused add left no account behind, because authenticating as the would-be user
		// returns an error result.
		assertTrue(UserMgr.getUserMgr().authenticate(new AuthenticationParcel("intruder", "Intr-pw1")).isError());
	}
}
