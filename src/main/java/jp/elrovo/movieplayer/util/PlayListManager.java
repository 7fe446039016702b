/*
 * Stores named movie playlists as one JSON array in the SharedPreferences file named by the access
 * key, and holds the editing and playback state that screens share through one instance. Each
 * movie is a String[] row read with the index constants. Every change reads the array with
 * getPlaylists, alters it and writes the whole array back with setPlaylists. deletePlayList and
 * updatePlaylist act on the position set by setEditMode. Playback needs setPlayPlaylist before
 * setPlayNumber, which fills the current row's decryption key from the history database.
 */
package jp.elrovo.movieplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import jp.elrovo.movieplayer.database.DatabaseHelper;
import jp.elrovo.movieplayer.database.HistoryDataModel;

import timber.log.Timber;

public class PlayListManager {

    /**
     * Slot indices into each movie's String[] row: ACCESS_KEY is slot 0 and URL is the highest,
     * slot 8.
     */
    public static final int TARGET_ID = 1;
    public static final int TITLE = 2;
    public static final int TITLE_KANA = 3;
    public static final int ARTIST = 4;
    public static final int THUMB = 5;
    public static final int TYPE = 6;
    public static final int CRYPT_KEY = 7;
    public static final int ACCESS_KEY = 0;
    public static final int URL = 8;
    /**
     * Number of slots in a row; indices 0 through 8 give nine.
     */
    public static final int MOVIE_DATA_LENGTH = 9;
    public static final String PREFERENCES_PLAY_LIST = "playlist";
    /**
     * Shared instance handed out by getInstance; initPlayListManager sets it back to null so the
     * next call builds a fresh one.
     */
    private static PlayListManager mInstance = null;
    private Context mContext;
    private String accessKey;
    private boolean isEdit = false;
    /**
     * Index into the stored playlists that deletePlayList and updatePlaylist act on; only
     * setEditMode sets it.
     */
    private int editPosition;
    private ArrayList<String[]> editPlaylist;
    private PlayList playList;
    private int playNumber;
    /**
     * Row count of playList taken when setPlayPlaylist ran; later changes to that list do not
     * update it.
     */
    private int playListSize;
    private int playTime = 0;
    private String editTitle;

    public PlayListManager(Context context, String accessKey) {
        this.mContext = context;
        this.accessKey = accessKey;
    }

    /**
     * The instance is built on the first call only. Later calls keep the first Context and just
     * swap the access key, so later reads and writes use the newest key's preferences file.
     */
    public static synchronized PlayListManager getInstance(Context context, String accessKey) {
        if (mInstance == null) {
            mInstance = new PlayListManager(context, accessKey);
        } else {
            mInstance.accessKey = accessKey;
        }
        return mInstance;
    }

    public static void initPlayListManager() {
        mInstance = null;
    }

    /**
     * 「playlist」キーのプレイリストの取得
     *
     * @return list <PlayList> プレイリストオブジェクトの配列
     */
    public ArrayList<PlayList> getPlaylists() {

        // Each access key has its own preferences file, so playlists saved under one key are not
        // seen under another.
        SharedPreferences preferences = this.mContext.getSharedPreferences(accessKey, Context.MODE_PRIVATE);

        String json = preferences.getString(PREFERENCES_PLAY_LIST, null);

        // Null rather than an empty list means nothing has been saved yet; addPlaylist checks for
        // this case.
        if (json == null) {
            return null;
        }

        Gson gson = new Gson();
        // The anonymous TypeToken carries the element type, so Gson builds PlayList objects
        // instead of generic maps.
        ArrayList<PlayList> list = gson.fromJson(json, new TypeToken<ArrayList<PlayList>>() {
        }.getType());
        return list;
    }

