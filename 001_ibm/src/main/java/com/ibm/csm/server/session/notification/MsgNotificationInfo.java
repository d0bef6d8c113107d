package com.ibm.csm.server.session.notification;

import com.ibm.csm.common.results.CmdResult;

import java.util.HashMap;

/**
 * Class to hold all of the information required 
 * to send a message notification.
 *
 */
public class MsgNotificationInfo extends AlertInfo {

	/**
	 * Message ID to send / store.
	 */
	String msgID;
	
	/**
	 * Constructor, takes all of the information 
	 * about the notifications.
	 * @param msg       The message ID to send.
	 * @param hashNames The hash names whose values get displayed in this msg
	 */
	MsgNotificationInfo(final String msg, final String[] hashNames) {
		super(hashNames);
		this.msgID         = msg;
	}

	/**
	 * Get the MessageID.
	 * @return msgID
	 */
	public String getMsgID() {
		return msgID;
	}

	/**
	 * Get the number of variables.
	 * @return numVars The number of variables.
	 */
	public int getNumVars() {
		// Needs hashNames to be non-null, or this throws NullPointerException.
		return hashNames.length;
	}
	
	/**
	 * Gets the formatted string based off of the message ID and the inserts.
	 * 
	 * @param inserts The string array of inserts to use in the format
	 * @return The string of the formatted message or the first insert if not found.
	 */
	public String getMessageString(final String[] inserts) {
		final String msg = this.getMsgID();
		final String str;
		// Precedence is the message ID first, then the first insert, then null.
		if ( msg != null ) {
			// With a message ID, formatting is left to CmdResult with the inserts as given, even
			// when they are null or empty.
			final CmdResult res = new CmdResult(this.getMsgID(), inserts);
			str = res.toString();
		} else if(inserts != null && inserts.length > 0) {
			//return first insert if no msgID.
			str = inserts[0];
		} else {
			//Just return null
			str = null;
		}
		return str;
	}
	
	/**
	 * Gets the formatted message string based off of the message ID and inserts
	 * @param hash The hash holding the insert values keyed by hash name
	 * @return {@link #getMessageString(String[])}
	 */
	public String getMessageString(final HashMap<String,String> hash) {
		// One insert per hash name, in hash-name order. Names missing from the map give null
		// inserts. For example, names {"a","b"} and map {a=x} give {"x", null}.
		final String[] inserts = new String[this.getNumVars()];
		
		for(int i = 0; i < this.getNumVars(); i ++) {
			inserts[i] = hash.get(hashNames[i]);
		}
		
		return this.getMessageString(inserts);
	}

}
