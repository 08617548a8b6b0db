/*
 * Wraps Firebase email and password authentication for an activity and reports results to a
 * Listener. createAccount and signIn both report progress true and start the asynchronous Firebase
 * call. On completion they either pass on the current user or show a snackbar and pass null, then
 * report progress false. signOut reports null at once, so the listener gets the same callback for
 * signing in and signing out.
 */
package com.dalnolor.kidsafebrowser.utils;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.dalnolor.kidsafebrowser.R;

public class EmailPasswordAuthenticator {
    private Activity activity;
    private Listener listener;

    private FirebaseAuth mAuth;

    public EmailPasswordAuthenticator(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        setup();
    }

    private void onProgress(boolean loading) {
        listener.onProgress(loading);
    }

    private void setup() {
        mAuth = FirebaseAuth.getInstance();
    }

    private void userSignInFailed(Exception exception) {
        listener.userSignedInFailed(exception);
    }

    /**
     * The listener receives null for any failed, signed-out or missing user.
     */
    private void userSignedIn(FirebaseUser user) {
        if (user != null) {
            listener.userSignedIn(user);
        } else {
            listener.userSignedIn(null);
        }
    }

    public void createAccount(String email, String password) {
        onProgress(true);
        // The completion listener is tied to the activity, so the Tasks API removes it when that
        // activity stops. After that, neither the snackbar nor the final progress false runs.
        mAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(activity, task -> {
            if (task.isSuccessful()) {
                userSignedIn(mAuth.getCurrentUser());
            } else {
                // A collision exception means the email is already registered and gets its own
                // message. Any other failure shows the generic creation error.
                if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                    Snackbar.make(activity.findViewById(android.R.id.content),
                            R.string.account_exists,
                            Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(activity.findViewById(android.R.id.content),
                            R.string.account_creation_failed,
                            Snackbar.LENGTH_LONG).show();
                }
                userSignedIn(null);
            }
            onProgress(false);
        });
    }

    /**
     * Reads FirebaseAuth's current user directly, so it reflects sign-ins from anywhere in the
     * app, not only those made through this object.
     */
    public FirebaseUser getLoggedInUser() {
        return mAuth.getCurrentUser();
    }

    public void signIn(String email, String password) {
        onProgress(true);
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = mAuth.getCurrentUser();
                            userSignedIn(user);
                        } else {
                            Snackbar.make(activity.findViewById(android.R.id.content),
                                    R.string.auth_failed,
                                    Snackbar.LENGTH_LONG).show();
                            userSignedIn(null);
                        }
                        onProgress(false);
                    }
                });
    }

    public void signOut() {
        mAuth.signOut();
        userSignedIn(null);
    }

    public interface Listener {
        void userSignedIn(FirebaseUser account);

        void userSignedInFailed(Exception exception);

        void onProgress(boolean loading);
    }

}
