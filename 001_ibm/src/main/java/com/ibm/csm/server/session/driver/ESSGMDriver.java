package com.ibm.csm.server.session.driver;

public class ESSGMDriver extends ESSMMDriver {
}