    /**
     * 「playlist」キーのプレイリストの保存
     *
     * @param playLists <PlayList> ArrayList PlayListオブジェクトの配列
     */
    public void setPlaylists(ArrayList<PlayList> playLists) {
        Gson gson = new Gson();
        String json = gson.toJson(playLists);

        SharedPreferences preferences = this.mContext.getSharedPreferences(accessKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(PREFERENCES_PLAY_LIST, json);
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new value, so a getPlaylists right after sees it.
        editor.apply();

    }

    public void addEditPlaylist(ArrayList<String[]> mAddList) {
        if (editPlaylist == null) {
            // The first batch is adopted as given, not copied, so later appends also change the
            // caller's list.
            editPlaylist = mAddList;
        } else {
            editPlaylist.addAll(mAddList);
        }
    }

    public void deletePlayList() {
        ArrayList<PlayList> mPlayList = getPlaylists();
        // Removes by the index set in setEditMode, then writes the whole shortened array back.
        mPlayList.remove(editPosition);
        setPlaylists(mPlayList);
    }

    public ArrayList<String[]> getEditPlaylist() {
        return editPlaylist;
    }

    public void setEditPlaylist(ArrayList<String[]> playList) {
        this.editPlaylist = playList;
    }

    public void addPlaylist(String title, ArrayList<String[]> movies) {
        // いまのプレイリストを取り出す
        ArrayList<PlayList> mPlayList = getPlaylists();

        // With nothing saved yet, a new array is started so the first playlist can be stored.
        if (mPlayList == null) {
            mPlayList = new ArrayList<PlayList>();
        }

        PlayList play_list = new PlayList();
        play_list.name = title;
        // Creation time in milliseconds since the epoch.
        play_list.time = System.currentTimeMillis();
        play_list.list = movies;

        mPlayList.add(play_list);
        setPlaylists(mPlayList);
    }

    public void updatePlaylist(ArrayList<String[]> editMovies, String title) {
        // いまのプレイリストを取り出す
        ArrayList<PlayList> mPlayList = getPlaylists();

        // Replaces both the name and the rows at the position chosen by setEditMode; the time
        // field keeps its old value.
        mPlayList.get(editPosition).name = title;
        mPlayList.get(editPosition).list = editMovies;

        setPlaylists(mPlayList);
    }

    public void setEditMode(int position) {
        isEdit = true;
        editPosition = position;
    }

    public String getEditTitle() {
        return editTitle;
    }

    public void setEditTitle(String editTitle) {
        this.editTitle = editTitle;
    }

    public void setAddMode() {
        isEdit = false;
    }

    public boolean isEdit() {
        return isEdit;
    }


    public PlayList getPlayPlaylist() {
        return playList;
    }

    public void setPlayPlaylist(PlayList playList) {
        this.playList = playList;
        // playList and its list must not be null here, since the size is read at once.
        this.playListSize = this.playList.list.size();
    }

    public int getPlayNumber() {
        return playNumber;
    }

    public void setPlayNumber(int playNumber) {
        this.playNumber = playNumber;

        // DBから復号化キーを取得
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(mContext, null);
        // setPlayPlaylist must have run first, and playNumber must be a valid row index, because
        // the lookup reads that row.
        dbHelper.openWrite();

        HistoryDataModel dataModel = new HistoryDataModel(dbHelper);
        // The row's slot 1 (target id) and slot 0 (access key) form the query; for example,
        // playNumber 2 uses those two slots of row 2.
        Cursor cursor = dataModel.findByTargetIdAndAccessKey(playList.list.get(playNumber)[TARGET_ID], playList.list.get(playNumber)[ACCESS_KEY]);
        // Only the first matching record is used. Without one the row keeps its CRYPT_KEY.
        if (cursor.moveToFirst()) {
            Timber.d("db crypt :" + cursor.getString(cursor.getColumnIndex("crypt_key")));
            // Writes into the row array held by playList, so every holder of this PlayList sees
            // the new key.
            playList.list.get(playNumber)[CRYPT_KEY] = cursor.getString(cursor.getColumnIndex("crypt_key"));
        }
        // Only the cursor is closed; the helper opened with openWrite stays open.
        cursor.close();
    }

    public int getPlayListSize() {
        return playListSize;
    }

    public int getPlayTime() {
        return playTime;
    }

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }

}
