package com.ibm.csm.server.session.polling;

public class RemoteCopyProgressMonitor {
}
