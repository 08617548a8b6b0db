/*
 * Email-and-password screen. It validates the form, then signs in or creates an account through
 * the imported EmailPasswordAuthenticator, and passes a successful user to the repository. The
 * email field is prefilled from the factory argument or from the params' existing email, and a
 * prefilled email swaps which of the two buttons signs in. The authenticator is created in
 * onActivityCreated, so the button handlers rely on that having run. The forgot-password button
 * finishes the host activity with a cancel code instead of handling a reset here.
 */
package com.dalnolor.library.singlesignon;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseUser;
import com.dalnolor.kidsafebrowser.utils.EmailPasswordAuthenticator;
import com.dalnolor.library.R;

public class ManualSignInFragment extends SingleSignOnBaseFragment implements EmailPasswordAuthenticator.Listener
{

	private EmailPasswordAuthenticator emailPasswordAuthenticator;

	private TextInputEditText emailEditText;
	private TextInputEditText passwordEditText;
	private View progress;
	private View content;
	private String email;

	/**
	 * Passes the prefilled email through the arguments Bundle, so it survives recreation of the
	 * fragment.
	 */
	public static ManualSignInFragment manualSignInFragment(String email)
	{
		ManualSignInFragment fragment = new ManualSignInFragment();
		Bundle bundle = new Bundle();
		bundle.putString("email", email);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The factory's email argument comes first, then the params' existing email when there are
		// params.
		Params params = getRepository().getParams().getValue();
		String existingEmail = params == null ? null : params.existingEmailAddress;
		email = getArguments() == null ? existingEmail : getArguments().getString("email", existingEmail);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.sso_manual_sign_in, container, false);

		emailEditText = view.findViewById(R.id.sso_email_address);
		passwordEditText = view.findViewById(R.id.sso_password);
		progress = view.findViewById(R.id.sso_progress);
		content = view.findViewById(R.id.sso_content);

		View.OnClickListener signIn = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (validateForm())
				{
					emailPasswordAuthenticator.signIn(emailEditText.getText().toString(),
						passwordEditText.getText().toString());
				}
			}
		};

		View.OnClickListener signUp = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (validateForm())
				{
					emailPasswordAuthenticator.createAccount(emailEditText.getText().toString(),
						passwordEditText.getText().toString());
				}
			}
		};

		emailEditText.setText(email);
		int id1;
		int id2;
		// With no email, button 1 signs in and button 2 signs up; with a prefilled email the roles
		// swap, so sign-in moves to button 2.
		if(TextUtils.isEmpty(email))
		{
			id1 = R.id.sso_manual_sign_in_button_1;
			id2 = R.id.sso_manual_sign_in_button_2;
		}
		else
		{
			id1 = R.id.sso_manual_sign_in_button_2;
			id2 = R.id.sso_manual_sign_in_button_1;
		}
		Button button1 = view.findViewById(id1);
		Button button2 = view.findViewById(id2);
		button1.setText(R.string.sign_in);
		button1.setOnClickListener(signIn);
		button2.setText(R.string.sign_up);
		button2.setOnClickListener(signUp);

		view.findViewById(R.id.sso_forgot_password_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// The cast requires the host to be a SingleSignOnActivity.
				SingleSignOnActivity activity = (SingleSignOnActivity) requireActivity();
				// result 2 asks the caller to open the forgot-password screen
				activity.cancelResultCode = 2;
				activity.finish();
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Initialize Firebase
		emailPasswordAuthenticator = new EmailPasswordAuthenticator(requireActivity(), this);
	}

	/**
	 * Checks both fields every time, so each one shows its own error, and returns false if either
	 * check fails. Example: a valid email with the 5-character password "abc12" fails the length
	 * check.
	 */
	private boolean validateForm()
	{
		boolean valid = true;

		String email = emailEditText.getText().toString();
		if (TextUtils.isEmpty(email))
		{
			emailEditText.setError(getString(R.string.required));
			valid = false;
		}
		else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches())
		{
			emailEditText.setError(getString(R.string.invalid));
			valid = false;
		}
		else
		{
			// Clears an error left over from an earlier failed attempt.
			emailEditText.setError(null);
		}

		String password = passwordEditText.getText().toString();
		if (TextUtils.isEmpty(password))
		{
			passwordEditText.setError(getString(R.string.required));
			valid = false;
		}
		else if(password.length() < 6)
		{
			// Six characters is the minimum accepted; shorter passwords get the "invalid" error.
			passwordEditText.setError(getString(R.string.invalid));
			valid = false;
		}
		else
		{
			passwordEditText.setError(null);
		}

		return valid;
	}

	@Override
	public void onProgress(boolean show)
	{
		if (show)
		{
			progress.setVisibility(View.VISIBLE);
			content.setAlpha(0.5f);
		}
		else
		{
			progress.setVisibility(View.GONE);
			content.setAlpha(1f);
		}
	}

	@Override
	public void userSignedIn(FirebaseUser firebaseUser)
	{
		if (getRepository() != null)
		{
			// A null user from a failed sign-in is not passed to the repository.
			if (firebaseUser != null)
			{
				getRepository().setDalnolorUser(firebaseUser);
			}
		}
	}

	@Override
	public void userSignedInFailed(Exception exception)
	{
		// The localized prefix and the exception message are shown on two lines.
		Toast.makeText(getContext(), getString(R.string.sso_email_failed) + "\n" + exception.getMessage(),
			Toast.LENGTH_SHORT).show();
	}
}
