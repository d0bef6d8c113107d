package com.ibm.csm.common.ldap;

public class RawLDAPConfiguration extends LDAPConfiguration {
}
