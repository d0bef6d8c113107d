package com.ibm.storage.csm.system;
public class SessionHandler {
}
