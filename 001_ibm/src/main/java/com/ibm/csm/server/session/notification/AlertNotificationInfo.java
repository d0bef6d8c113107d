package com.ibm.csm.server.session.notification;

import com.ibm.csm.server.session.notification.snmp.SnmpNotificationInfo;

import java.util.Hashtable;

/**
 * Groups the SNMP, TEC and message settings for one alert condition. It also records, per session,
 * when a message was last sent so sends can be throttled.
 */
public class AlertNotificationInfo {

	/**
	 * The TPC alert condition
	 */
	protected short tpcAlertCondition;
	
	/**
	 * The SNMP notifications to send.
	 */
	protected SnmpNotificationInfo snmpInfo;
	
	/**
	 * The TEC notification info.
	 */
	protected TECEventInfo tecInfo;
	
	/**
	 * The message notification info.
	 */
	protected MsgNotificationInfo msgInfo;
	
	
	/**
	 * Min interval millis.
	 */
	protected long minIntervalMillis = 0;
	
	/**
	 * Last sent millis per sessionID
	 */
	protected Hashtable<String,Long> lastMsgSentMillisHash;
	
	/**
	 * Whether or not it is enabled.
	 */
	protected boolean enabled;
	
	/**
	 * Constructor.
	 * @param alertCond The alert condition
	 * @param snmpInfo The snmp information
	 * @param tecInfo The tec event info
	 * @param msgInfo The msg info
	 * @param minIntervalMins The minimum amount of time in minutes between sending a message.
	 */
	AlertNotificationInfo(final short alertCond, final SnmpNotificationInfo snmpInfo, final TECEventInfo tecInfo, final MsgNotificationInfo msgInfo, final int minIntervalMins) {
		this.tpcAlertCondition = alertCond;
		this.snmpInfo = snmpInfo;
		this.tecInfo = tecInfo;
		this.msgInfo = msgInfo;
		// For example, 5 minutes gives 1000 * 60 * 5 = 300,000 ms. The 1000L makes the product a
		// long, so large minute counts do not overflow int. With 0 minutes, a send is only held
		// back when currTime is earlier than the recorded time.
		this.minIntervalMillis = 1000L * 60 * minIntervalMins;
		this.enabled = true;
		// Hashtable rejects null keys and values with NullPointerException. The catch blocks below
		// swallow that for a null session ID.
		this.lastMsgSentMillisHash = new Hashtable<String,Long>();
	}

	/**
	 * Gets the TPC Alert Condition the notification is associated with.
	 * @return tpcAlertCondition
	 */
	public short getAlertCondition() {
		return this.tpcAlertCondition;
	}
	
	/**
	 * Get the SNMP Info
	 */
	public SnmpNotificationInfo getSnmpInfo() {
		return this.snmpInfo;
	}
	
	/**
	 * Get the tec info
	 * @return tecInfo The TEC Event Info
	 */
	public TECEventInfo getTECEventInfo() {
		return this.tecInfo;
	}
	
	/**
	 * Get the MessageNotificationInfo
	 * @return MessageNotificationInfo
	 */
	public MsgNotificationInfo getMsgInfo() {
		return this.msgInfo;
	}

	/**
	 * Getter
	 * @return minIntervalMillis
	 */
	public long getMinIntervalMillis() {
		return this.minIntervalMillis;
	}
	
	/**
	 * Gets the millis of the last time a msg was sent.
	 * @param sessionID The session ID
	 * @return The last sent millis, or 0 if none recorded
	 */
	public long getLastSentMillis(final String sessionID) {
		Long val = null;
		try {
			// A null session ID throws inside Hashtable.get and is swallowed, so it reads as never
			// sent.
			val = this.lastMsgSentMillisHash.get(sessionID);
		} catch (Exception e) {
			//Do nothing
		}
		if(val != null) {
			return val.longValue();
		}
		// 0 means no record. On the first check timeSinceSent then equals currTime, which is far
		// beyond any configured interval, so the first message to a session is allowed.
		return 0;
	}
	
	/**
	 * Updates the millis time
	 * @param sessionID The session ID
	 * @param sent The last sent.
	 */
	public void updateLastSentMillis(final String sessionID, final long sent) {
		try {
			// For a null session ID the put throws and nothing is recorded, so that ID never
			// becomes throttled.
			this.lastMsgSentMillisHash.put(sessionID, new Long(sent));
		} catch (Exception e) {
			//do nothing
		}
	}
	
	/**
	 * Checks to see if we already sent a msg to this session recently and is not allowed to send another message yet.
	 * @param sessionID The session ID
	 * @param currTime The current time in millis
	 * @return true if it is too soon to send to this session (must wait min interval), false if it is ok to send
	 */
	public boolean notEnoughTimeElapsed(final String sessionID, final long currTime) {
		// For example, with an interval of 300,000, a last send at 1,000,000 and now 1,200,000:
		// 200,000 < 300,000 gives true, so wait.
		final long timeSinceSent = currTime - getLastSentMillis(sessionID);
		return (timeSinceSent < minIntervalMillis);
	}
}
