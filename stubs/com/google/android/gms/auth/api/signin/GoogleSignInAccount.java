/* Stand-in for a Google Sign-In account (com.google.android.gms.auth.api.signin; a sign-in service, not rebuilt). */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    /** The stand-in's ID token is the account's email, which the Firebase Auth stand-in reads. */
    public String getIdToken() {
        return email;
    }
}
