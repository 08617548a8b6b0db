package com.dalnolor.kidsafebrowser.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentManager;

import com.dalnolor.kidsafebrowser.providers.BookmarksProvider;
import com.dalnolor.kidsafebrowser.ui.fragments.WebViewFragment;
import com.dalnolor.kidsafebrowser.utils.KPSBCheckUrlAsyncTask;
import com.dalnolor.kidsafebrowser.utils.UrlUtils;

/**
 * The browser's web view: every page it opens is first checked with the server, which allows it
 * or has the block page shown instead.
 */
public class CustomWebView extends WebView {

    /** The address just loaded after its check, whose own start needs no second check. */
    private String checkedUrl;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A load that the page began itself (a link, a redirect) is checked while it runs.
                if (!url.equals(checkedUrl) && !UrlUtils.isLocal(url)) {
                    new KPSBCheckUrlAsyncTask(view, url, true).execute();
                }
                checkedUrl = null;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A page whose check already ended in the block page stays out of the history.
                if (!UrlUtils.isLocal(url) && !getParentFragment().isBlockPageShown()) {
                    BookmarksProvider.recordVisit(view.getContext(), view.getTitle(), url);
                }
            }
        });
    }

    /** Loads the page once the server allows it, else the block page. */
    @Override
    public void loadUrl(String url) {
        new KPSBCheckUrlAsyncTask(this, url, false).execute();
    }

    public void loadUrlWithoutCheck(String url) {
        checkedUrl = url;
        super.loadUrl(url);
    }

    /** The tab that shows this web view. */
    public WebViewFragment getParentFragment() {
        return FragmentManager.findFragment(this);
    }
}
