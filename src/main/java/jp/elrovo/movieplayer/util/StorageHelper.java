/*
 * Builds candidate file paths for downloaded movies (.mp4) and photo books (.pdf) and finds which
 * of them exist. Each lookup goes through getMovieDirs, which puts a "movie" folder under this
 * helper's base directory first and may add a legacy folder on a storage volume found by
 * reflection. Files sit at <dir>/<id>/<key>.<ext>, and the "exists" methods return the first hit
 * in that order, so the newer location wins when both hold the file. Every lookup repeats the
 * volume scan and the /proc/mounts read, because nothing is cached.
 */
package jp.elrovo.movieplayer.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import timber.log.Timber;

public class StorageHelper {
    private final static String MOVIE_EXTENSION = "mp4";
    private final static String PHOTOBOOK_EXTENSION = "pdf";
    /**
     * Fixed at construction as <last external Downloads files dir>/<package name>. Every
     * non-legacy path is built beneath it.
     */
    private final File baseDir;

    public StorageHelper(Context context) {
        File[] dirArry =
                context.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);

        // getExternalFilesDirs returns one entry per storage volume, and this takes the last one.
        File movieDir = dirArry[dirArry.length - 1];
        baseDir = new File(movieDir, context.getPackageName());
    }

    /**
     * Order matters: index 0 is the current location and any legacy directory follows. The
     * first-match lookups below depend on this.
     */
    List<File> getMovieDirs() {
        List<File> dirs = new ArrayList<>();
        dirs.add(new File(baseDir, "movie"));

        // Also look in the legacy movie location on external storage
        File oldMovieDir = oldMovieDir();
        if (oldMovieDir != null) {
            dirs.add(oldMovieDir);
        }
        
        return dirs;
    }

    /**
     * Example: id "7" gives [baseDir/movie/7] plus <legacy>/7 when a volume was found.
     */
    public List<File> getUserDirs(String id) {
        List<File> userDirs = new ArrayList<>();
        for (File dir : getMovieDirs()) {
            userDirs.add(new File(dir, id));
        }
        return userDirs;
    }

    /**
     * Yields the same paths as getMovieFiles, but as a List. Example: id "7" and key "a1" give
     * baseDir/movie/7/a1.mp4 first.
     */
    public List<File> getUserFiles(String id, String key) {
        String fname = String.format("%s.%s", key, MOVIE_EXTENSION);
        List<File> userFiles = new ArrayList<>();

        for (File userDir : getUserDirs(id)) {
            userFiles.add(new File(userDir, fname));
        }
        return userFiles;
    }

    public boolean existsUserFile(String id, String key) {
        for (File file : getUserFiles(id, key)) {
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the same <movieDir>/<id>/<key>.mp4 paths as getUserFiles and returns them as an
     * array.
     */
    public File[] getMovieFiles(String id, String key) {
        String fname = String.format("%s.%s", key, MOVIE_EXTENSION);
        List<File> files = new ArrayList<>();

        for (File movieDirs : getMovieDirs()) {
            File dir = new File(movieDirs, id);
            files.add(new File(dir, fname));
        }
        return files.toArray(new File[0]);
    }

    /**
     * Returns null when no candidate exists, so callers must check before use.
     */
    public File getExistsMovieFile(String id, String key) {
        for (File file : getMovieFiles(id, key)) {
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    public boolean existsMovieFile(String id, String key) {
        for (File file : getMovieFiles(id, key)) {
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same layout as the movie paths, with the .pdf extension in the per-id folders under the
     * movie directories.
     */
    public List<File> getPhotoBookFiles(String id, String key) {
        String fname = String.format("%s.%s", key, PHOTOBOOK_EXTENSION);
        List<File> files = new ArrayList<>();

        for (File movieDirs : getMovieDirs()) {
            File dir = new File(movieDirs, id);
            files.add(new File(dir, fname));
        }
        return files;
    }

    public File getExistsPhotoBookFile(String id, String key) {
        for (File file : getPhotoBookFiles(id, key)) {
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    public boolean existsPhotoBookFile(String id, String key) {
        for (File file : getPhotoBookFiles(id, key)) {
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Below API 23 (M), permissions are granted at install time, so no runtime check is done.
     */
    public static boolean isPermitted(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        int result = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Prefers the first removable volume that appears in /proc/mounts. Failing that, it takes the
     * first volume of any kind, and only returns null when reflection found no volumes at all.
     */
    private String getRemovableStoragePaths(Context context) {
        List<String> removables = getPaths(context, true);
        if (removables.size() > 0) {
            Timber.d("sd card found : " + removables.get(0));
            return removables.get(0);
        }
        List<String> others = getPaths(context, false);
        if (others.size() > 0) {
            Timber.d("not removable storage found : " + others.get(0));
            return others.get(0);
        }
        Timber.d("sd card not found");
        return null;
    }

    /**
     * Uses the Context from AppInfo rather than a constructor argument. The path is rooted at the
     * chosen volume, e.g. <volume>/Android/data/<package>/files/movie/.
     */
    private File oldMovieDir() {
        String path = getRemovableStoragePaths(AppInfo.getContext());
        if (path != null) {
            return new File(path + "/Android/data/" + AppInfo.getContext().getPackageName()
                    + "/files/movie/");
        }
        return null;
    }

    // Lists storage volume paths via the hidden StorageManager/StorageVolume API
    private List<String> getPaths(Context context, boolean isRemovableOnly) {
        List<String> list = new ArrayList<>();
        try {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Method getList = sm.getClass().getDeclaredMethod("getVolumeList");
            Object[] volumes = (Object[]) getList.invoke(sm);
            for (Object volume : volumes) {

                Method getPath = volume.getClass().getDeclaredMethod("getPath");
                Method isRemovable = volume.getClass().getDeclaredMethod("isRemovable");
                String path = (String) getPath.invoke(volume);
                Timber.d("path : "+path);
                boolean removable = (boolean) isRemovable.invoke(volume);
                Timber.d("removable : "+removable);

                // With isRemovableOnly set, a volume needs both the removable flag and a mount
                // entry. Without it, every volume is added unchecked.
                if (isRemovableOnly && removable && isMounted(path)) {
                    list.add(path);
                } else if (!isRemovableOnly) {
                    list.add(path);
                }
            }

        } catch (ClassCastException | ReflectiveOperationException e) {
            Timber.e(e);
        }
        return list;
    }

    /**
     * A plain substring test, so any /proc/mounts line that contains the path counts as a match.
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
            return false;
        } catch (FileNotFoundException exp) {
            // A missing /proc/mounts is rethrown unchecked, which escapes getPaths because that
            // method only catches reflective and cast errors.
            throw new RuntimeException(exp);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }
}
