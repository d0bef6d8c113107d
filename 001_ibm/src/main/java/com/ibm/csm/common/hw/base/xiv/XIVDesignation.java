/*
 * Lists the designations a mirror peer can have; XIVContinuousRelationship holds one as its source
 * designation.
 */
package com.ibm.csm.common.hw.base.xiv;

/**
 * The designation of a peer of an XIV mirror.
 */
public enum XIVDesignation
{
	Primary, Secondary
}
