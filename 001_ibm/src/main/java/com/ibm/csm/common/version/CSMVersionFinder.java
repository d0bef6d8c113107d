package com.ibm.csm.common.version;

public class CSMVersionFinder {
}
