/*
 * When page video goes full screen, the WebView hands a view to onShowCustomView, which hides the
 * normal layout and fills videoLayout with that view. onHideCustomView or onBackPressed undoes
 * this and notifies the WebView. The stored videoView marks whether full screen is active, and an
 * optional callback hears each switch.
 */
package jp.elrovo.movieplayer.view;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * ページの全画面動画を videoLayout に表示し、その間 nonVideoLayout を隠す WebChromeClient。
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;

    /**
     * Non-null exactly while full screen is shown; onBackPressed and onHideCustomView both check
     * it.
     */
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoViewCallback = callback;

        // INVISIBLE rather than GONE keeps the normal layout's space while it is hidden.
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (videoView == null) {
            return;
        }
        videoLayout.setVisibility(View.INVISIBLE);
        videoLayout.removeView(videoView);
        nonVideoLayout.setVisibility(View.VISIBLE);

        // The fields are cleared before onCustomViewHidden, so if the WebView calls back into
        // onHideCustomView, the null check returns at once.
        CustomViewCallback callback = videoViewCallback;
        videoView = null;
        videoViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // If no loading view was given, null is returned as is.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        return loadingView;
    }

    /**
     * 戻るキー押下時に呼ぶ。全画面動画を閉じた場合 true を返す。
     */
    public boolean onBackPressed() {
        if (videoView != null) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
