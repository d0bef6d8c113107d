package com.ibm.csm.common.ldap;

public class LDAPConfigurationResult extends com.ibm.csm.common.results.CmdResult {
}
