package com.ibm.csm.server.diagnostics;

public class DiagnosticsPackager {
}
