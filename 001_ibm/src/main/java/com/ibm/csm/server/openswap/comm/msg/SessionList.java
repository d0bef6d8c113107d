/*
 * Holds a list of sessions together with the ResponseCode that came with them. Every Collection
 * method is passed straight to an ArrayList, so sessions keep the order they were added in and the
 * same session can appear more than once. The response code is kept separately from the list, so
 * changing the contents never changes it.
 */
package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.openswap.HSConfigPair;
import com.ibm.csm.server.openswap.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Backing store for list of sessions going to or coming from HS agent(s) with corresponding
 * ResponseCode
 */
public class SessionList implements Collection<Session<HSConfigPair>> {
  private Collection<Session<HSConfigPair>> backingStore =
      new ArrayList<Session<HSConfigPair>>();
  /**
   * Starts as Success, so a list whose code is never set reports success; clear() and remove calls
   * leave it unchanged.
   */
  private ResponseCode responseCode = ResponseCode.Success;

  public ResponseCode getResponseCode() {
    return responseCode;
  }

  public void setResponseCode(final ResponseCode responseCode) {
    this.responseCode = responseCode;
  }

  @Override
  public boolean add(final Session<HSConfigPair> o) {
    // ArrayList.add accepts duplicates and null, so this always returns true.
    return backingStore.add(o);
  }

  @Override
  public boolean addAll(final Collection<? extends Session<HSConfigPair>> c) {
    return backingStore.addAll(c);
  }

  @Override
  public void clear() {
    backingStore.clear();
  }

  @Override
  public boolean contains(final Object o) {
    return backingStore.contains(o);
  }

  @Override
  public boolean containsAll(final Collection<?> c) {
    return backingStore.containsAll(c);
  }

  @Override
  public boolean isEmpty() {
    return backingStore.isEmpty();
  }

  @Override
  public Iterator<Session<HSConfigPair>> iterator() {
    return backingStore.iterator();
  }

  @Override
  public boolean remove(final Object o) {
    // Matches with equals and removes only the first equal session, leaving any later duplicates
    // in place.
    return backingStore.remove(o);
  }

  @Override
  public boolean removeAll(final Collection<?> c) {
    return backingStore.removeAll(c);
  }

  @Override
  public boolean retainAll(final Collection<?> c) {
    return backingStore.retainAll(c);
  }

  @Override
  public int size() {
    return backingStore.size();
  }

  @Override
  public Object[] toArray() {
    return backingStore.toArray();
  }

  @Override
  public <T> T[] toArray(final T[] a) {
    return backingStore.toArray(a);
  }
}
