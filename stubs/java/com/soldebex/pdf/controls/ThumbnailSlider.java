// Stand-in for the unserved PDF SDK's page slider: a bar with a thumbnails button (menu item 0,
// reported to the listener) and the current page set through setProgress.
package com.soldebex.pdf.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ThumbnailSlider extends LinearLayout {

    public interface OnMenuItemClickedListener {
        void onMenuItemClicked(int menuItemPosition);
    }

    private final TextView mPage;
    private OnMenuItemClickedListener mListener;

    public ThumbnailSlider(Context context) {
        this(context, null);
    }

    public ThumbnailSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        ImageButton thumbnails = new ImageButton(context);
        thumbnails.setImageResource(android.R.drawable.ic_menu_gallery);
        thumbnails.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onMenuItemClicked(0);
            }
        });
        addView(thumbnails);
        mPage = new TextView(context);
        addView(mPage);
    }

    public void setOnMenuItemClickedListener(OnMenuItemClickedListener listener) {
        mListener = listener;
    }

    /**
     * Here the page number is only written as text; no slider moves and no thumbnail is shown,
     * unlike the SDK slider.
     */
    public void setProgress(int page) {
        mPage.setText(String.valueOf(page));
    }
}
