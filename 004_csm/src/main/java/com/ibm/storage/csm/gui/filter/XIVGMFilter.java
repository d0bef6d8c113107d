/*
 * Declares a filter that inherits all behaviour from XIVRemoteCopyFilter, adding nothing.
 */
package com.ibm.storage.csm.gui.filter;

public class XIVGMFilter extends XIVRemoteCopyFilter {
}
