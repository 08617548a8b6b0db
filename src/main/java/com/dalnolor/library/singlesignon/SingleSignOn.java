package com.dalnolor.library.singlesignon;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Single sign-on settings shared by its screens.
 */
public class SingleSignOn {
    /** The OAuth client id of the web service, the same as the string default_web_client_id. */
    public static final String WEB_CLIENT_ID = "kidsafebrowser-web-client.apps.googleusercontent.com";

    /** Signs out of Firebase and of the Google account, so that the next sign-in asks again. */
    public static void signOut(Activity activity) {
        FirebaseAuth.getInstance().signOut();
        GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(WEB_CLIENT_ID).requestEmail().build()).signOut();
    }
}
