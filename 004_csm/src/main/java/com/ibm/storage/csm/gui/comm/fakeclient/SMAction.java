package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;

import java.security.PrivilegedAction;

public abstract class SMAction<T> implements PrivilegedAction<T> {
    @Override
    public T run() {
        try {
            return call();
        } catch (CSMException e) {
            // A CSMException from call() is swallowed here; callers receive null instead.
            return null;
        }
    }

    public abstract T call() throws CSMException;
}
