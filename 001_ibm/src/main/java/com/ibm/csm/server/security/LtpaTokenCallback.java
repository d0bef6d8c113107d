/*
 * Holds one LTPA token string that a callback handler fills in with setLtpaToken and a login
 * module reads back with getLtpaToken; it stays null until set.
 */
package com.ibm.csm.server.security;

import javax.security.auth.callback.Callback;

public class LtpaTokenCallback implements Callback {

    private String ltpaToken = null;
    
    public LtpaTokenCallback() {
    }
    
    /**
     * @return the token
     */
    public String getLtpaToken() {
        return ltpaToken;
    }

    /**
     * @param token the token value
     */
    public void setLtpaToken(String token) {
        this.ltpaToken = token;
    }
}
