/*
 * Holds a tabular history: header holds the column names, and each line maps a column name to its
 * value. Both lists start empty and can be replaced. buildJSONMap adds them to the parent's map
 * under header and lines.
 */
package com.ibm.csm.common.results;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The history of a session read from the database: the column names and one map per row.
 */
public class ExportHistoryCmdResult extends RMCmdResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * The getters return these lists themselves, so callers may fill them in place instead of
	 * calling the setters.
	 */
	private List<String> header = new ArrayList<String>();
	private List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();

	public ExportHistoryCmdResult()
	{
		super();
	}

	public ExportHistoryCmdResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public List<String> getHeader()
	{
		return header;
	}

	public void setHeader(List<String> header)
	{
		this.header = header;
	}

	public List<Map<String, Object>> getLines()
	{
		return lines;
	}

	public void setLines(List<Map<String, Object>> lines)
	{
		this.lines = lines;
	}

	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		// The lists go into the map by reference; after a setter was given null, the entry is
		// null.
		map.put("header", header);
		map.put("lines", lines);
		return map;
	}
}
