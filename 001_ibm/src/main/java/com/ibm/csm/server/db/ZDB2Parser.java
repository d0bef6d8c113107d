/*
 * Empty public class; it declares no fields and no methods.
 */
package com.ibm.csm.server.db;

public class ZDB2Parser {
}
