package com.ibm.storage.csm.system;
public class Session {
}
