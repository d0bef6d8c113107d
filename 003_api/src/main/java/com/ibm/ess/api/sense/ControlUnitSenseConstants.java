/*
 * Empty interface; it declares no constants, so implementing it adds nothing.
 */
package com.ibm.ess.api.sense;

public interface ControlUnitSenseConstants {
}
