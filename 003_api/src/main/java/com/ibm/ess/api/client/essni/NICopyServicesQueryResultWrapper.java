/*
 * Wraps an ESSNI copy-services query result, passing through its success flag, code and text. It
 * converts the result's untyped relationship collection into a typed list of
 * NIRelationshipWrapper. The wrapped result is fixed at construction.
 */
package com.ibm.ess.api.client.essni;

import com.ibm.ess.api.tools.Logger;
import com.ibm.storage.ess.ni.application.results.NICopyServicesQueryResult;
import com.ibm.storage.ess.ni.application.results.NIRelationship;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class NICopyServicesQueryResultWrapper {
	private final NICopyServicesQueryResult result;

	public NICopyServicesQueryResultWrapper(NICopyServicesQueryResult result) {
		this.result = result;
	}

	public boolean isSuccessful() {
		return result.isSuccessful();
	}

	public Collection<NIRelationshipWrapper> getRelationshipList() {
		final String METHOD = "getRelationshipList"; //$NON-N$
		Collection objects = result.getRelationshipList();
		Collection<NIRelationshipWrapper> relationships = new ArrayList<NIRelationshipWrapper>(
				objects.size());
		Iterator iter = objects.iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			// Elements that are not NIRelationship are logged and skipped, so the returned list
			// can be shorter than the source collection; order follows the source iterator.
			if (!(obj instanceof NIRelationship)) {
				Logger.error(this, METHOD,
						"Unexpected class.  Expected NIRelationship but found: " + obj.getClass().getName());
				continue;
			}
			relationships.add(new NIRelationshipWrapper((NIRelationship) obj));
		}
		return relationships;
	}

	public int getCode() {
		return result.getCode();
	}

	public String toString() {
		return result.toString();
	}
}
