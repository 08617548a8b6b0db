/*
 * Hosts the single sign-on screen. onCreate takes Params from the intent and an AuthStateHolder
 * from the view model, then observes the user state and swaps fragments: no user shows
 * GoogleSignInFragment unless ManualSignInFragment is in place, a user with no follow-up key ends
 * the activity, and otherwise FollowUpFragment is shown. finish turns the current user into the
 * activity result, and back presses are held while the params forbid cancelling and no one is
 * signed in.
 */
package com.dalnolor.library.singlesignon;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.auth.FirebaseUser;

import logging.ErrorLogger;

public class SingleSignOnActivity extends AppCompatActivity {

    AuthStateHolder authState;
    Params params;
    /**
     * Result code finish sends when no user is signed in.
     */
    int cancelResultCode = RESULT_CANCELED;


    private static WindowInsetsCompat applySystemBarPadding(View view, View insetsView, WindowInsetsCompat insets) {
        // Pads the view by the system bar insets on each side and returns CONSUMED so the insets
        // go no further down the view tree.
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // Apply padding to the view that should avoid system bars
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        // The insets are consumed here
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void finish() {
        FirebaseUser user = authState.currentUser.getValue();
        if (user == null) {
            // Without a user the result is cancelResultCode; with one it is RESULT_OK carrying the
            // user under the "user" extra.
            setResult(cancelResultCode);
        } else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("user", user);
            setResult(RESULT_OK, resultIntent);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed only when all three hold: the back stack is empty, params are not
        // cancelable and no user is signed in.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && !params.cancelable && authState.currentUser.getValue() == null) {
            return;
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        super.onCreate(savedInstanceState);
        SingleSignOnViewModel viewModel = new ViewModelProvider(this, new SingleSignOnViewModel.Factory(getApplication())).get(SingleSignOnViewModel.class);
        authState = viewModel.getAuthStateHolder();
        params = getIntent().getParcelableExtra("extra_params");

        // Missing params leave whatever params the state holder already has; this screen then
        // takes the defaults of Params.
        if (params != null) {
            authState.setParams(params);
        } else {
            params = new Params();
        }
        setContentView(R.layout.sso_home);

        // Initialize only on a fresh start; after recreation the view model already holds the
        // state.
        if (savedInstanceState == null) {
            authState.initialize(null);
        }

        // Apply insets for Android 15+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                // Create a custom insets listener for the main content container
                View mainView = findViewById(R.id.contentRoot);
                ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, windowInsets) -> applySystemBarPadding(mainView, v, windowInsets));
                // Light status bar appearance is turned off, so the status bar icons are drawn
                // light.
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
            } catch(Exception e) {
                ErrorLogger.logError("Failed to apply insets", "SSO",e);
            }

        }


        authState.getUserState().observe(this, new Observer<FirebaseUser>() {
            @Override
            public void onChanged(FirebaseUser user) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (user == null) {

                        // A null user leaves a ManualSignInFragment in place instead of replacing
                        // it, and nothing is popped or committed.
                        if(SingleSignOnActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ManualSignInFragment) {
                            return;
                        }
                    transaction.replace(R.id.fragment_container, new GoogleSignInFragment());
                } else if (SingleSignOnActivity.this.authState.getParams().getValue() == null || TextUtils.isEmpty(SingleSignOnActivity.this.authState.getParams().getValue().followUpKey)) {
                    SingleSignOnActivity.this.finish();
                } else {
                    transaction.replace(R.id.fragment_container, new FollowUpFragment());
                }
                getSupportFragmentManager().popBackStack("", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                transaction.commit();
            }
        });
        // Title and image come from params, which take their defaults when the intent had none; an
        // imageResId of 0 keeps the layout's image.
        String title = params.title;
        if (title != null)
            ((TextView) findViewById(R.id.sso_title)).setText(title);

        int imageId = params.imageResId;
        if (imageId != 0)
            ((ImageView) findViewById(R.id.sso_imageView)).setImageResource(imageId);
    }
}
