package com.ibm.csm.server.session.driver;

public class SVCFCDriver extends SVCBaseDriver {
}
