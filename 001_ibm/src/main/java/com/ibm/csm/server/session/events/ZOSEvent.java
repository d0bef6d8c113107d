/*
 * Holds one volume-change notification: the storage box name, LSS and CCA of the volume, plus the
 * handler that reported it. Equality and hash use only the name, LSS and CCA, so two reports for
 * the same volume from different handlers count as the same event.
 */
package com.ibm.csm.server.session.events;

import com.ibm.ess.api.client.EventHandler;

public class ZOSEvent {
	
	private EventHandler eventHandler;
	private String essName;
	private int lss;
	private int cca;
	
	public ZOSEvent(EventHandler eventHandler, String essName, int lss,
			int cca) {
		super();
		this.eventHandler = eventHandler;
		this.essName = essName;
		this.lss = lss;
		this.cca = cca;
	}

	public int getCca() {
		return cca;
	}

	public String getEssName() {
		return essName;
	}

	public EventHandler getEventHandler() {
		return eventHandler;
	}

	public int getLss() {
		return lss;
	}
	
	/**
	 * Hashes the "name:lss:cca" text from toString, which holds exactly the fields equals
	 * compares, so equal events always share a hash.
	 */
	public int hashCode() {
		return this.toString().hashCode();
	}
	
	public boolean equals(Object object) {
		if (object == null)
			return false;
		if (!(object instanceof ZOSEvent))
			return false;
		ZOSEvent zosEvent = (ZOSEvent) object;
		if (this.getEssName().equals(zosEvent.getEssName()) && 
			this.getCca() == zosEvent.getCca() &&
			this.getLss() == zosEvent.getLss())
			return true;
		return false;
	}
	
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(this.getEssName());
		stringBuilder.append(":");
		stringBuilder.append(this.getLss());
		stringBuilder.append(":");
		stringBuilder.append(this.getCca());
		return stringBuilder.toString();
	}
}
