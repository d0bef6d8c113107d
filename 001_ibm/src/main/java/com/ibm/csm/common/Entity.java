package com.ibm.csm.common;

import java.io.Serializable;

/**
 * An entry of the element catalog: an element (box, pool, LSS, volume ...) or a site location.
 */
public interface Entity extends Serializable
{
}
