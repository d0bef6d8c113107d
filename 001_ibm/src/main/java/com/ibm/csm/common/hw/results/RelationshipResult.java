/*
 * Holds the relationships returned for the requested pairs. It exposes them typed by the caller's
 * volume identification classes, and its child results typed as RelationshipResult.
 */
package com.ibm.csm.common.hw.results;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeIdentification;

/**
 * The relationships (copy pairs) a query of a storage system returned, one per requested pair.
 */
public class RelationshipResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	private Relationship<?, ?>[] theRelationships;

	public RelationshipResult()
	{
		super();
	}

	public RelationshipResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	/**
	 * @return the relationships, typed by the caller with the volume identifications of the
	 *         device family it queried
	 */
	@SuppressWarnings("unchecked")
	public <S extends VolumeIdentification, T extends VolumeIdentification> Relationship<S, T>[] getTheRelationships()
	{
		// This cast is unchecked. Choosing the wrong volume types fails only later, when an
		// element is read as that type.
		return (Relationship<S, T>[]) theRelationships;
	}

	public void setTheRelationships(Relationship<?, ?>[] theRelationships)
	{
		this.theRelationships = theRelationships;
	}

	public RelationshipResult[] getTheResults()
	{
		// This is the typed view from CommandResult, so children of any other result type come
		// back as null entries.
		return getTheResults(RelationshipResult.class);
	}

	public void setTheResults(RelationshipResult[] theResults)
	{
		// The parameter type is narrowed so that only relationship results can be stored, which
		// keeps the typed view on its fast path.
		super.setTheResults(theResults);
	}
}
