/*
 * Wraps FirebaseAuth email/password sign-up, sign-in and sign-out for a fragment and reports
 * results through Listener. Each asynchronous call sends onProgress(true) first. On completion it
 * reports the current user, or null, to userSignedIn and then sends onProgress(false); failures
 * also show a toast. Completion callbacks are bound to the fragment's activity through
 * requireActivity(), which throws if the fragment is not attached when a call starts.
 */
package com.dalnolor.library.singlesignon;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;

class EmailPasswordAuthenticator
{
	private static final int RC_SIGN_IN = 9987;

	private Listener listener;
	private FirebaseAuth mAuth;
	private Fragment fragment;

	public EmailPasswordAuthenticator(Fragment fragment, Listener listener)
	{
		this.fragment = fragment;
		this.listener = listener;
		setup();
	}

	private void setup()
	{
		// Initialize Firebase
		mAuth = FirebaseAuth.getInstance();
	}

	/**
	 * A successful account creation also signs the new user in, so getCurrentUser() in the
	 * callback returns that new user.
	 */
	public void createAccount(String email, String password)
	{
		onProgress(true);
		mAuth.createUserWithEmailAndPassword(email, password)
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
						if (task.getException() instanceof FirebaseAuthUserCollisionException)
						{
							// A collision means the email is already registered, so the user is
							// told to log in instead of being shown the raw exception.
							Toast.makeText(fragment.getContext(), "Account exists, please login again.",
								Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(fragment.getContext(), "Account creation failed, pl. try again. " + task.getException(),
								Toast.LENGTH_SHORT).show();
						}
						// Null is still reported on failure, so the listener gets a result for
						// every attempt.
						userSignedIn(null);
					}
					// This runs after either branch, so the progress indicator is cleared whenever
					// the task finishes.
					onProgress(false);
				}
			});
	}

	public void signIn(String email, String password)
	{
		onProgress(true);
		mAuth.signInWithEmailAndPassword(email, password)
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
						Toast.makeText(fragment.getContext(), "Authentication failed.",
							Toast.LENGTH_SHORT).show();
						userSignedIn(null);
					}
					onProgress(false);
				}
			});
	}

	public void signOut()
	{
		// Firebase sign-out is local and immediate, so the listener is told about the null user
		// synchronously.
		mAuth.signOut();
		userSignedIn( null);
	}

	public FirebaseUser getLoggedInUser()
	{
		return mAuth.getCurrentUser();
	}

	/**
	 * Both branches pass the same value through; null stands for signed out or failed.
	 */
	private void userSignedIn(FirebaseUser firebaseUser)
	{
		if (firebaseUser != null)
		{
			listener.userSignedIn(firebaseUser);
		}
		else
		{
			listener.userSignedIn(null);
		}
	}

	private void onProgress(boolean show) {listener.onProgress(show);}

	private void userSignInFailed(Exception exception){listener.userSignedInFailed(exception);}

	/**
	 * userSignedIn may receive null after a failure or a sign-out.
	 */
	interface Listener
	{
		void userSignedIn(FirebaseUser account);

		void onProgress(boolean show);
		void userSignedInFailed(Exception exception);
	}
}
