package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeIdentification;
import com.ibm.csm.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Data-structure class holding the {@link Relationship}s of one source box.
 * Every added relationship is also registered in the {@link #lookupTable} under a key
 * built from its source and target, so that it can be found again by {@link #lookup(Relationship)}.
 * <p>
 * The {@link #getSourceVolumes()}, {@link #getTargetVolumes()} and {@link #getPairStates()}
 * methods return the contents of the relationships in iteration order.
 */
public class PairDeviceContainer<S extends VolumeIdentification, T extends VolumeIdentification> extends HashSet<Relationship<S, T>>
{
	/*
	 * Serial Version ID required by the extended HashSet.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The box name of the source devices.
	 */
	private final String sourceBoxName;
	
	/**
	 * Keyed by the string form of source and target. Lookup therefore finds a stored relationship
	 * with the same endpoints even when Relationship.equals would not match.
	 */
	private Map<String, Relationship<S, T>> lookupTable = new HashMap<String, Relationship<S, T>>();

	/**
	 * Creates a data structure for adding {@link Relationship}s through the 
	 * {@link #add(Relationship)} method.
	 * @param sourceBoxName
	 */
	public PairDeviceContainer(String sourceBoxName) {
		super();
		this.sourceBoxName = sourceBoxName;
	}

	/**
	 * The {@link PairDeviceContainer} utilizes a {@link HashSet} as its super
	 * and only stores {@link Relationship}s that are <b>unique</b> as applied
	 * by {@link Relationship#equals(Object)}.  Newly added relationships are
	 * also registered in the lookup table.
	 */
	@Override
	public boolean add(Relationship<S,T> rel) {
		boolean added = super.add(rel);
		// Only a newly stored relationship is registered. An unequal relationship with the same
		// source and target key replaces the earlier table entry, while both stay in the set.
		if(added)
		{
			String key = generateKey(rel);
			lookupTable.put(key, rel);
		}
		return added;
	}	

	private String generateKey(Relationship<S,T> rel)
	{
		return rel.getSource() + "->" + rel.getTarget();
	}

	@Override
	public boolean remove(Object obj) {
		boolean removed = super.remove(obj);
		if(removed)
		{
			try {
				// The generic cast is erased to Relationship, so only an object that is not a
				// Relationship reaches the catch.
				Relationship<S,T> rel = (Relationship<S,T>)obj;
				String key = generateKey(rel);
				lookupTable.remove(key);
			} catch (ClassCastException cce) {
				// Not a relationship, so there is no lookup table entry to remove.
			}
		}
		return removed;
	}

	/**
	 * Finds the stored relationship with the same source and target as the given one.
	 * @param rel
	 * @return the stored relationship, or null if there is none.
	 */
	public Relationship<S,T> lookup(Relationship<S, T> rel)
	{
		String key = generateKey(rel);
		return lookupTable.get(key);
	}

	/**
	 * The source volumes are the 'from' VolumeIdentification in the pair.
	 * @return the sources in this pairing.
	 */
	public S[] getSourceVolumes()
	{
		// Iterates the set directly. Sources, targets and states from the three getters line up by
		// index only while the set is unchanged between the calls.
		ArrayList<S> sources = new ArrayList<S>(size());
		for(Relationship<S,T> rel : this)
		{
			sources.add(rel.getSource());
		}
		return (S[])CollectionUtils.toArray(sources);
	}

	/**
	 * The target volumes are the 'to' VolumeIdentification in the pair.
	 * @return the targets in this pairing.
	 */
	public T[] getTargetVolumes()
	{
		ArrayList<T> targets = new ArrayList<T>(size());
		for(Relationship<S,T> rel : this)
		{
			targets.add(rel.getTarget());
		}
		return (T[])CollectionUtils.toArray(targets);		
	}

	
	/**
	 * The pair states are collected in the same iteration order as
	 * {@link #getSourceVolumes()} and {@link #getTargetVolumes()}.
	 * @return the pair states information in this pairing.
	 */
	public final String[] getPairStates()
	{
		ArrayList<String> states = new ArrayList<String>(size());
		for(Relationship<S,T> rel : this)
		{
			states.add(rel.getPairState());
		}
		return (String[])CollectionUtils.toArray(states);
	}

	/**
	 * Accessor method for the box name of the source devices.
	 * @return the box name for the source device.
	 */
	public final String getSourceBoxName()
	{
		return this.sourceBoxName;
	}

	/**
	 * Returns the source box name of this data structure.
	 * @see #getSourceBoxName()
	 */
	@Override
	public final String toString()
	{
		// Replaces the HashSet listing of elements with just the box name.
		return this.sourceBoxName;
	}
}
