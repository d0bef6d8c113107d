package com.ibm.storage.csm.system;
public class CSMSystem {
	public SessionHandler sessHandler;
	public static CSMSystem getInstance() { return null; }
	public static com.ibm.storage.csm.gui.hw.HWManager getHWManager() { return null; }
	public static com.ibm.storage.csm.gui.tasks.TaskManager getTaskManager() { return null; }
	public static com.ibm.storage.csm.gui.hostsystems.HostSystemManager getHostSystemManager() { return null; }
	public static DiagnosticsManager getDiagnosticsManager() { return null; }
}
