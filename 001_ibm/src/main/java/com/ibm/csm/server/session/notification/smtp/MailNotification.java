package com.ibm.csm.server.session.notification.smtp;

import com.ibm.csm.common.net.HostPort;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Builds one MIME message at construction and sends it to every address in sendto, making up to
 * three attempts.
 */
public class MailNotification {

	private static final String DEFAULT_SENDER_NAME = "csmServer";

	/**
	 * From address used when sending fails on the configured From address.
	 */
	private static final String DEFAULT_SENDER_ADDRESS = DEFAULT_SENDER_NAME
			+ "@localhost.com";

	private InetSocketAddress smtpServer;

	private Collection<String> sendto;

	private Properties properties;

	private Session session = null;

	private String replyto;

	private String senderName;

	private String senderAddress;

	// Connection and IO Time-out in Millis
	private int CONNECTION_TIMEOUT = CSMConfiguration.get(
			"csm.smtp.connectiontimeout", 20000);
	/**
	 * Timeouts are in milliseconds and read once per instance: 20 s to connect and 30 s for IO by
	 * default.
	 */
	private int TIMEOUT = CSMConfiguration.get("csm.smtp.timeout", 30000);

	/**
	 * The message object shared between lifecycle methods.
	 */
	private Message msg;

	/**
	 * Loads a mail notification. The session notification controller will have
	 * to have the email addresses and the smtp server to send it to.
	 */
	public MailNotification(InetSocketAddress smtpServer, String senderName,
			String senderAddress, String replyTo, Collection<String> sendTo) {

		// Set up the SMTP server
		this.smtpServer = smtpServer;
		this.replyto = replyTo;
		this.sendto = sendTo;
		this.senderName = senderName;
		this.senderAddress = senderAddress;

		// The message is built here, so its sent date is the construction time, not the send time.
		createMessage();
	}
	
	/**
	 * Loads a mail notification. The session notification controller will have
	 * to have the email addresses and the smtp server to send it to.
	 */
	public MailNotification(HostPort smtpServer, String senderName,
			String senderAddress, String replyTo, Collection<String> sendTo) {

		// The InetSocketAddress constructor attempts name resolution. createMessage reads
		// getHostString, which returns the given host name either way.
		this(new InetSocketAddress(smtpServer.getHostname(), smtpServer.getPort()), senderName, senderAddress, replyTo, sendTo);
	}

	/**
	 * Instantiates the base mail message.
	 */
	private void createMessage() {
		// Static Constants
		final String METHOD = "createMessage";

		// Set the mail properties
		properties = System.getProperties();
		// These settings go into the JVM-wide system properties, which every other instance and
		// every Session built from them share.
		properties.put("mail.smtp.host", smtpServer.getHostString());
		properties.put("mail.smtp.port", smtpServer.getPort());
		properties.put("mail.transport.protocol", "smtp");
		properties.put("mail.smtp.connectiontimeout", CONNECTION_TIMEOUT);
		properties.put("mail.smtp.timeout", TIMEOUT);

		// Get the default session in order to create the message.
		session = Session.getInstance(properties);

		// Create the generic message.
		msg = new MimeMessage(session);

		// Failures here are only logged, so the message may go on without a From or Reply-To.
		try {
			// Set the basics
			msg.setSentDate(new Date());
			msg
					.setFrom(new InternetAddress(this.senderAddress,
							senderName));
			if (replyto != null) {
				// replyto may list several comma-separated addresses, which parse accepts.
				msg.setReplyTo(InternetAddress.parse(replyto));
			}
		} catch (MessagingException me) {
			Log.exception(this, METHOD, me);
		} catch (UnsupportedEncodingException uee) {
			Log.exception(this, METHOD, uee);
		}
	}

	/**
	 * Sets the message to be sent out.
	 * 
	 * @param subject The subject of the mail
	 * @param message The body of the mail
	 * @param messageType The content type of the body
	 */
	public void setMessage(String subject, String message, String messageType) {
		// Static Constants
		final String METHOD = "setMessage";

		try {
			// Calling this again replaces the subject and body.
			msg.setSubject(subject);
			msg.setContent(message, messageType);
		} catch (MessagingException me) {
			Log.exception(this, METHOD, me);
		}
	}

