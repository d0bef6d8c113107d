/*
 * Wraps a HashMap keyed by CSMPrincipal so that every key stored or looked up carries the
 * case-sensitivity flag the system currently uses. The methods that take keys (containsKey, get,
 * put, putAll, remove) pass them through adjustPrincipalCaseSensitive first, while the size,
 * clearing and view methods delegate directly.
 */
package com.ibm.csm.server.security;

import com.ibm.csm.common.security.CSMPrincipal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class is a simple Wrapper for a Map<CSMPrincipal, T>. This class will
 * ensure that all CSMPrincipals it consumes have the case-sensitive setting
 * that matches the system setting.
 * 
 * @see CSMPrincipal
 */
public class CSMPrincipalMap<T> implements Map<CSMPrincipal, T> {

	private Map<CSMPrincipal, T> theMap;
	
	public CSMPrincipalMap() {
		this.theMap = new HashMap<CSMPrincipal, T>();
	}

	@Override
	public void clear() {
		theMap.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		// Keys of another type are passed through unchanged and simply miss.
		if (key instanceof CSMPrincipal) {
			key = adjustPrincipalCaseSensitive((CSMPrincipal) key);
		}
		return theMap.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return theMap.containsValue(value);
	}

	@Override
	public Set<java.util.Map.Entry<CSMPrincipal, T>> entrySet() {
		return theMap.entrySet();
	}

	@Override
	public T get(Object key) {
		CSMPrincipal p = (CSMPrincipal) key;
		p = adjustPrincipalCaseSensitive(p);
		return theMap.get(p);
	}

	@Override
	public boolean isEmpty() {
		return theMap.isEmpty();
	}

	@Override
	public Set<CSMPrincipal> keySet() {
		// The returned view holds the adjusted principals, and entries added through it skip
		// adjustment.
		return theMap.keySet();
	}

	@Override
	public T put(CSMPrincipal principal, T value) {
		CSMPrincipal p = principal;
		p = adjustPrincipalCaseSensitive(p);
		return theMap.put(p, value);
	}

	@Override
	public void putAll(Map<? extends CSMPrincipal, ? extends T> map) {
		Set<? extends CSMPrincipal> keys = map.keySet();
		for (CSMPrincipal p : keys) {
			// The value is fetched with the unadjusted key, since the source map is keyed by it.
			T value = map.get(p);
			p = adjustPrincipalCaseSensitive(p);
			theMap.put(p, value);
		}
	}

	@Override
	public T remove(Object key) {
		CSMPrincipal p = (CSMPrincipal) key;
		p = adjustPrincipalCaseSensitive(p);
		return theMap.remove(p);
	}

	@Override
	public int size() {
		return theMap.size();
	}

	@Override
	public Collection<T> values() {
		return theMap.values();
	}

	// Adjust the CSMPrincipal based on the case of what we're dealing with.
	private CSMPrincipal adjustPrincipalCaseSensitive(CSMPrincipal p) {
		// Equal values mean a mismatch: with a case-insensitive system (true), a case-sensitive
		// principal (true) is cloned and set to false, leaving the caller's instance untouched.
		if (p.isCaseSensitive() == CSMAccessController.systemIsCaseInsensitive()) {
			p = p.clone();
			p.setCaseSensitive(!CSMAccessController.systemIsCaseInsensitive());
		}
		return p;
	}
}
