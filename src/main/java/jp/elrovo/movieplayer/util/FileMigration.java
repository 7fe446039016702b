/*
 * Moves each history row's downloaded movie and PDF between the two movie folders, one subfolder
 * per access key, either forward (second folder to first) or in reverse. The work runs when the
 * Single is subscribed. The Single emits the number of files moved, or fails with the first
 * IOException, in which case files already moved stay moved. The cursor is walked from its first
 * row and left where it ends; closing it is up to the caller.
 */
package jp.elrovo.movieplayer.util;

import android.database.Cursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import io.reactivex.Single;
import timber.log.Timber;

/**
 * 履歴行 (access_key, target_id) のダウンロード済みファイル (.mp4 / .pdf) を
 * 旧フォルダから現在のフォルダへ移動する。フォルダは StorageHelper の getMovieDirs の通り
 * (先頭が現在、2番目が旧フォルダ)。処理は購読時に行い、値は移動したファイル数。
 */
public class FileMigration {
    /**
     * Each row can move one file per extension, so at most two files per row.
     */
    private static final String[] EXTENSIONS = {"mp4", "pdf"};

    private final Cursor cursor;

    public FileMigration(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * 旧フォルダから現在のフォルダへ移動する
     */
    public Single<Integer> migrate() {
        return Single.fromCallable(() -> move(false));
    }

    /**
     * (デバッグ用) 現在のフォルダから旧フォルダへ戻す
     */
    public Single<Integer> reverseDebug() {
        return Single.fromCallable(() -> move(true));
    }

    private int move(boolean reverse) throws IOException {
        List<File> dirs = new StorageHelper(AppInfo.getContext()).getMovieDirs();
        // 旧フォルダが無い (ストレージが見つからない) 場合は移動するものが無い
        if (dirs.size() < 2 || !cursor.moveToFirst()) {
            return 0;
        }
        // dirs.get(0) is the current folder and dirs.get(1) the older one; reverse only swaps
        // source and target.
        File from = reverse ? dirs.get(0) : dirs.get(1);
        File to = reverse ? dirs.get(1) : dirs.get(0);

        int count = 0;
        do {
            int accessKeyIndex = cursor.getColumnIndex("access_key");
            int targetIdIndex = cursor.getColumnIndex("target_id");
            if (cursor.isNull(accessKeyIndex) || cursor.isNull(targetIdIndex)) {
                // In a do-while loop, continue jumps to the moveToNext condition, so a row with a
                // null key or id is skipped and the walk still advances.
                continue;
            }
            String accessKey = cursor.getString(accessKeyIndex);
            String targetId = cursor.getString(targetIdIndex);
            for (String ext : EXTENSIONS) {
                String name = targetId + "." + ext;
                // For example, access_key "k1" and target_id "42" give from/k1/42.mp4 and
                // from/k1/42.pdf, each counted separately when it exists.
                File src = new File(new File(from, accessKey), name);
                if (!src.exists()) {
                    continue;
                }
                File dst = new File(new File(to, accessKey), name);
                moveFile(src, dst);
                Timber.d("moved %s -> %s", src, dst);
                count++;
            }
        } while (cursor.moveToNext());
        return count;
    }

    private static void moveFile(File src, File dst) throws IOException {
        File dir = dst.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("mkdirs failed: " + dir);
        }
        // A rename on the same volume finishes the move, with nothing left to clean up.
        if (src.renameTo(dst)) {
            return;
        }
        // 別ボリュームへは rename できないのでコピーしてから削除する
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[64 * 1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            // Removes the partly copied target so that only the source remains before the error is
            // passed on.
            dst.delete();
            throw e;
        }
        // Reached only after a complete copy.
        if (!src.delete()) {
            throw new IOException("delete failed: " + src);
        }
    }
}
