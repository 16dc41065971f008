// Stand-in for FirebaseUI Auth's IdpResponse: the identity provider's answer for the local account.
package com.firebase.ui.auth;

public class IdpResponse {
    private final String idpToken;

    IdpResponse(String idpToken) {
        this.idpToken = idpToken;
    }

    public String getIdpToken() {
        return idpToken;
    }
}
