package com.ibm.csm.common.options;

/**
 * The result of validating an option: this class itself means valid, its subclasses say what is
 * wrong.
 */
public class OptionsValidity
{
}
