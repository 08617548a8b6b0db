/* Stand-in for Firebase Authentication's credential (com.google.firebase.auth, not served here). */
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String email;

    AuthCredential(String provider, String email) {
        this.provider = provider;
        this.email = email;
    }
}
