/*
 * Writes each trace, error or exception message to standard output as one line starting with a
 * bracketed timestamp and the message type. Error and exception text is wrapped in "!!!" markers,
 * and exception output adds one tab-indented line per stack frame.
 */
package com.ibm.csm.cloudscape;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StdOutLogger implements ILogger {
	private final static String TRACE = "TRACE";
	private final static String ERROR = "ERROR";
	/**
	 * Falls back to "\n" when the system property is not set.
	 */
	private final static String NEWLINE = System.getProperty("line.separator", "\n");
	public void trace(String message) {
		recordMessage(TRACE, message);
	}

	public void error(String message) {
		recordMessage(ERROR,"!!!"+message+"!!!");
	}

	public void exception(String message, Throwable exception) {
		//Make sure exception is traced as an error
		StringBuffer buf = new StringBuffer("!!!").append(message).append("!!!");
		buf.append(exception.getMessage());
		buf.append(NEWLINE);
		StackTraceElement [] stackTrace = exception.getStackTrace();
		for(int i=0; i < stackTrace.length; i++){
			// Each frame shows only the class name, "():" and the line number, which is negative
			// when the frame has none.
			buf.append("\t").append(stackTrace[i].getClassName())
							.append("():").append(stackTrace[i].getLineNumber()).append(NEWLINE);
		}
		recordMessage(ERROR,buf.toString());
	}
	
	protected String getCurrentTime(){
		Date now = new Date();
		// Uses the default locale's pattern, and a new formatter is built on each call.
		SimpleDateFormat sdf = new SimpleDateFormat();
		return sdf.format(now);
	}
	
	protected void recordMessage(String msgType, String message){
		System.out.println("["+getCurrentTime()+"] "+msgType+" "+message);
	}
}
