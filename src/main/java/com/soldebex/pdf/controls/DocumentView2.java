package com.soldebex.pdf.controls;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.soldebex.pdf.config.ViewerBuilder2;
import com.soldebex.pdf.config.ViewerConfig;
import com.soldebex.pdf.model.FileInfo;
import com.soldebex.pdf.tools.R;
import com.soldebex.pdf.utils.Utils;

import org.json.JSONObject;

/**
 * This class can be used to open a file Uri using a password and a {@link ViewerConfig} directly
 * as a view.
 */
public class DocumentView2 extends FrameLayout implements PdfViewCtrlTabHostFragment2.TabHostListener {

    private static final String TAG = DocumentView.class.getSimpleName();

    public Uri mDocumentUri;
    public int mNavIconRes = R.drawable.ic_arrow_back_white_24dp;
    public boolean mShowNavIcon = true;
    public String mPassword = "";
    public ViewerBuilder2 mViewerBuilder;
    public ViewerConfig mViewerConfig;
    public JSONObject mCustomHeaders;
    public FragmentManager mFragmentManager;
    public PdfViewCtrlTabHostFragment2.TabHostListener mTabHostListener;

    /**
     * The tab host fragment containing the viewer of the document, or null if it has not been
     * created yet or has been cleaned up.
     */
    public PdfViewCtrlTabHostFragment2 mPdfViewCtrlTabHostFragment;

    public DocumentView2(Context context) {
        super(context);
    }

    public DocumentView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DocumentView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This method is used to set the file to be loaded by the viewer.
     *
     * @param uri the file to be opened
     */
    public void setDocumentUri(Uri uri) {
        // The URI, password, config, headers and icon are read only when the view is attached, so
        // later changes apply at the next attach.
        mDocumentUri = uri;
    }


    public void setPassword(String password) {
        mPassword = password;
    }

    public void setViewerConfig(ViewerConfig viewerConfig) {
        mViewerConfig = viewerConfig;
    }

    public void setCustomHeaders(JSONObject customHeaders) {
        mCustomHeaders = customHeaders;
    }

