package com.ibm.csm.common.version;

public class ComponentVersion implements java.io.Serializable {
}
