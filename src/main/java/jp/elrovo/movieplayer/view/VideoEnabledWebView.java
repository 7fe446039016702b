/*
 * WebView subclass with the constructor used from code and the AttributeSet constructor used when
 * it is inflated from an XML layout.
 */
package jp.elrovo.movieplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * VideoEnabledWebChromeClient と組にして使う WebView (レイアウト view_web の webView)。
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
