/*
 * Holds a GUI command result whose message key and inserts come from GUIResult, together with a
 * ready-made XML string that getXMLData returns as stored.
 */
package com.ibm.storage.csm.gui.results;

import com.ibm.csm.common.results.CmdResult;

/**
 * Result returned from GUI commands that will have resulting messages
 * in XML format. 
 */
public class GUIXMLResult extends GUIResult
{
	private static final long serialVersionUID = 1L;
	/**
	 * Starts empty rather than null, so a result built without XML data returns an empty string
	 * from getXMLData until setXMLData is called.
	 */
	private String xmlData = "";
	

	public GUIXMLResult(String msgKey, String[] msgInserts)
	{
		super(msgKey, msgInserts);
	}
	
	/**
	 * @param rmCmdResult
	 */
	public GUIXMLResult(CmdResult rmCmdResult) 
	{
		super(rmCmdResult);
	}
	
	/**
	 * @param rmCmdResult
	 * @param xmldata
	 */
	public GUIXMLResult(CmdResult rmCmdResult, String xmldata)
	{
		super(rmCmdResult);
		xmlData = xmldata;
	}

	/**
	 * @param msgKey
	 * @param msgInserts
	 * @param xmldata
	 */
	public GUIXMLResult(String msgKey, String []msgInserts, String xmldata)
	{
		this(msgKey, msgInserts);
		xmlData = xmldata;
	}

	/**
	 * @param xmlData The xmlData to set.
	 */
	public void setXMLData(String xmlData) 
	{
		this.xmlData = xmlData;
	}
	
	/**
	 * @return Returns the xmlData.
	 */
	public String getXMLData() 
	{
		return xmlData;
	}
}
