package com.ibm.csm.common.hw.base.xiv;

public class XIVMirror {
}
