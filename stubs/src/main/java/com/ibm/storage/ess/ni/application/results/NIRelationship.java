/*
 * Stand-in for the HMC client library (outside code): one copy services relationship, its source
 * and target and its attributes.
 */
package com.ibm.storage.ess.ni.application.results;

import com.ibm.storage.ess.ni.identifiers.NIResourceID;

public class NIRelationship {

	/** The source and the target of a relationship. */
	public static final class ResourcePair {
		private final NIResourceID source;
		private final NIResourceID target;

		public ResourcePair(NIResourceID source, NIResourceID target) {
			this.source = source;
			this.target = target;
		}

		public NIResourceID getSource() {
			return source;
		}

		public NIResourceID getTarget() {
			return target;
		}
	}

	private final ResourcePair resourcePair;
	private final NIAttribute attributes;

	public NIRelationship(NIResourceID source, NIResourceID target, NIAttribute attributes) {
		this.resourcePair = new ResourcePair(source, target);
		this.attributes = attributes;
	}

	public ResourcePair getResourcePair() {
		return resourcePair;
	}

	public NIAttribute getAttributes() {
		return attributes;
	}

	public String toString() {
		return resourcePair.getSource() + " -> " + resourcePair.getTarget() + ": " + attributes;
	}
}
