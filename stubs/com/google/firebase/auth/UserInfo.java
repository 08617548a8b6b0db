/* Stand-in for Firebase Authentication's provider entry (com.google.firebase.auth, not served here). */
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
