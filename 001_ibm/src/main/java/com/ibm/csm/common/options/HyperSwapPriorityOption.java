/*
 * Holds a fixed site count, a priority list of sites and a flag that lets z/OS pick the swap
 * target, and validateOptions checks the list against the count.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The order of the sites a multi-target HyperSwap swaps to, or whether z/OS chooses the target.
 */
public class HyperSwapPriorityOption extends Options
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "HyperSwapPriorityOption";

	private final int numSites;
	/**
	 * Starts empty, so validation fails until a list is set, unless numSites is 0.
	 */
	private List<String> sitesInPriorityOrder = new ArrayList<String>();
	private boolean allowIOSToDetermineTargetSite = true;

	@JsonCreator
	public HyperSwapPriorityOption(@JsonProperty("numSites") int numSites)
	{
		super(NAME, null);
		this.numSites = numSites;
	}

	public List<String> getSitesInPriorityOrder()
	{
		return sitesInPriorityOrder;
	}

	public void setSitesInPriorityOrder(List<String> sites)
	{
		this.sitesInPriorityOrder = new ArrayList<String>(sites);
	}

	public boolean isAllowIOSToDetermineTargetSite()
	{
		return allowIOSToDetermineTargetSite;
	}

	public void setAllowIOSToDetermineTargetSite(Boolean allow)
	{
		this.allowIOSToDetermineTargetSite = allow.booleanValue();
	}

	/** The list must name each site once. */
	public OptionsValidity validateOptions()
	{
		// Both the size and the number of distinct sites must equal numSites: with numSites 3,
		// [H1, H2, H2] has size 3 but only 2 distinct sites, so it is rejected with the list as
		// the conflicting values.
		if (sitesInPriorityOrder.size() != numSites || new java.util.HashSet<String>(sitesInPriorityOrder).size() != numSites)
			return new OptionsInvalidCombination(sitesInPriorityOrder.toArray(new String[0]));
		return super.validateOptions();
	}
}