	/**
	 * Send the mail notification.
	 */
	public RMCmdResult send() {
		// Static Constants
		final String METHOD = "send";

		RMCmdResult emailResults = new RMCmdResult();

		// sendto must be non-null. An empty collection returns a warning without any send attempt.
		if (sendto.isEmpty()) {
			// Got Nowhere to send to!
			emailResults.setMsgKey("IWNR1734W");
			return emailResults;
		}

		// Add all addresses to the message.
		// NOTE: When an email fails it still ends up in sendto.
		for (Iterator<String> it = sendto.iterator(); it.hasNext();) {
			String address = it.next();
			try {
				// One entry may hold several comma-separated addresses. A bad entry is reported
				// and skipped while the rest are still added. Recipients accumulate on the shared
				// message, so a second send adds them again.
				InternetAddress[] parse = InternetAddress.parse(address);
				this.msg.addRecipients(Message.RecipientType.TO, parse);
			} catch (Exception ae) {
				Log.exception(this, METHOD, ae);
				emailResults.appendMsg(
						"IWNR1716E",
						new String[] { address });
			}
		}
		CmdResult result = null;
		// Send the message : RETRY 3 times
		// on each exception attempt to recover if possible
		HashSet<Address> invalidSet = new HashSet<Address>();
		// This warning is the result if all three attempts fail.
		emailResults.setMsgKey("IWNR1719W");
		for (int i = 0; i < 3; i++) {
			try {
				Transport.send(msg);
				CmdResult[] emailResultsA = emailResults.getResults();
				// Success reports info unless an earlier recorded entry, such as a bad address, is
				// an error or warning.
				String statusKey = "IWNR1718I";
				if (emailResultsA != null) {
					for (int k = 0; k < (emailResultsA.length); k++) {
						if (emailResultsA[k].isError()
								|| emailResultsA[k].isWarning()) {
							statusKey = "IWNR1719W";
							break;
						}
					}
				}
				emailResults.setMsgKey(statusKey);
				
				return emailResults;
				
			} catch (SendFailedException sre) {
				Log.exception(this, METHOD, sre);
				Log.trace(this, METHOD,
						"Will resend to unsent email addresses if there are remaining retries");
				result = new CmdResult(
						"IWNR1737E",
						new String[] { sre.getLocalizedMessage() });
				// Take extra recovery measures if possible by stripping
				// addresses and retrying
				Address[] invalidAddrs = sre.getInvalidAddresses();
				// invalidSet reports each invalid address once across all retries.
				Address[] unsentAddrs = sre.getValidUnsentAddresses();
				// Remove/Warn about invalid addresses
				if (invalidAddrs != null) {
					for (int k = 0; k < invalidAddrs.length; k++) {
						if (!invalidSet.contains(invalidAddrs[k])) {
							invalidSet.add(invalidAddrs[k]);
							emailResults.appendMsg(
									"IWNR1716E",
									new String[] { invalidAddrs[k].toString() });
						}
					}
				}

				// Retry sending the message to unsent addresses
				if (unsentAddrs != null && unsentAddrs.length > 0) {
					try {
						// The next attempt goes only to valid but unsent addresses. If there are
						// none, the recipient list stays as it was and the same message is
						// retried.
						msg.setRecipients(Message.RecipientType.TO, unsentAddrs);
					} catch (MessagingException me1) {
						Log.exception(this, METHOD, me1);
						Log.trace(this, METHOD,
								"Unable to change to unsent recipient list.");
					}
				}
			} catch (AddressException me) {
				Log.exception(this, METHOD, me);
				Log.trace(this, METHOD,
						"Unable to use the FROM address, removing");
				result = new CmdResult(
						"IWNR1737E",
						new String[] { me.getLocalizedMessage() });
				try {
					// Falls back to the default sender and lets the loop retry.
					msg.setFrom(new InternetAddress(DEFAULT_SENDER_ADDRESS,
							DEFAULT_SENDER_NAME));
				} catch (Exception e2) {
					Log.exception(this, METHOD, e2);
					Log
							.trace(this, METHOD,
									"Unable to set a default From address!");
					// Give up on this thread
					emailResults
							.setMsgKey("IWNR1733E");
					return emailResults;
				}
			} catch (MessagingException me) {
				Log.exception(this, METHOD, me);
				Exception cause = me.getNextException();
				// Only connection or IO causes set the server-unreachable result. Other messaging
				// failures leave result as it is and the loop retries.
				if (cause instanceof ConnectException
						|| cause instanceof IOException) {
					Log.trace(this, METHOD,
							"Unable to connect to SMTP server.");
					if (result == null)
						result = new CmdResult();
					result.setMsgKey("IWNR1732E");
					result.setInserts(new String[] {smtpServer.getHostString(),
							Integer.toString(smtpServer.getPort()) });
				}
			} catch (Exception e) {
				Log.exception(this, METHOD, e);

				// The loop keeps retrying, and a later success overwrites this key.
				emailResults
						.setMsgKey("IWNR1733E");
			}
		}
		// Only the last recorded failure is appended, because each catch replaces result.
		if (result != null) {
			// Add the most recent unrecovered error.
			emailResults.appendMsg(new CmdResult[] { result });
		}
		return emailResults;
	}
}
