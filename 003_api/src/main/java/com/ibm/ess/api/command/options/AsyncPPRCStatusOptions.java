/*
 * Empty interface; it declares no methods or constants to implement.
 */
package com.ibm.ess.api.command.options;

public interface AsyncPPRCStatusOptions {
}
