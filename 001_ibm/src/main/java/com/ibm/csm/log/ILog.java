/*
 * Logging contract. Every method takes the calling object and the method name to tag its output.
 * The key methods add a session name, the infoLines overloads add extra lines, and the message
 * overloads take either a catalog key with optional inserts or a CmdResult. The boolean queries
 * report whether each level is on, which lets a caller test a level before building the text to
 * log.
 */
package com.ibm.csm.log;

import com.ibm.csm.common.results.CmdResult;

/**
 * The logging interface of the server and the GUI: entry and exit tracing, text at each level,
 * messages from the message catalog, and the key events of a session.
 */
public interface ILog {

	void entry(Object obj, String method);

	void entry(Object obj, String method, String parm);

	void entry(Object obj, String method, Object[] parms);

	void exit(Object obj, String method);

	void exit(Object obj, String method, Object returnValue);

	void keyEntry(Object obj, String method, String parm, String sessionName);

	void keyExit(Object obj, String method, String sessionName);

	void keyExit(Object obj, String method, Object returnValue, String sessionName);

	void keyEvent(Object obj, String method, String text, String sessionName);

	void keyEvent(Object obj, String method, String text, String[] infoLines, String sessionName);

	void exception(Object obj, String method, Throwable throwable);

	void trace(Object obj, String method, String text);

	void trace(Object obj, String method, String text, String[] infoLines);

	void debug(Object obj, String method, String text);

	void fatal(Object obj, String method, String text);

	void error(Object obj, String method, String text);

	void error(Object obj, String method, String text, String[] infoLines);

	void warning(Object obj, String method, String text);

	void info(Object obj, String method, String text);

	void info(Object obj, String method, String text, String[] infoLines);

	void message(Object obj, String method, String msgKey);

	void message(Object obj, String method, String msgKey, String[] inserts);

	void message(Object obj, String method, CmdResult cmdResult);

	boolean isLogging();

	boolean isDebug();

	boolean isTrace();

	boolean isFatal();

	boolean isWarning();

	boolean isError();

	boolean isInfo();

	boolean isEntryExit();
}
