package com.ibm.csm.server.license;

public class LicenseChecker {
}
