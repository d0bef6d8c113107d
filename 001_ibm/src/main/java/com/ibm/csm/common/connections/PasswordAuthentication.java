package com.ibm.csm.common.connections;

public class PasswordAuthentication implements java.io.Serializable {
}
