/*
 * Captures a snapshot of every live thread's stack with Thread.getAllStackTraces and formats each
 * thread as a header line (name, ID and state) followed by one " at " line per frame. It writes
 * the text through the inherited writeToFile and returns the same text.
 */
package com.ibm.csm.server.diagnostics;

import java.util.Map;

public class StackTraceDiagnosticsProvider extends ConfigurationDiagnostics {
	
	private static final String fileName = "logs/CSM/StackTrace.log";
	
	public StackTraceDiagnosticsProvider() throws ConfigurationDiagnosticsException {
		super(fileName);
	}

	public String collectStackTraces() throws ConfigurationDiagnosticsException {

        StringBuilder sb = new StringBuilder();
        
        Map<Thread,StackTraceElement[]> map = Thread.getAllStackTraces();
        
        for (Map.Entry<Thread,StackTraceElement[]> entry : map.entrySet() )
        {
        	Thread t = entry.getKey();
        	sb.append("Thread: \"" + t.getName() + "\", ID: " + t.getId() + ", state: " + t.getState() + "\n" );
        	
        	for (StackTraceElement ste : entry.getValue()) {
        		sb.append(" at " + ste.toString() + "\n");
        	}	
        	// The blank line separates one thread's block from the next.
        	sb.append("\n");
        }
        
        writeToFile(sb);
        
        return sb.toString();
    }
	
}
