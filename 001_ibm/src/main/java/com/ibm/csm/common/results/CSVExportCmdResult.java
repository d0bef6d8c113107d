/*
 * Holds the name and line count of the written export file; both stay unset (null and 0) until
 * their setters run. buildJSONMap takes the parent's map and adds filename and lines, with the
 * count boxed as an Integer.
 */
package com.ibm.csm.common.results;

import java.util.Map;

/**
 * The result of exporting session data to a CSV file: the file written and its number of lines.
 */
public class CSVExportCmdResult extends RMCmdResult
{
	private static final long serialVersionUID = 1L;

	private String fileName;
	private int lines;

	public CSVExportCmdResult()
	{
		super();
	}

	public CSVExportCmdResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public int getLines()
	{
		return lines;
	}

	public void setLines(int lines)
	{
		this.lines = lines;
	}

	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		map.put("filename", fileName);
		map.put("lines", lines);
		return map;
	}
}
