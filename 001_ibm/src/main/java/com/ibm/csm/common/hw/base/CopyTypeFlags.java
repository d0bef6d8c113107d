/*
 * Holds a command number together with a sorted, duplicate-free set of option numbers that callers
 * add, remove, test and read back as an int array.
 */
package com.ibm.csm.common.hw.base;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * The flags of a hardware command: the command number and the set of its option numbers.
 */
public class CopyTypeFlags implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int command;
	/**
	 * The TreeSet keeps options sorted and unique, so getAllOptionsArray returns them in ascending
	 * order and adding an option twice has no effect.
	 */
	private final Set<Integer> options = new TreeSet<Integer>();

	public CopyTypeFlags(int command)
	{
		this.command = command;
	}

	public CopyTypeFlags(int command, int[] options)
	{
		this.command = command;
		// A null array gives flags with no options.
		if (options != null)
		{
			for (int option : options)
			{
				this.options.add(option);
			}
		}
	}

	public int getCommand()
	{
		return command;
	}

	public boolean isCommand(int command)
	{
		return this.command == command;
	}

	public void addOption(int option)
	{
		options.add(option);
	}

	public void removeOption(int option)
	{
		// The int is boxed and passed to Set.remove(Object), so the call removes that option
		// value, not an element at an index.
		options.remove(option);
	}

	public boolean hasOption(int option)
	{
		return options.contains(option);
	}

	/**
	 * @return the options in ascending order
	 */
	public int[] getAllOptionsArray()
	{
		int[] all = new int[options.size()];
		int i = 0;
		for (Integer option : options)
		{
			all[i++] = option;
		}
		return all;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[command=" + command + ", options=" + Arrays.toString(getAllOptionsArray()) + "]";
	}
}
