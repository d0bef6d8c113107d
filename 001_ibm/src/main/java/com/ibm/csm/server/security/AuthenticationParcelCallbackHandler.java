/*
 * Answers JAAS callbacks by copying the matching field of one AuthenticationParcel into each
 * callback: name, password, LTPA token or certificate. The handler holds the parcel for its whole
 * life and never changes it, so it can be passed to a login context as is.
 */
package com.ibm.csm.server.security;

import com.ibm.csm.common.communication.AuthenticationParcel;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the login modules' callbacks from the authentication parcel a client sent: the user
 * name and password, the LTPA token, or the certificate. What the parcel does not hold is answered
 * with null.
 */
public class AuthenticationParcelCallbackHandler implements CallbackHandler {

    private final AuthenticationParcel authParcel;

    public AuthenticationParcelCallbackHandler(AuthenticationParcel authParcel) {
        this.authParcel = authParcel;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        // Callbacks are filled in array order. Whatever the parcel returns is set as it is,
        // including null.
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(authParcel.getUsername());
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(authParcel.getPassword());
            } else if (callback instanceof LtpaTokenCallback) {
                ((LtpaTokenCallback) callback).setLtpaToken(authParcel.getToken());
            } else if (callback instanceof CertificateCallback) {
                ((CertificateCallback) callback).setCertificate(authParcel.getCertificate());
            } else {
                // Throwing on the first unknown callback stops the loop, but any callbacks before
                // it in the array have already been filled.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
