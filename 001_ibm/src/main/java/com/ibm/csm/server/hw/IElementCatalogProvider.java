/*
 * Lets callers obtain an ECMgr from any implementing object.
 */
package com.ibm.csm.server.hw;

import com.ibm.csm.server.ec.ECMgr;

public interface IElementCatalogProvider
{
	public ECMgr getElementProvider();
}
