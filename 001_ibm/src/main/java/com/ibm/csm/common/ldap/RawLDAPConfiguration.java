/*
 * Wraps registry XML, kept final as given, on top of the ordinary fields, and changes only what
 * counts as complete.
 */
package com.ibm.csm.common.ldap;

/**
 * An LDAP configuration given as the XML of the registry itself. Its fields are filled as far as
 * the XML could be read; a custom one is stored as its XML stands.
 */
public class RawLDAPConfiguration extends LDAPConfiguration
{
	private static final long serialVersionUID = 1L;

	private final String xml;

	public RawLDAPConfiguration(String xml)
	{
		this.xml = xml;
	}

	public String getXml()
	{
		return xml;
	}

	/**
	 * A custom configuration, or one of which no field was read, is complete when it has XML; any
	 * other is complete when its fields are.
	 */
	@Override
	public boolean isComplete()
	{
		// Example: a custom configuration whose XML is only spaces is incomplete, even if all its
		// fields are filled.
		if (isCustom() || getHosts().isEmpty()) {
			return xml != null && xml.trim().length() > 0;
		}
		return super.isComplete();
	}
}
