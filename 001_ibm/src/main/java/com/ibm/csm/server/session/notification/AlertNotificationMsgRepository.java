package com.ibm.csm.server.session.notification;

public class AlertNotificationMsgRepository {
}
