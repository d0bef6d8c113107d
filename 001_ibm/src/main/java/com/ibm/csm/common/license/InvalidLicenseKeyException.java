package com.ibm.csm.common.license;

public class InvalidLicenseKeyException extends Exception {
}
