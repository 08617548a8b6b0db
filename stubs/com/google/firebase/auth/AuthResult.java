/* Stand-in for Firebase Authentication's sign-in result (com.google.firebase.auth, not served here). */
package com.google.firebase.auth;

public interface AuthResult {
}
