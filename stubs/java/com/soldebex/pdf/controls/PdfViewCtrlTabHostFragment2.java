// Stand-in for the unserved PDF SDK's tabbed viewer fragment. Its view holds one PDFViewCtrl (it
// draws no pages, and shows no tabs). It opens the document Uri of its arguments, and of each tab
// given to onOpenAddNewTab, in that control: a file Uri as a PDFDoc, an http(s) Uri with
// openUrlAsync. Its host listeners then hear onTabDocumentLoaded with the Uri as the tab's tag, or
// onOpenDocError when the document could not be opened.
package com.soldebex.pdf.controls;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.model.FileInfo;

import java.util.ArrayList;
import java.util.List;

public class PdfViewCtrlTabHostFragment2 extends Fragment {

    public interface TabHostListener {
        void onNavButtonPressed();

        void onTabHostShown();

        void onTabHostHidden();

        void onJumpToSdCardFolder();

        void onTabDocumentLoaded(String tag);

        void onLastTabClosed();

        void onExitSearchMode();

        void onStartSearchMode();

        boolean onOpenDocError();

        boolean onToolbarCreateOptionsMenu(Menu menu, MenuInflater inflater);

        boolean onToolbarPrepareOptionsMenu(Menu menu);

        boolean onToolbarOptionsItemSelected(MenuItem item);

        void onTabPaused(FileInfo fileInfo, boolean isCloseAction);

        void onTabChanged(String tag);

        boolean canShowFileCloseSnackbar();

        boolean canShowFileInFolder();

        void onShowFileInFolder(String tag, String folderPath, int itemSource);

        boolean canRecreateActivity();
    }

    private final List<TabHostListener> mHostListeners = new ArrayList<>();
    private final List<Bundle> mTabs = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private PDFViewCtrl mPdfViewCtrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        mPdfViewCtrl = new PDFViewCtrl(inflater.getContext());
        mPdfViewCtrl.addDocumentDownloadListener((state, pageNum, pageCount, objNum, url) -> {
            if (state == PDFViewCtrl.DownloadState.PAGE) {
                notifyOpened(url);
            } else {
                notifyOpened(null);
            }
        });
        frame.addView(mPdfViewCtrl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            openTab(getArguments());
        }
        for (Bundle tab : mTabs) {
            openTab(tab);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMainHandler.removeCallbacksAndMessages(null);
        mPdfViewCtrl.destroy();
        mPdfViewCtrl = null;
    }

    public void addHostListener(TabHostListener listener) {
        if (!mHostListeners.contains(listener)) {
            mHostListeners.add(listener);
        }
    }

    public void removeHostListener(TabHostListener listener) {
        mHostListeners.remove(listener);
    }

    public void onOpenAddNewTab(Bundle args) {
        mTabs.add(args);
        if (mPdfViewCtrl != null) {
            openTab(args);
        }
    }

    private void openTab(Bundle args) {
        Uri uri = args.getParcelable("uri");
        String scheme = uri != null ? uri.getScheme() : null;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            mPdfViewCtrl.openUrlAsync(uri.toString(), null, args.getString("password"), null);
            return;
        }
        PDFDoc doc = null;
        try {
            if (uri != null && (scheme == null || "file".equals(scheme))) {
                doc = new PDFDoc(uri.getPath());
            }
        } catch (PDFNetException e) {
            // reported as an open error below
        }
        PDFDoc opened = doc;
        // Posted, so that the listeners added right after the fragment's view was made hear it.
        mMainHandler.post(() -> {
            if (opened != null) {
                mPdfViewCtrl.setDoc(opened);
            }
            notifyOpened(opened != null ? uri.toString() : null);
        });
    }

    /** tag: the opened tab's Uri, or null when its document could not be opened. */
    private void notifyOpened(String tag) {
        for (TabHostListener listener : new ArrayList<>(mHostListeners)) {
            if (tag != null) {
                listener.onTabDocumentLoaded(tag);
            } else {
                listener.onOpenDocError();
            }
        }
    }
}
