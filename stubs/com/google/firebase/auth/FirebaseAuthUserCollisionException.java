/* Stand-in for Firebase Authentication's "email already in use" error (com.google.firebase.auth, not served here). */
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends Exception {
    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
