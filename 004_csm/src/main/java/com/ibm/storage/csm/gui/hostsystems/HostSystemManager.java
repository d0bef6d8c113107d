package com.ibm.storage.csm.gui.hostsystems;
public class HostSystemManager {
}
