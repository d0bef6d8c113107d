package com.ibm.csm.common.policy;

public class SequenceOptions {
}
