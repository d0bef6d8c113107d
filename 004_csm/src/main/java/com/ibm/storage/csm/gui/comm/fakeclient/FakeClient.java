package com.ibm.storage.csm.gui.comm.fakeclient;
public class FakeClient {
}
