/*
 * Holds the outcome of an operation: a typed result value, a success flag, a return code, a
 * message and a cause. Every constructor ends in the five-argument one. When no return code is
 * given, it is 0 for success and -1 for failure. When only an exception is given, the message is
 * taken from it. Fields are set once at construction and only read afterwards.
 */
package com.ibm.csm.server.util;

/**
 * Standard result handling supporting such things as successful status, result data, messages, return codes, exceptions.
 *
 */
public class Result<T>
{
	private T result;
	private boolean success;
	private String message;
	private int returnCode;
	private Throwable exception;

	public Result()
	{
	    // An empty success has a null result, code 0, and no message or exception.
	    this(null, true, 0, null, null);
	}

	public Result(T result)
	{
	    this(result, true, 0, null, null);
	}

	public Result(T result, boolean success)
	{
	    // For example, new Result<>(x, false) gets return code -1.
	    this(result, success, (success ? 0 : -1), null, null);
	}

	public Result(T result, boolean success, int returnCode)
	{
	    this(result, success, returnCode, null, null);
	}

	public Result(T result, boolean success, int returnCode, Throwable exception)
	{
	    // The message is the exception's own message, or null when there is no exception.
	    this(result, success, returnCode, (exception == null ? null : exception.getMessage()), exception);
	}

    public Result(T result, boolean success, Throwable exception)
    {
        this(result, success, (success ? 0 : -1), (exception == null ? null : exception.getMessage()), exception);
    }

    public Result(T result, boolean success, String message)
    {
        this(result, success, (success ? 0 : -1), message);
    }

    public Result(T result, boolean success, String message, Throwable exception)
    {
        this(result, success, (success ? 0 : -1), message, exception);
    }

    public Result(T result, boolean success, int returnCode, String message)
    {
        this(result, success, returnCode, message, null);
    }

	public Result(T result, boolean success, int returnCode, String message, Throwable exception)
	{
		this.result = result;
		this.success = success;
		this.returnCode = returnCode;
		this.message = message;
		this.exception = exception;
	}

	public boolean isSuccessful()
	{
		return success;
	}

	public T getResult()
	{
		return result;
	}

	public int getReturnCode()
	{
		return returnCode;
	}

	public String getMessage()
	{
		return message;
	}

	public Throwable getException()
	{
		return exception;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("Result<");
		builder.append(result);
		builder.append(", ");
		builder.append(success);
		builder.append(", ");
		builder.append(returnCode);
		builder.append(", ");
		builder.append(message);
		builder.append(", ");
		// Only the exception's class name is printed, not its message or stack trace.
		builder.append(exception == null ? "null" : exception.getClass().getName());
		builder.append(">");
		return builder.toString();
	}
}
