/*
 * Routes both shouldOverrideUrlLoading overloads to one hook that subclasses override and that
 * takes the URL as a string: the String overload used by older WebViews and the WebResourceRequest
 * overload from API 24.
 */
package jp.elrovo.movieplayer.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * shouldOverrideUrlLoading の新旧どちらの形も handleShouldOverrideUrlLoading に集める。
 */
public class BaseWebViewClient extends WebViewClient {

    /**
     * 押されたURLをここで処理した場合 true を返す。既定では処理せず WebView に読み込ませる。
     */
    protected boolean handleShouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleShouldOverrideUrlLoading(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Turns the request's Uri into a string so subclasses deal with one URL form only.
        return handleShouldOverrideUrlLoading(view, request.getUrl().toString());
    }
}
