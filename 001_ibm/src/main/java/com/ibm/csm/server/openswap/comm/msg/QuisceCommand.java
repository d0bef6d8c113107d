/*
 * Declares an empty public class with no fields or methods.
 */
package com.ibm.csm.server.openswap.comm.msg;

public class QuisceCommand {

}
