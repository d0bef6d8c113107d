package com.ibm.csm.server.session.driver;

public class SVCMMDriver extends SVCBaseDriver {
}
