/*
 * Drives Google sign-in and links it to FirebaseAuth for a fragment. signIn() launches the Google
 * account picker with startActivityForResult. The host fragment must forward its onActivityResult
 * here; that exchanges the Google ID token for a Firebase credential and signs in, reporting
 * progress, the user or null, and failures to the Listener. The listener is held weakly, so
 * callbacks are dropped once it has been collected. Sign-out and revoke clear Firebase first, then
 * the Google client, and report null when the Google task completes.
 */
package com.dalnolor.library.singlesignon;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.lang.ref.WeakReference;

class GoogleAuthenticator
{
	/**
	 * Only activity results carrying this request code are handled in onActivityResult.
	 */
	private static final int RC_SIGN_IN = 9987;
	private GoogleSignInClient mGoogleSignInClient;
	private FirebaseAuth mAuth;

	private Fragment fragment;
	/**
	 * Held weakly so this object does not keep the listener alive; every callback helper checks
	 * get() for null.
	 */
	private WeakReference<Listener> listener;

	GoogleAuthenticator(Fragment fragment, Listener listener)
	{
		this.fragment = fragment;
		this.listener = new WeakReference<>(listener);
		setup();
	}

	private void setup()
	{
		// The ID token is required because firebaseAuthWithGoogle builds its credential from it;
		// without requestIdToken, getIdToken() would return null.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
			.requestIdToken(SingleSignOn.WEB_CLIENT_ID)
			.requestEmail()
			.build();

		mGoogleSignInClient = GoogleSignIn.getClient(fragment.requireActivity(), gso);
		// Initialize Firebase
		mAuth = FirebaseAuth.getInstance();
	}

	/**
	 * Returns true only when the result has this request code, RESULT_OK, and an account could be
	 * read. False lets the caller pass the result on; a cancelled picker returns false without any
	 * listener call.
	 */
	boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == RC_SIGN_IN)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
				try
				{
					// Google Sign In was successful, authenticate with Firebase
					GoogleSignInAccount account = task.getResult(ApiException.class);
					// The Firebase sign-in continues asynchronously, so true only means it was
					// started.
					firebaseAuthWithGoogle(account);

					return true;
				}
				catch (ApiException e)
				{
					// The Google-side failure reaches the listener before false is returned.
					userSignInFailed(e);
					// Google Sign In failed, update UI appropriately
					return false;
				}

			}
		}

		return false;
	}

	private void firebaseAuthWithGoogle(GoogleSignInAccount acct)
	{
		onProgress(true);
		// The second argument is the access token, which is not needed when an ID token is
		// supplied.
		AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
		mAuth.signInWithCredential(credential)
			.addOnCompleteListener(fragment.requireActivity(), new OnCompleteListener<AuthResult>()
			{
				@Override
				public void onComplete(@NonNull Task<AuthResult> task)
				{
					if (task.isSuccessful())
					{
						// Sign in success, update UI with the signed-in user's information
						FirebaseUser user = mAuth.getCurrentUser();
						userSignedIn(user);
					}
					else
					{
						// If sign in fails, display a message to the user.
						userSignInFailed(task.getException());
						// A Firebase failure is reported twice: first the exception, then null as
						// the user.
						userSignedIn(null);
					}
					onProgress(false);
				}
			});
	}

	public void signIn()
	{
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		fragment.startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	public void signOut()
	{
		mAuth.signOut();
		// The listener hears null only after the Google client's sign-out task completes, whether
		// or not that task succeeded.
		mGoogleSignInClient.signOut().addOnCompleteListener(fragment.requireActivity(), new OnCompleteListener<Void>()
		{
			@Override
			public void onComplete(@NonNull Task<Void> task)
			{
				userSignedIn( null);
			}
		});
	}

	public FirebaseUser getLoggedInUser()
	{
		return mAuth.getCurrentUser();
	}

	public void revokeAccess()
	{
		mAuth.signOut();
		// Revoking also disconnects the app from the Google account, so the next sign-in asks the
		// user for consent again.
		mGoogleSignInClient.revokeAccess().addOnCompleteListener(fragment.requireActivity(), new OnCompleteListener<Void>()
		{
			@Override
			public void onComplete(@NonNull Task<Void> task)
			{
				userSignedIn( null);
			}
		});
	}

	private void userSignedIn(FirebaseUser firebaseUser)
	{
		Listener l = listener.get();
		if(l != null)
		{
			if (firebaseUser != null)
			{
				l.userSignedIn(firebaseUser);
			}
			else
			{
				l.userSignedIn(null);
			}
		}
	}

	private void onProgress(boolean show) {
		Listener l = listener.get();
		if (l != null)
		{
			l.onProgress(show);
		}
	}

	private void userSignInFailed(Exception exception){
		Listener l = listener.get();
		if (l != null)
		{
			l.userSignedInFailed(exception);
		}
	}

	interface Listener
	{
		void userSignedIn(FirebaseUser account);

		void onProgress(boolean show);
		void userSignedInFailed(Exception exception);
	}
}
