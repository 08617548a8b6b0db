/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth, not served here). Accounts with
 * an email and a password, or a Google account, are kept on this device in the app's own
 * preferences; nothing is sent anywhere. Only the members the app calls.
 */
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences accounts() {
        return ActivityThread.currentApplication().getSharedPreferences("firebase_auth", Context.MODE_PRIVATE);
    }

    public FirebaseUser getCurrentUser() {
        SharedPreferences accounts = accounts();
        String email = accounts.getString("current", null);
        if (email == null) {
            return null;
        }
        return new FirebaseUser(accounts.getString("uid:" + email, null), email,
                accounts.getString("provider:" + email, null), accounts.getLong("created:" + email, 0),
                accounts.getLong("lastSignIn:" + email, 0));
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts().contains("uid:" + email)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException(
                    "The email address is already in use by another account."));
        }
        create(email, "password").putString("password:" + email, password).commit();
        return signIn(email);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!password.equals(accounts().getString("password:" + email, null))) {
            return Tasks.forException(new Exception("The password is invalid or the user does not have a password."));
        }
        return signIn(email);
    }

    /** A Google credential signs in the account of its email, made on its first sign-in. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.email == null) {
            return Tasks.forException(new Exception("The supplied auth credential is malformed."));
        }
        if (!accounts().contains("uid:" + credential.email)) {
            create(credential.email, credential.provider).commit();
        }
        return signIn(credential.email);
    }

    public void signOut() {
        accounts().edit().remove("current").commit();
    }

    private static SharedPreferences.Editor create(String email, String provider) {
        return accounts().edit().putString("uid:" + email, UUID.randomUUID().toString().replace("-", ""))
                .putString("provider:" + email, provider).putLong("created:" + email, System.currentTimeMillis());
    }

    private Task<AuthResult> signIn(String email) {
        SharedPreferences accounts = accounts();
        long created = accounts.getLong("created:" + email, 0);
        // A first sign-in right after the account is made keeps its creation time.
        long now = accounts.contains("lastSignIn:" + email) ? System.currentTimeMillis() : created;
        accounts.edit().putLong("lastSignIn:" + email, now).putString("current", email).commit();
        return Tasks.forResult(new AuthResult() {
        });
    }
}
