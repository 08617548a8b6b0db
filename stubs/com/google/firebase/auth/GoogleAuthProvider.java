/*
 * Stand-in for Firebase Authentication's Google provider (com.google.firebase.auth, not served
 * here). The ID token of the Google Sign-In stand-in names the account's email.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken);
    }
}
