package com.dalnolor.library.singlesignon;

import android.util.Patterns;

import com.google.firebase.auth.FirebaseUser;

public final class FirebaseUserUtil
{
	private FirebaseUserUtil(){}

	/**
	 * Prefers a display name that is itself an email address, otherwise the account email, which
	 * may be null. fbUser must be non-null.
	 */
	public static String getEmail(FirebaseUser fbUser)
	{
		String email;
		String displayName = fbUser.getDisplayName();
		if (displayName != null && Patterns.EMAIL_ADDRESS.matcher(displayName).matches())
		{
			email = displayName;
		}
		else
		{
			email = fbUser.getEmail();
		}
		return email;
	}
}
