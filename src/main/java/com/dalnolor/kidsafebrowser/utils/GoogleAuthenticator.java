/*
 * Signs a user into Firebase with a Google account from inside a fragment. signIn launches
 * Google's account picker through the fragment with request code 9987. The host must forward
 * onActivityResult here, where the returned account's ID token is exchanged for a Firebase
 * credential. Listener callbacks go through a weak reference and are skipped once the listener has
 * been collected. signOut and revokeAccess clear Firebase at once, then report null after the
 * Google client finishes.
 */
package com.dalnolor.kidsafebrowser.utils;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.lang.ref.WeakReference;

public class GoogleAuthenticator {
    private Fragment fragment;
    private Activity activity;
    /**
     * Held weakly so that this object does not keep the listener alive, and every callback checks
     * it for null first.
     */
    private WeakReference<Listener> listener;
    private String webClientId;
    private static final int RC_SIGN_IN = 9987;
    private GoogleSignInClient mGoogleSignInClient;

    private FirebaseAuth mAuth;

    public GoogleAuthenticator(Fragment fragment, Listener listener, String webClientId) {
        this.fragment = fragment;
        // requireActivity throws if the fragment is not attached, so this object must be built
        // after attachment.
        this.activity = fragment.requireActivity();
        this.listener = new WeakReference<>(listener);
        this.webClientId = webClientId;
        setup();
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {
        onProgress(true);
        // The ID token is present only because setup requests it with webClientId. The second
        // argument, the access token, is passed as null.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(activity,
                        new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    FirebaseUser user = mAuth.getCurrentUser();
                                    userSignedIn(user);
                                } else {
                                    // A failure is reported twice: first with the exception, then
                                    // as a null user.
                                    userSignInFailed(task.getException());
                                    userSignedIn(null);
                                }
                                onProgress(false);
                            }
                        });
    }

    private void onProgress(boolean loading) {
        Listener listener = this.listener.get();
        if (listener != null) {
            listener.onProgress(loading);
        }
    }

    private void setup() {
        // requestIdToken needs the web client ID of the Firebase project. Without an ID token,
        // firebaseAuthWithGoogle has nothing to exchange.
        GoogleSignInOptions gso = new
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        mAuth = FirebaseAuth.getInstance();
    }

    private void userSignInFailed(Exception exception) {
        Listener listener = this.listener.get();
        if (listener != null) {
            listener.userSignedInFailed(exception);
        }
    }

    private void userSignedIn(FirebaseUser user) {
        Listener listener = this.listener.get();
        if (listener != null) {
            if (user != null) {
                listener.userSignedIn(user);
            } else {
                listener.userSignedIn(null);
            }
        }
    }

    public FirebaseUser getLoggedInUser() {
        return mAuth.getCurrentUser();
    }

    /**
     * Returns true only when the result belongs to this class's sign-in, carries RESULT_OK and
     * yields an account, which means Firebase sign-in has started. A cancelled picker, another
     * request code or an ApiException returns false, and only the exception is reported to the
     * listener.
     */
    public boolean onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_OK) {
            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                GoogleSignInAccount account =
                        task.getResult(ApiException.class);

                firebaseAuthWithGoogle(account);
                return true;

            } catch (ApiException e) {
                userSignInFailed(e);
            }
        }
        return false;
    }

    public void revokeAccess() {
        mAuth.signOut();
        // Unlike signOut, revokeAccess also removes the Google permissions granted to the app, so
        // the next signIn asks for consent again.
        mGoogleSignInClient.revokeAccess().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                userSignedIn(null);
            }
        });
    }

    public void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // Started through the fragment, so the result returns to that fragment's onActivityResult,
        // which must call this class's onActivityResult.
        fragment.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void signOut() {
        mAuth.signOut();
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        userSignedIn(null);
                    }
                });
    }

    public interface Listener {
        void userSignedIn(FirebaseUser account);

        void userSignedInFailed(Exception exception);

        void onProgress(boolean loading);
    }

}
