package com.ibm.csm.common.license;

public class LicenseResult extends com.ibm.csm.common.results.CmdResult {
}
