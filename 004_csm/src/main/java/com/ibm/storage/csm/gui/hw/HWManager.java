package com.ibm.storage.csm.gui.hw;
public class HWManager {
}
