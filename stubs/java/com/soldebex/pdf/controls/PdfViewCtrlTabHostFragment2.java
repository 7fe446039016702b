// Stand-in for the unserved PDF SDK's tabbed viewer fragment: keeps its host listeners and the
// tabs opened with onOpenAddNewTab; its view is an empty frame (it draws no document).
package com.soldebex.pdf.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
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
    }
}
