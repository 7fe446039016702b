// Stand-in for the unserved PDF SDK's document view: a plain View (it draws no pages) that keeps
// its document. openUrlAsync downloads the URL on a background thread, opens it as a PDFDoc and,
// on the main thread, sets it and reports the download (PAGE, or FAILED) and load events.
package com.soldebex.pdf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.tools.ToolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PDFViewCtrl extends View {

    public enum PageViewMode { FIT_PAGE }

    public enum PagePresentationMode { SINGLE }

    public enum DownloadState { PAGE, FAILED }

    public enum PageChangeState { ONGOING }

    public interface DocumentDownloadListener {
        void onDownloadEvent(DownloadState state, int pageNum, int pageCount, int objNum, String message);
    }

    public interface DocumentLoadListener {
        void onDocumentLoaded();
    }

    public interface PageChangeListener {
        void onPageChange(int oldPage, int curPage, PageChangeState state);
    }

    private final List<DocumentDownloadListener> mDownloadListeners = new ArrayList<>();
    private final List<DocumentLoadListener> mLoadListeners = new ArrayList<>();
    private final List<PageChangeListener> mPageChangeListeners = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private PDFDoc mDoc;
    private int mCurrentPage;
    private volatile boolean mDestroyed;

    public PDFViewCtrl(Context context) {
        super(context);
    }

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addDocumentDownloadListener(DocumentDownloadListener listener) {
        mDownloadListeners.add(listener);
    }

    public void addDocumentLoadListener(DocumentLoadListener listener) {
        mLoadListeners.add(listener);
    }

    public void addPageChangeListener(PageChangeListener listener) {
        mPageChangeListeners.add(listener);
    }

    // Display settings: the stand-in renders nothing, so these keep nothing.
    public void setupThumbnails(boolean useEmbedded, boolean generateAtRuntime, boolean useDiskCache,
                                int thumbMaxSideLength, long maxAbsoluteCacheSize, double maxPercentageCacheSize) {
    }

    public void setMaintainZoomEnabled(boolean enabled) {
    }

    public void setPageRefViewMode(PageViewMode mode) {
    }

    public void setPreferredViewMode(PageViewMode mode) {
    }

    public void setPageViewMode(PageViewMode mode) {
    }

    public void setPagePresentationMode(PagePresentationMode mode) {
    }

    public void setToolManager(ToolManager toolManager) {
    }

    public void requestRendering() {
        invalidate();
    }

    public void setDoc(PDFDoc doc) {
        mDoc = doc;
        // The page stays 1 after a load, and no page change listener is ever called here, while
        // the SDK reports page turns.
        mCurrentPage = doc != null ? 1 : 0;
        invalidate();
    }

    public PDFDoc getDoc() {
        return mDoc;
    }

    /** 1-based; 0 without a document. */
    public int getCurrentPage() {
        return mCurrentPage;
    }

    /** cacheFile, password and options may be null (a file in the cache dir is used). */
    public void openUrlAsync(String url, String cacheFile, String password, Object options) {
        // Password and options are never used, so the download is a plain request and the password
        // does not reach the document, where the SDK applies both.
        File cacheDir = getContext().getCacheDir();
        new Thread(() -> {
            PDFDoc doc = null;
            try {
                File file = cacheFile != null ? new File(cacheFile) : File.createTempFile("pdfviewctrl", ".pdf", cacheDir);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[16 * 1024];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    connection.disconnect();
                }
                doc = new PDFDoc(file.getPath());
            } catch (IOException | PDFNetException e) {
                // reported as FAILED below
            }
            PDFDoc result = doc;
            mMainHandler.post(() -> {
                if (mDestroyed) {
                    return;
                }
                if (result == null) {
                    for (DocumentDownloadListener l : new ArrayList<>(mDownloadListeners)) {
                        l.onDownloadEvent(DownloadState.FAILED, 0, 0, 0, url);
                    }
                    return;
                }
                setDoc(result);
                // the stand-in does not count pages: the first page arrives, page count unknown (0)
                for (DocumentDownloadListener l : new ArrayList<>(mDownloadListeners)) {
                    l.onDownloadEvent(DownloadState.PAGE, 1, 0, 0, url);
                }
                for (DocumentLoadListener l : new ArrayList<>(mLoadListeners)) {
                    l.onDocumentLoaded();
                }
            });
        }, "PDFViewCtrl-download").start();
    }

    public void destroy() {
        mDestroyed = true;
        mDownloadListeners.clear();
        mLoadListeners.clear();
        mPageChangeListeners.clear();
        mDoc = null;
        mCurrentPage = 0;
    }
}
