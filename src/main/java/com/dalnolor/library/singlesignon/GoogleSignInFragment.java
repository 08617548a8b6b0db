/*
 * Shows the list of sign-in choices: an email entry that opens ManualSignInFragment and, when the
 * repository params enable it, a Google entry that starts the imported GoogleAuthenticator.
 * Results come back through the Listener callbacks: progress dims the content and shows a spinner,
 * and the reported user is passed to the repository. onCreateView must run before
 * onActivityCreated, because the latter appends to accountList and may report an existing user.
 * The privacy button opens the params' privacy URL, or a fixed default URL.
 */
package com.dalnolor.library.singlesignon;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseUser;
import com.dalnolor.kidsafebrowser.utils.GoogleAuthenticator;
import com.dalnolor.kpsbcontrolpanel.PrivacyPolicy;
import com.dalnolor.library.R;
import com.dalnolor.library.utils.Account;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignInFragment extends SingleSignOnBaseFragment implements GoogleAuthenticator.Listener
{
	private static final String TAG = "GoogleSignInFragment";

	/**
	 * Backs the adapter. Index 0 is the email option, created in onCreateView; the Google option,
	 * when enabled, is appended at index 1.
	 */
	private List<Account> accountList;

	private GoogleAuthenticator googleAuthenticator;
	private View progress;
	private View content;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.sso_google_sign_in, container, false);

		ListView listView = view.findViewById(R.id.list);
		content = view.findViewById(R.id.sso_content);
		progress = view.findViewById(R.id.sso_progress);

		accountList = new ArrayList<>();
		Account item;
		item = new Account(getResources()
			.getString(R.string.continue_with_your_email_address), R.drawable.email_icon);
		accountList.add(item);

		// Rows report themselves as disabled, so ListView does no selection; each row gets its own
		// click listener instead, and the click is routed by position.
		ArrayAdapter<Account> arrayAdapter = new ArrayAdapter<Account>(requireActivity(),
			R.layout.permission_item, R.id.textView, accountList)
		{
			@NonNull
			@Override
			public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent)
			{
				final Account item = accountList.get(position);
				View view = super.getView(position, convertView, parent);
				TextView textView = view.findViewById(R.id.textView);
				textView.setText(item.title);
				ImageView imageView = view.findViewById(R.id.imageView);
				imageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.color_on_surface));
				imageView.setImageResource(item.icon);
				// The divider view is shown only when there is more than one option, for example
				// email plus Google.
				if (accountList.size() > 1)
				{
					view.findViewById(R.id.view).setVisibility(View.VISIBLE);
				}
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Position 0 is the email option; any other row starts Google sign-in.
						if (position == 0)
						{
							// The transaction is added to the back stack, so Back returns to this
							// list.
							getFragmentManager().beginTransaction()
								.replace(R.id.fragment_container, new ManualSignInFragment())
								.addToBackStack("")
								.commit();

						}
						else
						{
							googleAuthenticator.signIn();
						}
					}
				});
				return view;
			}

			@Override
			public boolean areAllItemsEnabled()
			{
				return false;
			}

			@Override
			public boolean isEnabled(int position)
			{
				return false;
			}
		};
		listView.setAdapter(arrayAdapter);

		view.findViewById(R.id.sso_privacy_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				String privacyPolicyUrl = "https://www.vendor.example/privacy-policy/";
				// Either params or its privacyPolicyURL may be null; in both cases the default URL
				// is kept.
				if (getRepository().getParams().getValue() != null && getRepository().getParams().getValue().privacyPolicyURL != null)
				{
					privacyPolicyUrl = getRepository().getParams().getValue().privacyPolicyURL;
				}
				PrivacyPolicy.show(requireActivity(), privacyPolicyUrl);
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (getRepository().params.getValue() != null && getRepository().params.getValue().showGoogle)
		{
			Account account = new Account(getResources().getString(R.string.google_sign_in), R.drawable
				.googleg_standard_color_18);
			accountList.add(account);

			// Created only when Google is enabled, so googleAuthenticator otherwise stays null;
			// onActivityResult checks for that.
			googleAuthenticator = new GoogleAuthenticator(this, this, getString(R.string.default_web_client_id));
			// A user already signed in from an earlier session is passed to the repository
			// straight away.
			if (googleAuthenticator.getLoggedInUser() != null)
			{
				userSignedIn(googleAuthenticator.getLoggedInUser());
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results the authenticator does not consume, and all results when there is no
		// authenticator, go to the default handling.
		if (googleAuthenticator == null || !googleAuthenticator.onActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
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
	public void userSignedIn(FirebaseUser account)
	{
		// Null is forwarded as well, so sign-out and failure also reach the repository.
		if (getRepository() != null)
		{
			getRepository().setDalnolorUser(account);
		}
	}

	@Override
	public void userSignedInFailed(Exception exception)
	{
		// The localized prefix and the exception message are shown on two lines.
		Toast.makeText(getContext(), getString(R.string.sso_google_failed) + "\n" + exception.getMessage(),
			Toast.LENGTH_SHORT).show();
	}
}
