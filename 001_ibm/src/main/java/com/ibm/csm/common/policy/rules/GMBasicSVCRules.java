package com.ibm.csm.common.policy.rules;

public class GMBasicSVCRules {
}
