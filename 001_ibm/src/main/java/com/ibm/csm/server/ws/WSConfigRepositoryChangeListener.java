/*
 * Notification listener that writes each received notification as a single debug log entry. The
 * entry holds the notification's source, user data, message, sequence number, timestamp and type,
 * plus the handback. It takes no other action.
 */
package com.ibm.csm.server.ws;

import com.ibm.csm.server.log.RMLog;

import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * This class listens for WebSphere repository notifications and logs them.
 */
public class WSConfigRepositoryChangeListener implements NotificationListener {

	@Override
	public void handleNotification(Notification notification, Object handback) {

		// The platform line separator puts each field on its own line within the one log message.
		String eol = System.getProperty("line.separator");

		StringBuilder text = new StringBuilder()
				.append("notification.getSource() = ")
				.append(notification.getSource())
				.append(eol)
				.append("notification.getUserData() = ")
				.append(notification.getUserData())
				.append(eol)
				.append("notification.getMessage() = ")
				.append(notification.getMessage())
				.append(eol)
				.append("notification.getSequenceNumber() = ")
				.append(notification.getSequenceNumber())
				.append(eol)
				.append("notification.getTimeStamp() = ")
				.append(notification.getTimeStamp())
				.append(eol)
				.append("notification.getType() = ")
				.append(notification.getType())
				.append(eol)
				.append("handback = " + handback + eol);

		// Each value is appended through string conversion, so null fields print as null.
		RMLog.log.debug(this, "handleNotification(Notification,Object)",
				text.toString());

	}

}
