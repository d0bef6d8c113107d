/*
 * Common result type: a message key, inserts and a base date, with a result type derived from the
 * key. Every constructor funnels into the three-argument one, which goes through setMsgKey, so the
 * type matches the key at creation. setResultType can override the type later, but a later
 * setMsgKey resets it. Subclasses extend buildJSONMap and additionalToString rather than replacing
 * these base fields.
 */
package com.ibm.csm.common.results;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The result of a command or query handed back to the callers of the server: a message id, the
 * inserts of its message and the time stamp of the result. The last letter of the message id tells
 * the result type: I (informational, success) gives 0, W (warning) gives 1, E (error) gives 2.
 */
public class CmdResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Result type of a successful (informational) result */
	public static final int INFORMATIONAL = 0;
	/** Result type of a warning */
	public static final int WARNING = 1;
	/** Result type of an error */
	public static final int ERROR = 2;

	private String msgKey;
	private String[] inserts;
	private Date baseDate;
	/**
	 * setMsgKey recomputes this field, so call setResultType after setMsgKey if an override must
	 * survive.
	 */
	private int resultType = INFORMATIONAL;

	public CmdResult()
	{
		// No key gives an informational result with no inserts, stamped with the current time.
		this(null, new String[0], new Date());
	}

	public CmdResult(String msgKey, String[] inserts)
	{
		this(msgKey, inserts, new Date());
	}

	public CmdResult(String msgKey, String[] inserts, Date baseDate)
	{
		setMsgKey(msgKey);
		// Null inserts become an empty array, so idAndInserts and the JSON map never see null. A
		// non-null array is kept as passed, not copied.
		this.inserts = (inserts == null) ? new String[0] : inserts;
		this.baseDate = baseDate;
	}

	/**
	 * The result type that the last letter of a message id gives: 0 for I (or no id), 1 for W,
	 * 2 for E.
	 */
	public static int parseResultType(String msgKey)
	{
		if (msgKey == null || msgKey.length() == 0)
			return INFORMATIONAL;
		// Only the last character counts, case-insensitively. "IWNR6021W" gives 1, "X123e" gives
		// 2, and any other letter or digit gives 0.
		switch (Character.toUpperCase(msgKey.charAt(msgKey.length() - 1)))
		{
			case 'W':
				return WARNING;
			case 'E':
				return ERROR;
			default:
				return INFORMATIONAL;
		}
	}

	public String getMsgKey()
	{
		return msgKey;
	}

	/**
	 * Sets the message id and the result type its last letter tells.
	 */
	public void setMsgKey(String msgKey)
	{
		this.msgKey = msgKey;
		this.resultType = parseResultType(msgKey);
	}

	public String[] getInserts()
	{
		return inserts;
	}

	public void setInserts(String[] inserts)
	{
		this.inserts = (inserts == null) ? new String[0] : inserts;
	}

	public Date getBaseDate()
	{
		return baseDate;
	}

	public void setBaseDate(Date baseDate)
	{
		this.baseDate = baseDate;
	}

	public int getResultType()
	{
		return resultType;
	}

	public void setResultType(int resultType)
	{
		// Leaves the key unchanged, so type and key can disagree until the next setMsgKey.
		this.resultType = resultType;
	}

	public boolean isSuccessful()
	{
		return resultType == INFORMATIONAL;
	}

	public boolean isWarning()
	{
		return resultType == WARNING;
	}

	public boolean isError()
	{
		return resultType == ERROR;
	}

	/**
	 * @return true when this result carries the given message id
	 */
	public boolean isMessage(String key)
	{
		// A result without a key matches no key, not even null.
		return msgKey != null && msgKey.equals(key);
	}

	/**
	 * The fields of this result for its JSON form: message id, time stamp and inserts. Subclasses
	 * add their own fields.
	 */
	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("msg", msgKey);
		// A missing date is written as 0, so the timestamp entry is always a number.
		map.put("timestamp", (baseDate == null) ? 0L : baseDate.getTime());
		// The inserts array itself is put into the map, not a copy.
		map.put("inserts", inserts);
		return map;
	}

	/**
	 * The message text of this result, read from the named resource bundle and filled with the
	 * inserts. Without the bundle or the message the id and its inserts are given.
	 */
	public String toString(String bundleName)
	{
		String text = null;
		if (bundleName != null && msgKey != null)
		{
			try
			{
				// getBundle throws MissingResourceException for a missing bundle and getString
				// throws it for a missing key. Both land in the catch below and fall back to
				// idAndInserts.
				text = ResourceBundle.getBundle(bundleName).getString(msgKey);
			}
			catch (MissingResourceException e)
			{
				text = null;
			}
		}
		if (text == null)
			return idAndInserts();
		// MessageFormat fills {0}, {1} and so on with the inserts by position. Text "copy of {0}"
		// with insert "rp1" gives "KEY copy of rp1". Single quotes in the bundle text act as
		// MessageFormat quoting, and additionalToString is not appended on this path.
		return msgKey + " " + MessageFormat.format(text, (Object[]) inserts);
	}

	/**
	 * Hook for subclasses that add details to the text form.
	 */
	protected String additionalToString()
	{
		// Empty by default, so idAndInserts then adds nothing after the bracket.
		return "";
	}

	public String toString()
	{
		return idAndInserts();
	}

	private String idAndInserts()
	{
		// Key "K" with inserts a and b gives "K [a, b]", followed by a space and the extra text
		// when additionalToString returns some. A null key prints as null.
		StringBuffer text = new StringBuffer();
		text.append(msgKey).append(" [");
		for (int i = 0; i < inserts.length; i++)
		{
			if (i > 0)
				text.append(", ");
			text.append(inserts[i]);
		}
		text.append(']');
		String more = additionalToString();
		if (more != null && more.length() > 0)
			text.append(' ').append(more);
		return text.toString();
	}
}
