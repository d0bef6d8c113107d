/*
 * Notification filter that passes only WebSphere repository change events to a listener.
 */
package com.ibm.csm.server.ws;

import javax.management.Notification;
import javax.management.NotificationFilter;

/**
 * This class provides a filter for the proper notifications.
 */
public class WSConfigRepositoryChangeFilter implements NotificationFilter {

	private static final long serialVersionUID = 1L;

	public static final String EVENT_NAME = "websphere.repository.change";

	@Override
	public boolean isNotificationEnabled(Notification notification) {
		if (notification == null) {
			return false;
		}

		// The type match ignores case; a null notification or a null type is rejected.
		return EVENT_NAME.equalsIgnoreCase(notification.getType());

	}

}
