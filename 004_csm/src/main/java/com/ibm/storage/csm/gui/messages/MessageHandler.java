/*
 * Keeps a bounded, in-memory console of log events. Every read first pulls the server's recent
 * top-level events through readNewMessages, appends only those with ids above lastReadId, and
 * trims the queue from the oldest end to MAX_MESSAGES. The readers then filter the queue by a
 * last-seen id supplied by the caller and, optionally, by session. toXML nests any child events
 * stored earlier by addChildMessageBundle under their parent.
 */
package com.ibm.storage.csm.gui.messages;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.events.LogEvent;
import com.ibm.csm.common.events.LogEventBundle;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.XMLFormatter;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * The GUI console: the recent top-level messages of the server's log, oldest first. New messages
 * are read from the server's log whenever the console is shown or refreshed; messages the queue
 * has once held are not read again, so a cleared queue stays clear of them.
 */
public class MessageHandler {

	private static final Logger logs = LoggerFactory.getLogger("ServletLogger", MessageHandler.class);

	/** How many messages the queue keeps */
	private static final int MAX_MESSAGES = 500;

	private static final MessageHandler instance = new MessageHandler();

	/** The console messages, oldest first */
	public final LinkedList<LogEvent> messageQueue = new LinkedList<LogEvent>();

	/** The child messages read for a parent message, by the parent's id */
	private final Hashtable<String, LogEvent[]> childMessages = new Hashtable<String, LogEvent[]>();

	/** The highest message id the queue has held */
	private long lastReadId = -1;

	private MessageHandler() {
	}

	public static MessageHandler getInstance() {
		return instance;
	}

	/**
	 * @return the console page with all the queued messages
	 */
	public String getHTMLResponse(ClientProcessor client) throws Exception {
		Hashtable<String, String> inserts = new Hashtable<String, String>();
		// Passing -1 selects every queued message with a non-negative id.
		inserts.put("${console.messages}", getNewMessages("-1", client));
		return XMLFormatter.getInstance().getFormattedXML("Console.xml", inserts);
	}

	/**
	 * @return the queued messages newer than the given message id
	 */
	public String getNewMessages(String lastMessageId, ClientProcessor client) {
		return getMessagesAsXML(null, lastMessageId, client);
	}

	/**
	 * @return the queued messages of the session newer than the given message id
	 */
	public String getNewSessionMessages(String sessionName, String lastMessageId, ClientProcessor client) {
		return getMessagesAsXML(sessionName, lastMessageId, client);
	}

	/**
	 * Keeps the children the server gave for a message, shown with it from then on.
	 */
	public void addChildMessageBundle(String messageId, LogEventBundle bundle) {
		LogEvent parent = bundle.getParentEvent();
		if (parent != null) {
			// A later bundle for the same id replaces the children stored before; a bundle without
			// a parent event stores nothing.
			childMessages.put(messageId, parent.getChildren());
		}
	}

	private String getMessagesAsXML(String sessionName, String lastMessageId, ClientProcessor client) {
		long lastId;
		try {
			// A null or unparsable id makes parseLong throw NumberFormatException and acts as -1,
			// so all queued messages are returned.
			lastId = Long.parseLong(lastMessageId);
		} catch (NumberFormatException e) {
			lastId = -1;
		}
		// Runs on every request, so polling the console is what pulls new events from the server.
		readNewMessages();
		StringBuffer xml = new StringBuffer();
		synchronized (messageQueue) {
			for (LogEvent event : messageQueue) {
				if (event.getId() > lastId && (sessionName == null || sessionName.equals(event.getSession()))) {
					xml.append(toXML(event, client));
				}
			}
		}
		return xml.toString();
	}

	private String toXML(LogEvent event, ClientProcessor client) {
		StringBuffer xml = new StringBuffer();
		xml.append(XMLUtils.createOpenTag("consoleMessage", new String[] { "id", String.valueOf(event.getId()), "msgId", event.getMsgID(),
				"type", String.valueOf(event.getMsgType()), "user", event.getUser(), "session", event.getSession() == null ? "" : event.getSession(),
				"children", String.valueOf(event.getNumChildren()) }));
		xml.append(MessageProvider.getLongMessageAsXML(client, new CmdResult(event.getMsgID(), event.getInserts(), event.getTimestamp())));
		// Children are looked up by the parent's id as a string and rendered recursively with this
		// same method.
		LogEvent[] children = childMessages.get(String.valueOf(event.getId()));
		for (int i = 0; children != null && i < children.length; i++) {
			xml.append(toXML(children[i], client));
		}
		xml.append(XMLUtils.createCloseTag("consoleMessage"));
		return xml.toString();
	}

	/**
	 * Reads the recent top-level messages of the server's log and queues those newer than any
	 * queued before.
	 */
	private void readNewMessages() {
		// Without a default connection the queue is left as it is, and callers still get the
		// messages held so far.
		InternalClient client = ConnectionFactory.getClient(null);
		if (client == null) {
			return;
		}
		LogEventBundle bundle;
		try {
			bundle = client.getSessionMgr().getRecentTopLevelLogEvents(MAX_MESSAGES);
		} catch (CSMException e) {
			logs.error("readNewMessages", e.getMessage(), e);
			return;
		}
		if (bundle == null) {
			return;
		}
		// The array is cloned before sorting so the bundle's own array keeps its order. Ascending
		// ids let lastReadId only rise: with lastReadId 120 and events 125, 118 and 122, the
		// method adds 122 then 125 and leaves lastReadId at 125.
		LogEvent[] events = bundle.getQueryEvents().clone();
		java.util.Arrays.sort(events, (a, b) -> Long.compare(a.getId(), b.getId()));
		synchronized (messageQueue) {
			for (LogEvent event : events) {
				if (event.getId() > lastReadId) {
					messageQueue.add(event);
					lastReadId = event.getId();
				}
			}
			// Removes from the front, so the oldest messages are dropped first once more than
			// MAX_MESSAGES are held.
			while (messageQueue.size() > MAX_MESSAGES) {
				messageQueue.removeFirst();
			}
		}
	}
}
