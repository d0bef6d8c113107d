package com.ibm.storage.csm.gui.filter;

/**
 * FlashCopy filter: the base rules of Filter, which keep the roles of a FlashCopy session on one
 * storage system; subclasses add the rules of a device family.
 */
public class FCFilter extends Filter {
}
