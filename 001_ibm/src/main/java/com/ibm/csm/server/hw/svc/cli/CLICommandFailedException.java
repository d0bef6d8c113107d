/*
 * Checked exception for a failed CLI command, built from a message, a CliResult's message, or a
 * message plus cause.
 */
package com.ibm.csm.server.hw.svc.cli;

import com.ibm.svc.cli.api.CliResult;

public class CLICommandFailedException extends Exception {
    private static final long serialVersionUID = 1;

    /**
     * Copies only the result's message; passing null throws NullPointerException.
     */
    public CLICommandFailedException(CliResult cliResult) {
        this(cliResult.getMessage());
    }

    public CLICommandFailedException(String message) {
        super(message);
    }

    public CLICommandFailedException(String message, Throwable clause) {
        super(message, clause);
    }
}
