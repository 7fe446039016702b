// Working replacement for the unserved swipe menu list library: a ListView whose rows open the
// menu the SwipeMenuCreator builds for the row's view type, on a horizontal swipe (left opens,
// right closes) or smoothOpenMenu(position). Each row is a horizontal layout of the adapter's view
// and a hidden strip of clickable menu item views; a tap on item `index` of row `position`
// (adapter position, headers excluded) goes to the OnMenuItemClickListener, and the menu closes
// unless the listener returns true.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private int mOpenPosition = -1;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mDownPosition = -1;
    private boolean mSwiping;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
        refreshMenus();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mOpenPosition = -1;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /** Opens the menu of the row at this adapter position (headers excluded), closing any other. */
    public void smoothOpenMenu(int position) {
        // The library opens only a row that is on screen, and slides it open; here the position is
        // just stored, and the strip shows at once, now or when that row is next bound.
        mOpenPosition = position;
        refreshMenus();
    }

    private void closeMenu() {
        mOpenPosition = -1;
        refreshMenus();
    }

    private void refreshMenus() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Row) {
                ((Row) getChildAt(i)).update();
            }
        }
    }

    private void trackDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mSwiping = false;
        int p = pointToPosition((int) mDownX, (int) mDownY) - getHeaderViewsCount();
        ListAdapter adapter = getAdapter();
        mDownPosition = p >= 0 && adapter != null && p < adapter.getCount() - getHeaderViewsCount() - getFooterViewsCount() ? p : -1;
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        return mDownPosition >= 0 && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            trackDown(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                trackDown(ev);
                if (mOpenPosition >= 0 && mDownPosition != mOpenPosition) {
                    closeMenu();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSwiping) {
                    return true;
                }
                if (isHorizontalSwipe(ev)) {
                    // The row does not follow the finger: once the touch slop is passed, the menu
                    // opens or closes outright, where the library drags it and settles it by the
                    // distance moved.
                    mSwiping = true;
                    if (ev.getX() < mDownX) {
                        smoothOpenMenu(mDownPosition);
                    } else {
                        closeMenu();
                    }
                    // the list must not also take the gesture as a click or scroll
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** A list row: the adapter's view and, right of it, the menu strip (hidden until opened). */
    private class Row extends LinearLayout {
        int mPosition = -1;
        int mViewType;
        View mContent;
        SwipeMenu mMenu;
        SwipeMenuCreator mCreator;
        final LinearLayout mStrip;

        Row(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            mStrip = new LinearLayout(context);
            mStrip.setOrientation(HORIZONTAL);
            mStrip.setVisibility(GONE);
            addView(mStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }

        void setContent(View content) {
            if (content == mContent) {
                return;
            }
            if (mContent != null) {
                removeView(mContent);
            }
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            // The content takes the width the strip leaves (weight 1), so an open menu narrows the
            // content instead of sliding it aside as the library does.
            addView(content, 0, new LayoutParams(0, lp != null ? lp.height : LayoutParams.WRAP_CONTENT, 1f));
            mContent = content;
        }

        /** Rebuilds the menu when the view type or creator changed, and shows it when open. */
        void update() {
            if (mMenu == null || mMenu.getViewType() != mViewType || mCreator != mMenuCreator) {
                // The library builds a row's menu once, when the row view is created; here it is
                // rebuilt whenever the view type or the creator changes.
                mMenu = new SwipeMenu(mViewType);
                mCreator = mMenuCreator;
                if (mCreator != null) {
                    mCreator.create(mMenu);
                }
                mStrip.removeAllViews();
                for (int i = 0; i < mMenu.mItems.size(); i++) {
                    final int index = i;
                    View item = mMenu.mItems.get(i).createView(getContext());
                    item.setOnClickListener(v -> onMenuItemClick(this, index));
                    mStrip.addView(item);
                }
            }
            mStrip.setVisibility(mPosition >= 0 && mPosition == mOpenPosition ? VISIBLE : GONE);
        }
    }

    private void onMenuItemClick(Row row, int index) {
        if (mOnMenuItemClickListener == null
                || !mOnMenuItemClickListener.onMenuItemClick(row.mPosition, row.mMenu, index)) {
            closeMenu();
        }
    }

    /** Wraps the app's adapter so that each row view is a Row holding the adapter's view. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
            row.setContent(mAdapter.getView(position, row.mContent, parent));
            row.mPosition = position;
            row.mViewType = mAdapter.getItemViewType(position);
            row.update();
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
