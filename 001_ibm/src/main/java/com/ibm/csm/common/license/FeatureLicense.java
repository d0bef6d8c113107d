package com.ibm.csm.common.license;

public enum FeatureLicense {
}
