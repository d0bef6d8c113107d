/*
 * Exposes a message key and its insert values for later lookup and formatting.
 */
package com.ibm.replication.i18n;

/**
 * Something whose text is a message of the message catalog: its id and the values put into it.
 */
public interface Localizable {

	String getMsgKey();

	String[] getInserts();
}
