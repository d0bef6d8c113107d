package com.ibm.csm.common.policy;

/**
 * An operation the server runs on a session outside the copy rules, e.g. an Open HyperSwap
 * recover; it names the command action it stands for.
 */
public interface IOperation
{
	public String getCommandActionName();
}
