/*
 * Checks that losing contact with a registered SVC cluster makes the running server send both an
 * SNMP notification and an e-mail. The test runs its own SNMP listener and a minimal one-shot SMTP
 * responder on loopback ports chosen by the system, and registers both through the signed-on
 * administrator. It then adds the cluster and changes its stored password so that log on fails.
 * Each notification and each mail passes from its receiving thread to the test thread through a
 * blocking queue, which the test polls with a timeout.
 */
package com.ibm.csm.server.session.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.api.HardwareService;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.user.RunningServer;
import com.ibm.storage.csm.gui.comm.fakeclient.FakeClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class AlertNotificationTest
{
	/**
	 * Element ID of the cluster; the alert must name it in both the SNMP variable and the mail.
	 */
	private static final String BOX = "SVC:CLUSTER:SVC_A";

	@BeforeClass
	public static void start() throws Exception
	{
		// Started once for the class; the test signs on to it as the administrator.
		RunningServer.start("alerts");
	}

	/**
	 * A storage system the server can no longer reach (an SVC cluster whose log on fails after its
	 * password was changed) raises the communication failure alert: an SNMP notification to the
	 * manager the administrator added and an e-mail through the SMTP server.
	 */
	@Test(timeout = 60000)
	public void anUnreachableStorageSystemIsAlertedBySnmpAndEmail() throws Exception
	{
		final BlockingQueue<PDU> notifications = new LinkedBlockingQueue<PDU>();
		// Port 0 lets the system pick a free UDP port; the real port is read back from the
		// transport when the manager is registered.
		DefaultUdpTransportMapping udp = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), 0));
		Snmp manager = new Snmp(udp);
		manager.addCommandResponder(new CommandResponder() {
			public <A extends Address> void processPdu(CommandResponderEvent<A> event)
			{
				PDU pdu = event.getPDU();
				notifications.add(pdu);
				// A copy of each PDU, typed RESPONSE, is sent back as the acknowledgement, so a
				// sender that waits for one, as with an inform, gets its answer.
				PDU ack = (PDU) pdu.clone();
				ack.setType(PDU.RESPONSE);
				try {
					event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
							event.getSecurityName(), event.getSecurityLevel(), ack, event.getMaxSizeResponsePDU(),
							event.getStateReference(), new StatusInformation());
				} catch (Exception e) {
					// processPdu cannot throw checked exceptions, so a failed reply is rethrown
					// unchecked.
					throw new IllegalStateException(e);
				}
			}
		});
		manager.listen();
		// Backlog 1 on the loopback interface: the responder serves a single connection and then
		// stops, so only the first mail is captured.
		final ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final BlockingQueue<String> mails = new LinkedBlockingQueue<String>();
		Thread smtpServer = new Thread() {
			public void run()
			{
				try (Socket s = smtp.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true);
					// The greeting must come first, because an SMTP client waits for it before
					// sending any command.
					out.print("220 test\r\n");
					out.flush();
					StringBuilder mail = new StringBuilder();
					// Every command except QUIT gets 250; after DATA, the body lines are collected
					// up to the lone "." line, and the 250 then accepts the message. Reading stops
					// at QUIT or when the client closes the stream.
					for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT");) {
						if (line.startsWith("DATA")) {
							out.print("354 go\r\n");
							out.flush();
							while (!(line = in.readLine()).equals("."))
								mail.append(line).append('\n');
						}
						out.print("250 ok\r\n");
						out.flush();
					}
					out.print("221 bye\r\n");
					out.flush();
					// The mail is queued only after QUIT or the end of the stream, so the test
					// receives the whole exchange; a failure is queued as a "failed:" text that
					// then fails the content check.
					mails.add(mail.toString());
				} catch (Exception e) {
					mails.add("failed: " + e);
				}
			}
		};
		// A daemon thread, so an accept that never returns cannot keep the JVM alive.
		smtpServer.setDaemon(true);
		smtpServer.start();
		try {
			FakeClient admin = RunningServer.signOn(RunningServer.ADMIN, RunningServer.ADMIN_PASSWORD);
			// The manager is registered with the port the system chose for the listener.
			assertEquals("IWNR1701I", admin.getSnmpMgr().addSNMPManager("127.0.0.1", udp.getListenAddress().getPort()).getMsgKey());
			assertEquals("IWNR1728I", admin.getEmailMgr().setSMTPServer("127.0.0.1", smtp.getLocalPort(), null).getMsgKey());
			assertEquals("IWNR1720I", admin.getEmailMgr().addEmailRecipient("storage.admin@example.com").getMsgKey());

			String added = new HardwareService().addHardwareMapping("SVC", "127.0.0.1", null, "admin", "passw0rd", null, null, null, null);
			assertTrue(added, added.contains("IWNH1000I"));
			// Waits up to 20 s for the cluster to reach the element catalog, so the failure that
			// follows concerns a system the server already knows.
			for (long end = System.currentTimeMillis() + 20000; ECDBCmdHandler.findElementByElementID(BOX) == null
					&& System.currentTimeMillis() < end;)
				Thread.sleep(200);
			// Changing the password in the stored mapping makes the next log on to the cluster
			// fail, and that failure raises the alert.
			CSM.getSvcHwMgr().updateHardwareMapping(new String[] { "127.0.0.1", "admin", "changed" });

			// Waits up to 30 s each for the notification and the mail, inside the test's overall
			// 60 s limit.
			PDU notification = notifications.poll(30, TimeUnit.SECONDS);
			assertNotNull("no SNMP notification", notification);
			// The trap OID and the variable carrying the system ID are compared with fixed values.
			assertEquals(new OID("1.3.6.1.4.1.2.6.200.0.21"), notification.getVariable(SnmpConstants.snmpTrapOID));
			assertEquals(BOX, notification.getVariable(new OID("1.3.6.1.4.1.2.6.200.1.5")).toString());

			String mail = mails.poll(30, TimeUnit.SECONDS);
			// The mail must name the recipient added above and carry both IWNR1955E and the
			// cluster ID.
			assertTrue(mail, mail.contains("storage.admin@example.com") && mail.contains("IWNR1955E") && mail.contains(BOX));
		} finally {
			// Closing the server socket makes a still-blocked accept throw, so the responder
			// thread ends; closing the SNMP session frees its port.
			manager.close();
			smtp.close();
		}
	}
}
