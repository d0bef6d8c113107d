package com.ibm.csm.common.net;

public class HostPort implements java.io.Serializable {
}
