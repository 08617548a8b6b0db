/*
 * Shows a notification whose message field is a URL, loaded in a JavaScript-enabled WebView with a
 * progress bar while pages load, and a call-to-action button labelled with the notification's
 * action. actionClicked logs the scheme and data through AnalyticsTracker and closes the activity,
 * asking for the PIN first when the notification requires it. Without NotificationParams in the
 * "params" extra the activity closes at once, and any options menu item closes it as well.
 */
package com.dalnolor.kidsafebrowser.ui.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import datastore.BrowserDataStore;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kidsafebrowser.firebase.AnalyticsTracker;
import com.dalnolor.kidsafebrowser.firebase.NotificationParams;
import com.dalnolor.kidsafebrowser.utils.PinFragment;

public class FirebaseWebViewActivity extends AppCompatActivity {
    WebView webView;
    ProgressBar progressBar;
    Button ctaButton;

    NotificationParams notificationParams;

    /**
     * A wrong PIN dismisses the pad and shows a toast but leaves the activity open, so the button
     * can be pressed again; a correct PIN, or no PIN requirement, logs the action and finishes.
     */
    public void actionClicked(View view) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                AnalyticsTracker.getInstance().logNotificationAction(notificationParams.scheme, notificationParams.data);
                finish();
            }
        };
        if (notificationParams.pinRequired) {
            PinFragment.newInstance(new PinFragment.PinFragmentCallbacks() {
                @Override
                public void validateInput(PinFragment fragment, String input, boolean resetPin) {
                    fragment.dismiss();
                    if (BrowserDataStore.verifyPin(FirebaseWebViewActivity.this, input)) {
                        action.run();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.incorrect_pin, Toast.LENGTH_SHORT).show();
                    }
                }
            }, false).show(getSupportFragmentManager(), null);
        } else {
            action.run();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationParams = (NotificationParams) getIntent().getSerializableExtra("params");
        // Checked before any view setup, because the title, the URL and the button text all come
        // from these params.
        if (notificationParams == null) {
            finish();
            return;
        }
        setTitle(notificationParams.title);
        setContentView(R.layout.firebase_webview);

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progress);
        ctaButton = findViewById(R.id.firebase_btn_cta);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // onPageStarted shows the progress bar and onPageFinished hides it again.
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        // The notification's message is loaded as the page URL, not shown as text.
        webView.loadUrl(notificationParams.message);
        ctaButton.setText(notificationParams.action);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.firebase_webview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, whatever its id, closes the activity.
        finish();
        return true;
    }
}
