package com.ibm.csm.common.ldap;

public class LDAPConfiguration implements java.io.Serializable {
}
