// Stand-in for the unserved swipe menu list library: one button of a row's swipe menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The constructor ignores its context, which the library's item keeps.
 */
public class SwipeMenuItem {
    private Drawable mBackground;
    private int mWidth;
    private int mIcon;
    private String mTitle;
    private int mTitleColor = Color.BLACK;
    private int mTitleSize;

    public SwipeMenuItem(Context context) {
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setIcon(int resId) {
        mIcon = resId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTitleColor(int color) {
        mTitleColor = color;
    }

    public void setTitleSize(int sp) {
        mTitleSize = sp;
    }

    /** The clickable button shown in the row's menu strip. */
    View createView(Context context) {
        // Here the item builds its own button, with the icon above the title; the library builds
        // it in SwipeMenuView instead.
        LinearLayout v = new LinearLayout(context);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER);
        v.setLayoutParams(new LinearLayout.LayoutParams(mWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        v.setBackground(mBackground);
        v.setClickable(true);
        if (mIcon != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(mIcon);
            v.addView(icon);
        }
        if (mTitle != null) {
            TextView title = new TextView(context);
            title.setText(mTitle);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(mTitleColor);
            if (mTitleSize > 0) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTitleSize);
            }
            v.addView(title);
        }
        return v;
    }
}
