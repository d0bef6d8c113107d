/*
 * Holds a sign-in result that may carry a principal, set through a constructor or the setter. Its
 * JSON form extends the CmdResult map with a user entry.
 */
package com.ibm.csm.common.results;

import com.ibm.csm.common.security.CSMPrincipal;
import java.util.Map;

/**
 * The result of signing in a user: the principal of the user when it succeeded.
 */
public class AuthenticationResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private CSMPrincipal principal;

	public AuthenticationResult()
	{
		super();
	}

	public AuthenticationResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public CSMPrincipal getPrincipal()
	{
		return principal;
	}

	public void setPrincipal(CSMPrincipal principal)
	{
		this.principal = principal;
	}

	public AuthenticationResult(String msgKey, String[] inserts, CSMPrincipal principal)
	{
		super(msgKey, inserts);
		this.principal = principal;
	}

	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		// Only the principal's name goes into the map, not the principal itself. Without a
		// principal the user entry is still present, with a null value.
		map.put("user", (principal == null) ? null : principal.getName());
		return map;
	}
}
