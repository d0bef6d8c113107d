/*
 * Carries raw file bytes with a file name and an encoding name, all null until set. The
 * constructors differ only in how key, inserts and date reach CmdResult, and the single-key form
 * uses no inserts. The byte array is kept by reference. buildJSONMap is not overridden, so the
 * data stays out of the JSON map.
 */
package com.ibm.csm.common.results;

import java.util.Date;

/**
 * The contents of a file that a command read or built, with its name and character encoding.
 */
public class FileDataCmdResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private byte[] data;
	private String filename;
	private String encoding;

	public FileDataCmdResult()
	{
		super();
	}

	public FileDataCmdResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public FileDataCmdResult(String msgKey)
	{
		super(msgKey, new String[0]);
	}

	public FileDataCmdResult(String msgKey, String[] inserts, Date baseDate)
	{
		super(msgKey, inserts, baseDate);
	}
}
