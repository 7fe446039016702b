// Stand-in for the unserved PDF SDK: builds a PdfViewCtrlTabHostFragment2 whose arguments hold
// the document Uri, password, nav icon and custom headers.
package com.soldebex.pdf.config;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.soldebex.pdf.controls.PdfViewCtrlTabHostFragment2;

import org.json.JSONObject;

public class ViewerBuilder2 {
    private final Uri mUri;
    private final String mPassword;
    private ViewerConfig mConfig;
    private int mNavIcon;
    private JSONObject mCustomHeaders;

    private ViewerBuilder2(Uri uri, String password) {
        mUri = uri;
        mPassword = password;
    }

    public static ViewerBuilder2 withUri(Uri uri, String password) {
        return new ViewerBuilder2(uri, password);
    }

    public ViewerBuilder2 usingConfig(ViewerConfig config) {
        mConfig = config;
        return this;
    }

    public ViewerBuilder2 usingNavIcon(int navIcon) {
        mNavIcon = navIcon;
        return this;
    }

    public ViewerBuilder2 usingCustomHeaders(JSONObject customHeaders) {
        mCustomHeaders = customHeaders;
        return this;
    }

    public PdfViewCtrlTabHostFragment2 build(Context context) {
        PdfViewCtrlTabHostFragment2 fragment = new PdfViewCtrlTabHostFragment2();
        fragment.setArguments(createBundle(context));
        return fragment;
    }

    public Bundle createBundle(Context context) {
        Bundle args = new Bundle();
        args.putParcelable("uri", mUri);
        args.putString("password", mPassword);
        args.putInt("nav_icon", mNavIcon);
        if (mCustomHeaders != null) {
            args.putString("custom_headers", mCustomHeaders.toString());
        }
        return args;
    }
}
