// Stand-in for the unserved PDF SDK's thumbnails dialog: its view holds a Toolbar
// (controls_thumbnails_view_toolbar, menu with action_filter, back icon dismisses); on dismiss
// the listener gets the PDFViewCtrl's current page.
package com.soldebex.pdf.controls;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.tools.R;

public class ThumbnailsViewFragment extends DialogFragment {

    public interface OnThumbnailsViewDialogDismissListener {
        void onThumbnailsViewDialogDismiss(int pageNum, boolean docPagesModified);
    }

    private PDFViewCtrl mPdfViewCtrl;
    private String mTitle;
    private OnThumbnailsViewDialogDismissListener mDismissListener;

    public static ThumbnailsViewFragment newInstance(boolean readOnly) {
        ThumbnailsViewFragment fragment = new ThumbnailsViewFragment();
        Bundle args = new Bundle();
        // read_only is never read in this stub; the SDK's dialog uses it to turn off page editing.
        args.putBoolean("read_only", readOnly);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPdfViewCtrl(PDFViewCtrl pdfViewCtrl) {
        mPdfViewCtrl = pdfViewCtrl;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setOnThumbnailsViewDialogDismissListener(OnThumbnailsViewDialogDismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.controls_fragment_thumbnails_view, container, false);
        Toolbar toolbar = view.findViewById(R.id.controls_thumbnails_view_toolbar);
        toolbar.setTitle(mTitle);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(v -> dismiss());
        toolbar.inflateMenu(R.menu.controls_fragment_thumbnails_view);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            // docPagesModified is always false in this stub, which edits no pages; the SDK's
            // dialog reports real page changes.
            mDismissListener.onThumbnailsViewDialogDismiss(mPdfViewCtrl != null ? mPdfViewCtrl.getCurrentPage() : 0, false);
        }
    }
}
