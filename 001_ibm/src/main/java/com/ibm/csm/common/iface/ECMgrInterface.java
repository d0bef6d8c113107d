/*
 * Declares the element catalog calls: look up elements by a field table or by id, match copy sets
 * for a session type, filter volumes by a nickname mask, set protection flags and list site
 * locations. Every call can throw CSMException.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.results.query.CopySetMatches;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import java.util.Hashtable;

/**
 * The element catalog manager: queries and updates of the elements (storage systems, LSSs, volumes ...) and copy set matching.
 */
public interface ECMgrInterface
{
	ElementCatalogResult getElement(Hashtable<String, ?> field) throws CSMException;

	ElementCatalogResult getElement(String elementID) throws CSMException;

	CopySetMatches getRemoveCopySetMatches(String sessionType, String[] elements) throws CSMException;

	CopySetMatches getCopySetMatches(String sessionType, String[] primaryElements) throws CSMException;

	/**
	 * An overload that also takes a CommandStatusListener; setElementProtection has the same pair
	 * of forms.
	 */
	CopySetMatches getCopySetMatches(String sessionType, String[] elements, CommandStatusListener cmdStatusListener) throws CSMException;

	ElementCatalogResult getVolumeElementsWithMask(String[] controllers, String nicknameMask) throws CSMException;

	/**
	 * Element ids and their protection flags come in as two separate arrays.
	 */
	ElementCatalogResult setElementProtection(String[] elements, boolean[] isProtected) throws CSMException;

	ElementCatalogResult setElementProtection(String[] elements, boolean[] isProtected, CommandStatusListener cmdStatusListener) throws CSMException;

	ElementCatalogResult getSiteLocations() throws CSMException;
}

