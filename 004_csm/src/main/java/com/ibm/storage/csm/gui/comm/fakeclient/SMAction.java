package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;

import java.security.PrivilegedAction;

public abstract class SMAction<T> implements PrivilegedAction<T> {
    @Override
    public T run() {
        try {
            return call();
        } catch (CSMException e) {
            // A CSMException from call() reaches the caller of client.cmd unchanged, as the
            // server's exceptions do through the remote client.
            return SMAction.<T, RuntimeException>pass(e);
        }
    }

    public abstract T call() throws CSMException;

    /** Throws e past run(), which may declare no checked exception */
    @SuppressWarnings("unchecked")
    private static <R, E extends Exception> R pass(Exception e) throws E {
        throw (E) e;
    }
}
