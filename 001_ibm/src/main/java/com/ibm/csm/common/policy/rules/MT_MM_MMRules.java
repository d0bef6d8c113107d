package com.ibm.csm.common.policy.rules;

public class MT_MM_MMRules {
}
