/*
 * Downloads one URL to a file on a worker thread, using the first listed folder it can write to.
 * It reports through a DownloadListener: onPrepared from the worker, then byte totals, completion,
 * error or cancel on the UI thread. The task also carries the progress dialog's settings, and the
 * dialog's cancel button cancels the task. A failed or cancelled download removes its partly
 * written file. Errors are returned rather than thrown, so onPostExecute can pass them on.
 */
package jp.elrovo.movieplayer.util;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.fragment.dialog.ProgressDialogFragment;
import timber.log.Timber;

/**
 * url を GET して dirs のうち最初に使えるフォルダへ fileName で保存する。
 * 進捗はバイト数 (onPrepared に Content-Length、onUpdateDownloadSize にそこまでの合計)。
 */
public class DownloadAsyncTask extends AsyncTask<Void, Integer, Throwable> {

    public interface DownloadListener {
        /** ダウンロード済みの合計 (UIスレッド) */
        void onUpdateDownloadSize(int size);

        /** 全体の大きさが分かった時 (バックグラウンドスレッド) */
        void onPrepared(int progressMax);

        void onCompleted();

        /** 書き込み失敗は IOException のまま渡す (容量不足なら cause が ErrnoException ENOSPC) */
        void onError(Throwable e);

        void onCanceled();
    }

    private final String url;
    private final List<File> dirs;
    private final String fileName;
    private final DownloadListener listener;
    /**
     * Built once per task; its cancel button calls cancel(true), which also interrupts the worker
     * thread.
     */
    private final ProgressDialogFragment.DialogBuilder progressDialogBuilder;
    private String userAgent;
    /**
     * Set once a folder is chosen; it stays null when none is found, so cleanup then has nothing
     * to delete.
     */
    private File outFile;

    public DownloadAsyncTask(String url, List<File> dirs, String fileName, DownloadListener listener) {
        this.url = url;
        this.dirs = dirs;
        this.fileName = fileName;
        this.listener = listener;
        this.progressDialogBuilder = ProgressDialogFragment.builder()
                .setProgresStyle(ProgressDialogFragment.DialogBuilder.STYLE_HORIZONTAL)
                .setTitle("ダウンロード中")
                .setIndeterminate(false)
                .setProgress(0)
                .setNegativeTitle(R.string.msg_cancel)
                .setNegativeButtoneListener((dialog, which) -> cancel(true));
    }

    public void setUA(String ua) {
        this.userAgent = ua;
    }

    public ProgressDialogFragment.DialogBuilder getProgressDialogBuilder() {
        return progressDialogBuilder;
    }

    /**
     * ダイアログ生成前に大きさが分かった場合も最大値が反映されるようにする
     */
    public void initProgressDialog(int max) {
        progressDialogBuilder.setMax(max);
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try {
            File dir = findDir();
            if (dir == null) {
                // Returned rather than thrown, so it reaches onError through onPostExecute like
                // any other failure.
                return new IOException("no writable directory: " + dirs);
            }
            outFile = new File(dir, fileName);

            conn = (HttpURLConnection) new URL(url).openConnection();
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            // getResponseCode sends the request; any status other than 200, including other 2xx
            // codes, is treated as a failure.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return new IOException("HTTP " + code + " " + url);
            }
            // Runs on the worker thread; getContentLength gives -1 when the server sends no
            // length.
            listener.onPrepared(conn.getContentLength());

            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(outFile)) {
                byte[] buf = new byte[64 * 1024];
                int total = 0;
                int len;
                // isCancelled is checked before each read, so a cancel stops at the next 64 KB
                // block; AsyncTask then calls onCancelled instead of onPostExecute.
                while (!isCancelled() && (len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    total += len;
                    // The count is cumulative. For example, after reads of 65536 and 1000 bytes
                    // the listener sees 66536.
                    publishProgress(total);
                }
            }
            return null;
        } catch (IOException e) {
            Timber.e(e, "download failed. url:%s", url);
            return e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private File findDir() {
        for (File dir : dirs) {
            // A folder qualifies when it exists or can be created, and is writable; an empty list
            // yields null.
            if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
                return dir;
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        listener.onUpdateDownloadSize(values[0]);
    }

    @Override
    protected void onPostExecute(Throwable e) {
        if (e == null) {
            listener.onCompleted();
        } else {
            deleteOutFile();
            listener.onError(e);
        }
    }

    @Override
    protected void onCancelled(Throwable e) {
        // Removes the partial file whatever doInBackground returned.
        deleteOutFile();
        listener.onCanceled();
    }

    private void deleteOutFile() {
        if (outFile != null) {
            outFile.delete();
        }
    }
}
