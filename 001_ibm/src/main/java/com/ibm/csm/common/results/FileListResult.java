/*
 * Pairs a list of files with a map from each file to its size. The map is keyed by File, which
 * compares by path, so a size is found only for a File with the same path. Neither collection is
 * in the inherited JSON map; both start empty and are replaced whole by the setters.
 */
package com.ibm.csm.common.results;

import com.ibm.csm.common.hw.base.Capacity;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The files (database backups) a query found, with the size of each.
 */
public class FileListResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private List<File> files = new java.util.ArrayList<File>();
	private Map<File, Capacity> capacities = new HashMap<File, Capacity>();

	public FileListResult()
	{
		super();
	}

	public FileListResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public List<File> getFiles()
	{
		return files;
	}

	public void setFiles(List<File> files)
	{
		this.files = files;
	}

	public Map<File, Capacity> getCapacities()
	{
		return capacities;
	}

	public void setCapacities(Map<File, Capacity> capacities)
	{
		this.capacities = capacities;
	}
}
