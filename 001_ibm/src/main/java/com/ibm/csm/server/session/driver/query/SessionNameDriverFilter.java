package com.ibm.csm.server.session.driver.query;

import com.ibm.csm.server.db.objects.DriverLocal;

/**
 * Simple driver filter that matches a driver against a defined session name.
 */
public class SessionNameDriverFilter implements DriverFilter
{
	private String sessionName;
	private boolean caseSensitive = true;
	
	/**
	 * Constructor.
	 * 
	 * @param sessionName
	 * 
	 * @throws IllegalArgumentException if the session name is 'null'
	 */
	public SessionNameDriverFilter(String sessionName)
	{
		this(sessionName, true);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param sessionName
	 * @param caseSensitive true for case-sensitive matching
	 * 
	 * @throws IllegalArgumentException if the session name is 'null'
	 */
	public SessionNameDriverFilter(String sessionName, boolean caseSensitive)
	{
		if (sessionName == null)
		{
			throw new IllegalArgumentException("Session name cannot be null");
		}
		
		this.sessionName = sessionName;
		this.caseSensitive = caseSensitive;
	}
	
	/**
	 * @return the session name
	 */
	public String getSessionName()
	{
		return sessionName;
	}
	
	@Override
	public boolean accept(DriverLocal driver)
	{
		// A null driver is rejected rather than causing an exception.
		if (driver == null)
		{
			return false;
		}
		
		if (caseSensitive)
		{
			// A driver whose session name is null never matches, since equals(null) is false.
			return sessionName.equals(driver.getSessionName());
		}
		else
		{
			return sessionName.equalsIgnoreCase(driver.getSessionName());
		}
    }
}
