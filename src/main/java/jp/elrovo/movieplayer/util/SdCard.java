/*
 * Resolves the app's movie folder on external storage and builds paths to MP4 files in per-user
 * subfolders of it. getMovieDir picks a storage root from StorageManager's volume list, read by
 * reflection, preferring a mounted removable volume and falling back to the first volume listed,
 * and caches the result. setMovieFile then fixes the user folder and file that the other methods
 * check, create or delete.
 */
package jp.elrovo.movieplayer.util;

import android.content.Context;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import timber.log.Timber;

public class SdCard
{

    // 動画のフォルダパス
    private String movieDirPath = null;
    /**
     * Set together by setMovieFile; createUserDir, isExistUserDir, isExistMovieFile and
     * deleteMovieFile dereference the File fields, so setMovieFile must have returned true first.
     */
    private String userDirPath = null;
    private String moviePath = null;
    private File movieFile = null;
    private File userDir = null;
    private Context mContext;

    /**
     * constructer
     */
    public SdCard(Context context) {

        this.mContext = context;

        context.getExternalCacheDir();
    }

    /**
     * 指定ディレクトリに動画ファイルが存在するか確認します
     *
     * @return boolean
     */
    public boolean isExistFile(String directory, String fileName) {

        String check_path = getMovieDir() + directory;
        File user = new File(check_path);
        // Example: movie dir .../files/movie/, directory user1 and fileName abc give
        // .../files/movie/user1/abc.mp4; the File round-trip drops a trailing slash from
        // directory, so the join has a single separator.
        String path = user.getPath() + "/" + fileName + ".mp4";
        File file = new File(path);
        return (file.exists()) ? true : false;
    }

    /**
     * 動画ファイルのパスとファイルオブジェクトを設定します
     *
     * @return boolean
     */
    public boolean setMovieFile(String directory, String fileName) {

        //ディレクトリパス設定
        String dirPath = getMovieDir();
        // With no storage found, the previous folder and file fields stay as they were and false
        // tells the caller.
        if (dirPath == null) {
            return false;
        }
        userDirPath = dirPath + directory;
        //ディレクトリファイルオブジェクト生成
        userDir = new File(userDirPath);

        //動画ファイルパス
        moviePath = userDir.getPath() + "/" + fileName + ".mp4";
        //動画ファイルオブジェクト取得
        movieFile = new File(moviePath);

        return true;
    }

    /**
     * 動画フォルダのパスを取得します
     *
     * @return String
     */
    public String getMovieDir() {
        // A null result is not cached, so the volume lookup is retried on each call until one
        // succeeds.
        if (movieDirPath == null) {
            String removableStoragePath = getRemovableStoragePaths(mContext);
            if (removableStoragePath != null) {
                // Ends with a slash, so callers append the folder name directly.
                this.movieDirPath = removableStoragePath + "/Android/data/" + mContext.getPackageName() + "/files/movie/";
            }
        }
        Timber.d("getMovieDir : " + this.movieDirPath);
        return this.movieDirPath;
    }

    /**
     * 動画ファイルのパスを取得します
     *
     * @return String
     */
    public String getMoviePath() {
        return moviePath;
    }

    /**
     * 動画ファイルを取得します
     *
     * @return File
     */
    public File getMovieFile() {
        return movieFile;
    }

    /**
     * ユーザーが作成したディレクトリのパスを取得します
     *
     * @return String
     */
    public String getUserDirPath() {
        return userDirPath;
    }

    /**
     * ユーザーが作成したディレクトリのファイルを取得します
     *
     * @return File
     */
    public File getUserDir() {
        return userDir;
    }

    /**
     * ユーザーディレクトリを作成します
     *
     * @return boolean
     */
    public boolean createUserDir() {
        if (this.userDir.exists()) {
            return true;
        }
        // True if the folder already existed or mkdirs created it along with any missing parents.
        return this.userDir.mkdirs();
    }

    /**
     * ユーザーディレクトリが存在するか確認します
     *
     * @return boolean
     */
    public boolean isExistUserDir() {
        return this.userDir.exists();
    }

    /**
     * 動画ファイルが存在するか確認します
     *
     * @return boolean
     */
    public boolean isExistMovieFile() {
        return this.movieFile.exists();
    }

    /**
     * 動画ファイルを削除します
     *
     * @return void
     */
    public void deleteMovieFile() {
        this.movieFile.delete();
        return;
    }

    private String getRemovableStoragePaths(Context context) {
        List<String> sdcards = getPaths(context, true);

        // Each pass uses only the first entry in volume-list order.
        if (sdcards.size() > 0) {
            String path = sdcards.get(0);
            Timber.d("sd card found : " + path);
            return path;
        }
        // Fallback: the first volume of any kind, mounted or not.
        sdcards = getPaths(context, false);
        if (sdcards.size() > 0) {
            String path = sdcards.get(0);
            Timber.d("not removable storage found : " + path);
            return path;
        }
        Timber.d("sd card not found");
        return null;
    }

    private List<String> getPaths(Context context, boolean isRemovableOnly) {
        List<String> paths = new ArrayList<String>();
        try {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            GetVolumeList:
            {
                //getVolumeList() を使う
                Method m = sm.getClass().getDeclaredMethod("getVolumeList");
                Object[] volumes = (Object[]) m.invoke(sm);
                for (Object volume : volumes) {
                    // getDeclaredMethod finds only methods declared on that exact class, not
                    // inherited ones; a failed lookup ends the loop and the paths gathered so far
                    // are returned.
                    Method getPath = volume.getClass().getDeclaredMethod("getPath");
                    Method isRemovable = volume.getClass().getDeclaredMethod("isRemovable");
                    String path = (String) getPath.invoke(volume);
                    Timber.d("path : " + path);
                    boolean removable = ((Boolean) isRemovable.invoke(volume));
                    Timber.d("removable : " + removable);
                    // With isRemovableOnly, only mounted removable volumes are kept;
                    // without it, every volume is kept, mounted or not.
                    if (isRemovableOnly && removable && isMounted(path)) {
                        paths.add(path);
                    } else if (!isRemovableOnly) {
                        paths.add(path);
                    }
                }
            }
        } catch (ClassCastException | ReflectiveOperationException e) {
            Timber.e(e);
        }
        return paths;
    }

    /**
     * Reads /proc/mounts line by line and returns true at the first line containing path anywhere
     * in it; a missing file becomes a RuntimeException, which getPaths does not catch.
     */
    private boolean isMounted(String path) {
        Scanner scanner = null;
        try {
            scanner = new Scanner(new FileInputStream(new File("/proc/mounts")));
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (line.contains(path)) {
                    return true;
                }
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            // Also runs on the early return, closing the stream.
            if (scanner != null) {
                scanner.close();
            }
        }
        return false;
    }
}