    public void setSupportFragmentManager(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Sets the navigation icon by its drawable resource name; unknown names are ignored.
     *
     * @param iconName drawable resource name. (not id)
     */
    public void setNavIconResName(String iconName) {
        if (iconName == null) {
            return;
        }
        int resource = Utils.getResourceDrawable(getContext(), iconName);
        // Zero is never a valid resource id, so the icon already set stays.
        if (resource != 0) {
            mNavIconRes = resource;
        }
    }

    public void setShowNavIcon(boolean shouldShowNavIcon) {
        mShowNavIcon = shouldShowNavIcon;
    }

    public void setTabHostListener(PdfViewCtrlTabHostFragment2.TabHostListener tabHostListener) {
        mTabHostListener = tabHostListener;
    }

    /**
     * Called in {@link #prepView()} to create the viewer builder from the values set on this view.
     */
    protected void buildViewer() {
        // With no URI, mViewerBuilder keeps whatever it held before, so prepView stops only if no
        // builder was ever made.
        if (mDocumentUri == null) {
            return;
        }
        // Hiding the icon passes 0 rather than a drawable. The password defaults to an empty
        // string when none was set.
        mViewerBuilder = ViewerBuilder2.withUri(mDocumentUri, mPassword)
                .usingConfig(mViewerConfig)
                .usingNavIcon(mShowNavIcon ? mNavIconRes : 0)
                .usingCustomHeaders(mCustomHeaders);
    }

    /**
     * Calls {@link ViewerBuilder2#build(Context)} and is called within {@link #prepView()}
     * @return the {@link PdfViewCtrlTabHostFragment2} object
     */
    protected PdfViewCtrlTabHostFragment2 getViewer() {
        // Requires buildViewer to have produced a builder first.
        return mViewerBuilder.build(getContext());
    }

    /**
     * Builds the viewer based on the parameters the client has already set.
     */
    protected void prepView() {

        // Build the viewer instance using the ViewerBuilder2 object
        buildViewer();
        if (mViewerBuilder == null) {
            return;
        }

        // cleanup() clears this field on every detach, so after a re-attach a new fragment is
        // always created. Only a repeat prepView call while attached reuses it.
        if (mPdfViewCtrlTabHostFragment != null) {
            // The hosting fragment already exists, so just add the tab again
            mPdfViewCtrlTabHostFragment.onOpenAddNewTab(mViewerBuilder.createBundle(getContext()));
        } else {
            // The hosting fragment was not yet set, first time creating the view/fragment
            mPdfViewCtrlTabHostFragment = getViewer();
            // Without a FragmentManager the fragment is still built and gets the listeners, but it
            // is never added, so this view shows nothing.
            if (mFragmentManager != null) {
                // Add and commit the hosting fragment synchronously so its view is available right away
                mFragmentManager.beginTransaction().add(mPdfViewCtrlTabHostFragment, String.valueOf(getId())).commitNow();
                // Get hosting fragment's view and add it to this component's view
                View tabHostView = mPdfViewCtrlTabHostFragment.getView();
                // The view is null if the fragment created none.
                if (tabHostView != null) {
                    addView(tabHostView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
        }
    }

    /**
     * Removes the hosting fragment from the {@link FragmentManager}, and its view from this view,
     * and releases the references.
     */
    protected void cleanup() {
        removeAllViews();
        if (mFragmentManager != null) {
            Fragment pdfViewCtrlTabHostFragment = mFragmentManager.findFragmentByTag(String.valueOf(getId()));
            if (pdfViewCtrlTabHostFragment != null) {
                // Detach can happen after the host's state is saved, where a plain commit() would
                // throw IllegalStateException.
                mFragmentManager.beginTransaction().remove(pdfViewCtrlTabHostFragment).commitAllowingStateLoss();
            }
        }
        // The FragmentManager is dropped too, so it must be set again before the next attach.
        mPdfViewCtrlTabHostFragment = null;
        mFragmentManager = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, not just the first.
        prepView();
        if (mPdfViewCtrlTabHostFragment != null) {
            // Add this view component as a listener to the PdfViewCtrlTabHostFragment2 so we can
            // receive and respond to PdfViewCtrlTabHostFragment2.TabHostListener events
            mPdfViewCtrlTabHostFragment.addHostListener(this);
            if (mTabHostListener != null) {
                // Also add the listener set via setTabHostListener()
                mPdfViewCtrlTabHostFragment.addHostListener(mTabHostListener);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mPdfViewCtrlTabHostFragment != null) {
            // Remove the listeners from the PdfViewCtrlTabHostFragment2
            mPdfViewCtrlTabHostFragment.removeHostListener(this);
            if (mTabHostListener != null) {
                // Also remove the listener set via setTabHostListener()
                mPdfViewCtrlTabHostFragment.removeHostListener(mTabHostListener);
                // The listener is dropped, so setTabHostListener must be called again before a
                // re-attach.
                mTabHostListener = null;
            }
        }
        // Runs after the listeners are removed, while the field still points at the fragment.
        cleanup();
    }

    /**
     * These callbacks do nothing, and the boolean ones return fixed answers. Behaviour belongs in
     * the listener given to setTabHostListener.
     */
    @Override
    public void onNavButtonPressed() {
        // do nothing
    }

    @Override
    public void onTabHostShown() {
        // do nothing
    }

    @Override
    public void onTabHostHidden() {
        // do nothing
    }

    @Override
    public void onJumpToSdCardFolder() {
        // do nothing
    }

    @Override
    public void onTabDocumentLoaded(String tag) {
        // do nothing
    }

    @Override
    public void onLastTabClosed() {
        // do nothing
    }

    @Override
    public void onExitSearchMode() {
        // do nothing
    }

    @Override
    public void onStartSearchMode() {
        // do nothing
    }

    @Override
    public boolean onOpenDocError() {
        return false;
    }

    @Override
    public boolean onToolbarCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        return false;
    }

    @Override
    public boolean onToolbarPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onToolbarOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onTabPaused(FileInfo info, boolean isCloseAction) {
        // do nothing
    }

    @Override
    public void onTabChanged(String tag) {
        // do nothing
    }

    @Override
    public boolean canShowFileCloseSnackbar() {
        return true;
    }

    @Override
    public boolean canShowFileInFolder() {
        return false;
    }

    @Override
    public void onShowFileInFolder(String tag, String folderPath, int itemSource) {
        // do nothing
    }

    @Override
    public boolean canRecreateActivity() {
        return false;
    }
}
