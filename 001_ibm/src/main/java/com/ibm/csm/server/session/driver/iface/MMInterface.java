package com.ibm.csm.server.session.driver.iface;

public interface MMInterface {
}
