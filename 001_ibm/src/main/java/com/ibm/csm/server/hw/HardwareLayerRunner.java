/*
 * Runs one hardware command on its own thread by looking up a public method on the client's
 * runtime class by name and parameter types, then invoking it with the stored arguments. The
 * constructor captures everything the call needs. run() does the lookup and the call and stores
 * the HWCmdResult, and getResult() hands it back. Each lookup or invocation failure that run()
 * catches is logged and replaced by an error result of the requested return type, built by
 * createResult, so callers still receive that type.
 */
package com.ibm.csm.server.hw;

import com.ibm.csm.common.hw.results.HWCmdResult;
import com.ibm.csm.server.log.HWLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HardwareLayerRunner
	extends Thread
{
	private HardwareClient	hardwareClient	= null;
	private String			command			= null;
	/**
	 * Must be an HWCmdResult subclass with an accessible no-argument constructor, because
	 * createResult instantiates it reflectively for error results.
	 */
	private Class			returnType		= null;
	private Class[]			paramTypes		= null;
	private Object[]		parameters		= null;

	// RESULTS
	private HWCmdResult		cmdResult		= null;

	public HardwareLayerRunner(HardwareClient hardwareClient,
		String command,
		Class returnType,
		Class[] paramTypes,
		Object[] parameters)
	{
		this.hardwareClient = hardwareClient;
		this.command = command;
		this.returnType = returnType;
		this.paramTypes = paramTypes;
		this.parameters = parameters;
	}

	/**
	 * Returns null when instantiation fails, so getResult can yield null even after a failed run.
	 */
	private HWCmdResult createResult(String msgKey, String[] inserts)
	{
		HWCmdResult theResult = null;
		try
		{
			theResult = (HWCmdResult)returnType.newInstance();
		}
		catch (InstantiationException ex)
		{
			HWLog.log.exception(this, "createResult(String,String[])", ex);
			return null;
		}
		catch (IllegalAccessException ex)
		{
			HWLog.log.exception(this, "createResult(String,String[])", ex);
			return null;
		}
		theResult.setMsgKey(msgKey);
		theResult.setInserts(inserts);
		return theResult;
	}

	@Override
	public void run()
	{
		Method theMethod = null;
		try
		{
			// getMethod matches only public methods, including inherited ones, and paramTypes must
			// match the declared parameter types exactly.
			theMethod = this.hardwareClient.getClass().getMethod(this.command,
				this.paramTypes);
		}
		catch (java.lang.NoSuchMethodException ex)
		{
			HWLog.log.trace(this, "run()", "NoSuchMethodException: "+this.command+" ["+ex.getMessage()+"]");
			HWLog.log.exception(this, "run()", ex);
			cmdResult = createResult("IWNH1215E",new String[0]);
			return;
		}
		catch (SecurityException ex)
		{
			HWLog.log.trace(this, "run()", "SecurityException: "+this.command+" ["+ex.getMessage()+"]");
			HWLog.log.exception(this, "run()", ex);
			cmdResult = createResult("IWNH1215E",new String[0]);
			return;
		}
		try
		{
			cmdResult = (HWCmdResult)theMethod.invoke(
					this.hardwareClient,
					this.parameters);
		}
		catch (IllegalAccessException ex)
		{
			HWLog.log.trace(this, "run()", "IllegalAccessException: "+this.command+" ["+ex.getMessage()+"]");
			HWLog.log.exception(this, "run()", ex);
			cmdResult = createResult("IWNH1215E",new String[0]);
			return;
		}
		catch (IllegalArgumentException ex)
		{
			HWLog.log.trace(this, "run()", "IllegalArgumentException: "+this.command+" ["+ex.getMessage()+"]");
			HWLog.log.exception(this, "run()", ex);
			cmdResult = createResult("IWNH1215E",new String[0]);
			return;
		}
		catch (InvocationTargetException ex)
		{
			// The command method itself threw here, and its exception is the cause wrapped by ex.
			HWLog.log.trace(this, "run()", "InvocationTargetException: "+this.command+" ["+ex.getMessage()+"]");
			HWLog.log.exception(this, "run()", ex);
			cmdResult = createResult("IWNH1215E",new String[0]);
			return;
		}
		catch (NullPointerException ex)
		{
			HWLog.log.trace(this, "run()", "NullPointerException: "+this.command+" ["+ex.getMessage()+"]");
			HWLog.log.exception(this, "run()", ex);
			cmdResult = this.createResult("IWNH1215E",new String[0]);
			return;
		}
		catch (ExceptionInInitializerError ex)
		{
			HWLog.log.trace(this, "run()", "ExceptionInInitializerError: "+this.command+" ["+ex.getMessage()+"]");
			// Only this case prints the stack trace to standard error instead of passing the error
			// to HWLog.
			ex.printStackTrace();
			cmdResult = this.createResult("IWNH1215E",new String[0]);
			return;
		}
	}

	/**
	 * Null until run has stored a result, so read it after the thread finishes, for example after
	 * join.
	 */
	public HWCmdResult getResult()
	{
		return cmdResult;
	}
}
