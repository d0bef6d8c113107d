package com.ibm.csm.common.hw.base.pst;

public class PSTCopierSource {
}
