/*
 * Opens a WebView on one of three targets chosen from the launching Intent: a direct URL, a site
 * search built from a keyword, or the search home. onCreate relies on the base class having called
 * initViews during super.onCreate, so webView is set before loadUrl. Of the speech callbacks, only
 * unknown commands do anything: the heard word is shown in the balloon.
 */
package com.peltazo.blackbox.ui.browser;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltazo.blackbox.R;
import com.peltazo.blackbox.cache.BlackBoxUtils;

import java.util.ArrayList;

/**
 * The app's browser: a WebView that loads "single_url", or the search for "keyword" on the site
 * "basesite" (a BlackBoxUtils.BOOKMARK_ID_*, as a String), or else the search home. It listens for
 * voice commands in Browser mode, and shows what it heard in the parrot's balloon.
 */
public class WebClientActivity extends SpeechCommandActivity {
    static final String HOME_URL = "https://www.google.com";
    /**
     * Indexed by site id, so each prefix's position must match its BOOKMARK_ID value; the encoded
     * keyword is appended to the prefix.
     */
    static final String[] SITE_SEARCHES = {
            "https://m.search.naver.com/search.naver?query=",
            "https://www.google.com/search?q=",
            "https://m.youtube.com/results?search_query=",
            "https://www.instagram.com/explore/tags/",
            "https://mobile.twitter.com/search?q=",
            "https://ko.m.wikipedia.org/w/index.php?search="
    };

    WebView webView;

    @Override
    protected String getScreenName() {
        return "ParrotSearch";
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_web_client;
    }

    @Override
    protected void initViews() {
        setSpeechMode(SpeechMode.Browser);
        webView = (WebView) findViewById(R.id.web_client);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("single_url");
        if (url == null) {
            String site = getIntent().getStringExtra("basesite");
            // The site id arrives as text and is parsed; with no "basesite" the default bookmark
            // id is used.
            int siteId = (site == null) ? BlackBoxUtils.BOOKMARK_ID_GOOGLE : Integer.parseInt(site);
            setCurrentBaseSite(siteId);
            String keyword = getIntent().getStringExtra("keyword");
            // For example, site "1" and keyword "red fox" give the prefix at index 1 followed by
            // red%20fox. With no keyword the home page opens, though the base site is still set.
            url = (keyword == null) ? HOME_URL : SITE_SEARCHES[siteId] + Uri.encode(keyword);
        }
        webView.loadUrl(url);
    }

    @Override
    protected void onNoResult() {
    }

    @Override
    protected void onSpeechStart() {
    }

    @Override
    protected void onSpeechEnd() {
    }

    @Override
    protected void onPartialSpeechResults(ArrayList<String> results) {
    }

    @Override
    protected void onFinalResults(ArrayList<String> results) {
    }

    @Override
    protected void onUnknownCommand(String word) {
        // Words that match no browser command are still shown, so the user sees what the
        // recognizer heard.
        showBalloon(word, balloonDelayMs);
    }
}
