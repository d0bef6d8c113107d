/*
 * A JAAS callback that carries the client certificate from the handler back to the login module
 * that asked for it.
 */
package com.ibm.csm.server.security;

import java.security.cert.Certificate;

import javax.security.auth.callback.Callback;

/**
 * Asks the callback handler for the client certificate a user logs in with.
 */
public class CertificateCallback implements Callback {

    /**
     * Stays null until a handler sets it.
     */
    private Certificate certificate = null;

    public CertificateCallback() {
    }

    /**
     * @return the certificate, or null if the handler has none
     */
    public Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }
}
