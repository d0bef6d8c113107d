/*
 * Bundles the entities an element catalog operation produced with the results of its steps; both
 * arrays start empty and the setters turn null into an empty array, so readers never see null.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.Entity;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ECResult;

/**
 * The result of an element catalog operation: the entities (elements) it found or changed, and
 * the results of its single steps.
 */
public class ElementCatalogResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private Entity[] entities = new Entity[0];
	private ECResult[] ecResults = new ECResult[0];

	public ElementCatalogResult()
	{
		super();
	}

	public ElementCatalogResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	/**
	 * The step-results and entities constructors both pass an empty insert array, so their message
	 * has no inserts, and the other array stays empty.
	 */
	public ElementCatalogResult(String msgKey, ECResult[] ecResults)
	{
		super(msgKey, new String[0]);
		setECResult(ecResults);
	}

	public ElementCatalogResult(String msgKey, Entity[] entities)
	{
		super(msgKey, new String[0]);
		setEntities(entities);
	}

	public Entity[] getEntities()
	{
		return entities;
	}

	public void setEntities(Entity[] entities)
	{
		this.entities = (entities == null) ? new Entity[0] : entities;
	}

	public ECResult[] getECresults()
	{
		return ecResults;
	}

	public void setECResult(ECResult[] ecResults)
	{
		this.ecResults = (ecResults == null) ? new ECResult[0] : ecResults;
	}

	/**
	 * @return true when any step ended in an error
	 */
	public boolean anyErrorMsgs()
	{
		// Stops at the first step that reports an error; null entries are skipped and an empty
		// array gives false.
		for (ECResult r : ecResults)
			if (r != null && r.isError())
				return true;
		return false;
	}
}
