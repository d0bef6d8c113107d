package com.ibm.csm.server.session.driver.gm;

public class SharedMasterConfig {
}
