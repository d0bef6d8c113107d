/*
 * Has no members, so implementing it brings in no constants or methods.
 */
package com.ibm.ess.api.tools;

public interface ReturnCodeConstants {
}
