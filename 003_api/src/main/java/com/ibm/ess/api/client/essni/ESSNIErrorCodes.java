/*
 * Turns an ESSNI server exception into one of the string keys declared here.
 * getESSNIInsertForException matches the exception's exact runtime class name against three
 * exception types and hands it to a handler that switches on its numeric code. Anything else gives
 * ESSNI_UNKNOWN_ERROR.
 */
package com.ibm.ess.api.client.essni;

import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableStorageServerException;

public class ESSNIErrorCodes {
	// NIUnauthorizedServerException
	public static final String ESSNI_UNKNOWN_ERROR = "ESSNI_UNKNOWN_ERROR";
	public static final String ESSNI_COMMAND_NOT_AUTHORIZED = "ESSNI_COMMAND_NOT_AUTHORIZED";
	public static final String ESSNI_PASSWORD_EXPIRED = "ESSNI_PASSWORD_EXPIRED";
	public static final String ESSNI_NEW_ACCOUNT_PWD_EXPIRED = "ESSNI_NEW_ACCOUNT_PWD_EXPIRED";

	// NIUnavailableServerException
	public static final String ESSNI_DISCONNECTED = "ESSNI_DISCONNECTED";
	public static final String ESSNI_MAX_CLIENTS = "ESSNI_MAX_CLIENTS";
	public static final String ESSNI_REFUSED = "ESSNI_REFUSED";

	// NIUnavailableStorageServerException
	public static final String ESSNI_STORAGE_SERVER_UNAVAILABLE = "ESSNI_STORAGE_SERVER_UNAVAILABLE";

	private static String handleNIUnauthorizedServerException(
			NIUnauthorizedServerException ex) {
		// Unlike the unavailable handler, this reads getCode rather than getReasonCode; for
		// example, code 2 yields ESSNI_PASSWORD_EXPIRED, while 0 or any code above 3 yields
		// ESSNI_UNKNOWN_ERROR.
		switch (ex.getCode()) {
		case 1:
			return ESSNI_COMMAND_NOT_AUTHORIZED;
		case 2:
			return ESSNI_PASSWORD_EXPIRED;
		case 3:
			return ESSNI_NEW_ACCOUNT_PWD_EXPIRED;
		default:
			return ESSNI_UNKNOWN_ERROR;

		}
	}

	private static String handleNIUnavailableServerException(
			NIUnavailableServerException ex) {
		switch (ex.getReasonCode()) {
		case 1:
			return ESSNI_MAX_CLIENTS;
		case 2:
			return ESSNI_REFUSED;
		case 3:
			return ESSNI_DISCONNECTED;
		// Reason code 4 maps to the storage-server key, so a plain unavailable-server exception
		// can report ESSNI_STORAGE_SERVER_UNAVAILABLE too.
		case 4:
			return ESSNI_STORAGE_SERVER_UNAVAILABLE;
		default:
			return ESSNI_UNKNOWN_ERROR;
		}

	}

	private static String handleNIUnavailableStorageServerException(
			NIUnavailableStorageServerException ex) {
		// The storage-server exception is a subtype of the unavailable-server exception, so it
		// shares the same reason-code table.
		return handleNIUnavailableServerException(ex);
	}

	public static String getESSNIInsertForException(NIServerException ex) {
		// Matching is by exact class name, so a subclass of a listed type is not recognised and
		// falls through to ESSNI_UNKNOWN_ERROR; a null argument throws NullPointerException here.
		String clazzName = ex.getClass().getName();
		if (same(NIUnauthorizedServerException.class, clazzName)) {
			return handleNIUnauthorizedServerException((NIUnauthorizedServerException) ex);
		} else if (same(NIUnavailableServerException.class, clazzName)) {
			return handleNIUnavailableServerException((NIUnavailableServerException) ex);
		} else if (same(NIUnavailableStorageServerException.class, clazzName)) {
			return handleNIUnavailableStorageServerException((NIUnavailableStorageServerException) ex);
		}
		return ESSNI_UNKNOWN_ERROR;
	}

	private static boolean same(Class clazz, String clazzName) {
		return clazz.getName().equals(clazzName);
	}

}
