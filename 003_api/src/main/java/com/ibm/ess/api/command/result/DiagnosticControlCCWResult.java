/*
 * Wraps the return code and optional response bytes of a diagnostic control command, and renders
 * them as text for logging.
 */
package com.ibm.ess.api.command.result;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.tools.ByteArrayConverter;

public class DiagnosticControlCCWResult extends CCWReturn {

	private static final long serialVersionUID = 1L;

	public DiagnosticControlCCWResult(int returnCode) {
		super(returnCode);
	}
	
	public DiagnosticControlCCWResult(int returnCode,  byte[] responseBytes) {
		super(returnCode,responseBytes);
	}
	
	public String toString() {
		
		StringBuilder strbuf = new StringBuilder("DiagnosticControlCCWResult: " +  super.getReturnCode());
		// Response data is optional; when it is absent, only the label and return code are
		// printed.
		if ( super.getResponseData() != null)
			strbuf.append( ByteArrayConverter.buildCCWInfoString(super.getResponseData()));
		return strbuf.toString();
			
	}

}
