/*
 * Maps synced content records into the history_data table and reads them back through the shared
 * DatabaseHelper, whose mDb must already be open. insert upserts one record per access key and
 * target id, taking type, url and title_kana from the lowest-id entry of its items array, while
 * insertFormMarker always adds a new row. The find methods bind the current time in milliseconds
 * against the pincode and play date windows, can add rows stored under the ar key, and split
 * results by type 11. Deletion takes two steps: logicalDeleteAllByAccessKey flags rows, insert
 * clears the flag on rows it writes again, and deleteAllByDeleted removes what stays flagged.
 */
package jp.elrovo.movieplayer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.Date;

import jp.elrovo.movieplayer.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class HistoryDataModel implements BaseColumns {

    public static final String TABLE_NAME = "history_data";
    public static final String ACCESS_KEY = "access_key";
    public static final String HISTORY_ID = "history_id";
    public static final String TARGET_ID = "target_id";
    public static final String ALBUM = "album";
    public static final String ARTIST = "artist";
    public static final String TITLE = "title";
    public static final String TITLE_KANA = "title_kana";
    public static final String INFO = "info";
    public static final String TYPE= "type";
    public static final String CRYPT_KEY = "crypt_key";
    public static final String URL = "url";
    public static final String THUMB = "thumb";
    public static final String THUMB_VERTICAL = "thumb_vertical";
    public static final String SORT = "sort";
    public static final String AUTO_LINK = "auto_link";
    public static final String DELETED = "deleted";
    public static final String PINCODE_FROM_DATE = "pincode_from_date";
    public static final String PINCODE_TO_DATE = "pincode_to_date";
    public static final String PLAY_FROM_DATE = "play_from_date";
    public static final String PLAY_TO_DATE = "play_to_date";
    public static final String DOWNLOADED ="downloaded";

    /**
     * Fresh installs get every column here, including those onUpgrade adds; album, artist, title
     * and title_kana are NOT NULL, so an insert must supply them or SQLiteDatabase.insert returns
     * -1.
     */
    public static final String SQL_CREATE =
            "CREATE TABLE " + TABLE_NAME + "(" +
                    HistoryDataModel._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + " NOT NULL" + ", "+
                    ACCESS_KEY + " TEXT" + " NOT NULL" + ", "+
                    HISTORY_ID + " INTEGER" + " NOT NULL" + ", "+
                    TARGET_ID + " TEXT" + " NOT NULL" + ", "+
                    ALBUM + " TEXT" + " NOT NULL" + ", "+
                    ARTIST + " TEXT" + " NOT NULL" + ", "+
                    TITLE + " TEXT" + " NOT NULL" + ", "+
                    TITLE_KANA + " TEXT" + " NOT NULL" + ", "+
                    INFO + " TEXT" + ", " +
                    THUMB + " TEXT" + ", " +
                    THUMB_VERTICAL + " TEXT"+ ", " +
                    TYPE + " INTEGER" + ", " +
                    CRYPT_KEY + " TEXT" + ", " +
                    URL + " TEXT" + ", " +
                    SORT + " INTEGER" + ", " +
                    AUTO_LINK + " TEXT" + ", " +
                    DELETED + " BOOLEAN" + ", " +
                    PINCODE_FROM_DATE + " INTEGER" + ", " +
                    PINCODE_TO_DATE + " INTEGER" + ", " +
                    PLAY_FROM_DATE + " INTEGER" + ", " +
                    PLAY_TO_DATE + " INTEGER" + ", " +
                    DOWNLOADED + " BOOLEAN" +
                    ");";

    public static final String SQL_DROP =
            "DROP TABLE " + TABLE_NAME + ";";

    // 論理削除されているデータを取得する用
    public static final String SQL_FIND_BY_DELETED =
            "SELECT * FROM " + TABLE_NAME
                    + " WHERE "+ DELETED + "= 1" ;


    // AccesskeyとターゲットIDで情報を取得する用
    public static final String SQL_FIND_BY_ACCESS_KEY_AND_TARGET_ID =
            "SELECT * FROM " + TABLE_NAME
                    + " WHERE "+ ACCESS_KEY + "= ? " +
                    " AND " + TARGET_ID + " = ? ";

    /**
     * Binds five arguments: the access key, then the current time four times. A row passes when
     * downloaded = 1 or now lies inside the pincode window, and now must also lie inside the play
     * window; a NULL bound leaves that side open. Example: with now 1000, pincode_to_date 900 and
     * downloaded 0 there is no match, while downloaded 1 with NULL play dates matches.
     */
    public static final String SQL_FIND_BY_ACCESSKEY =
            "SELECT * FROM " + HistoryDataModel.TABLE_NAME
                    +" WHERE "+HistoryDataModel.ACCESS_KEY+"=?"
                    +" AND (downloaded = 1 OR ((pincode_from_date IS NULL OR pincode_from_date <= ?) AND (pincode_to_date IS NULL OR pincode_to_date >= ?)))"
                    +"AND ((play_from_date IS NULL OR play_from_date <= ?) AND (play_to_date IS NULL OR play_to_date >= ?))";

    /**
     * Same five arguments; a row whose type is NULL fails type <> 11 and so appears in neither
     * this query nor the type = 11 one.
     */
    public static final String SQL_FIND_MOVIE_BY_ACCESSKEY =
            "SELECT * FROM " + HistoryDataModel.TABLE_NAME
                    +" WHERE "+HistoryDataModel.ACCESS_KEY+"=?"
                    +" AND (downloaded = 1 OR ((pincode_from_date IS NULL OR pincode_from_date <= ?) AND (pincode_to_date IS NULL OR pincode_to_date >= ?)))"
                    +"AND ((play_from_date IS NULL OR play_from_date <= ?) AND (play_to_date IS NULL OR play_to_date >= ?))"
                    +" " + "AND type <> 11";

    /**
     * Same five arguments as above, keeping only rows with type = 11.
     */
    public static final String SQL_FIND_PHOTOBOOK_BY_ACCESSKEY =
            "SELECT * FROM " + HistoryDataModel.TABLE_NAME
                    + " WHERE " + HistoryDataModel.ACCESS_KEY + "=?"
                    + " AND (downloaded = 1 OR ((pincode_from_date IS NULL OR pincode_from_date <= ?) AND (pincode_to_date IS NULL OR pincode_to_date >= ?)))"
                    + "AND ((play_from_date IS NULL OR play_from_date <= ?) AND (play_to_date IS NULL OR play_to_date >= ?))"
                    + " " + "AND type = 11";

    /**
     * Takes the caller's key, the ar key and then the pattern twice; no date window or deleted
     * test applies, and results sort by title_kana ignoring ASCII case.
     */
    public static final String SQL_FIND_BY_KEYWORD =
            "SELECT * FROM " + HistoryDataModel.TABLE_NAME
                    + " WHERE "+"(" + HistoryDataModel.ACCESS_KEY +"= ? "
                    + " OR " + HistoryDataModel.ACCESS_KEY + "=? )"
                    + " AND (" + HistoryDataModel.ARTIST + " LIKE ? OR "
                    + HistoryDataModel.TITLE + " LIKE ?)"
                    + " ORDER BY " + HistoryDataModel.TITLE_KANA + " COLLATE NOCASE ASC;";

    /**
     * The ordered variants append ORDER BY sort after the filters; rows with a NULL sort come
     * first.
     */
    private static final String SQL_FIND_BY_ACCESSKEY_ORDER =
            SQL_FIND_BY_ACCESSKEY + " ORDER BY " + HistoryDataModel.SORT + ";";

    private static final String SQL_FIND_MOVIE_BY_ACCESSKEY_ORDER =
            SQL_FIND_MOVIE_BY_ACCESSKEY + " ORDER BY " + HistoryDataModel.SORT + ";";

    private static final String SQL_FIND_PHOTOBOOK_BY_ACCESSKEY_ORDER =
            SQL_FIND_PHOTOBOOK_BY_ACCESSKEY + " ORDER BY " + HistoryDataModel.SORT + ";";

    /**
     * Six arguments, the last being the ar key. AND binds tighter than OR, so the clause reads
     * (key = ? AND date windows) OR key = ar, and rows under the ar key are returned whatever
     * their dates.
     */
    private static final String SQL_FIND_BY_ACCESSKEY_AR_ORDER =
            "SELECT * FROM " + HistoryDataModel.TABLE_NAME
                    +" WHERE "+HistoryDataModel.ACCESS_KEY+"=?"
                    +" AND (downloaded = 1 OR ((pincode_from_date IS NULL OR pincode_from_date <= ?) AND (pincode_to_date IS NULL OR pincode_to_date >= ?)))"
                    +"AND ((play_from_date IS NULL OR play_from_date <= ?) AND (play_to_date IS NULL OR play_to_date >= ?))"
                    +" OR "+HistoryDataModel.ACCESS_KEY+"=? " + "ORDER BY "
                    + HistoryDataModel.SORT + ";";

    /**
     * As above, but the type filter applies to the rows of both access keys.
     */
    private static final String SQL_FIND_MOVIE_BY_ACCESSKEY_AR_ORDER =
            "SELECT * FROM " + HistoryDataModel.TABLE_NAME
                    + " WHERE " + HistoryDataModel.ACCESS_KEY + "=?"
                    + " AND (downloaded = 1 OR ((pincode_from_date IS NULL OR pincode_from_date <= ?) AND (pincode_to_date IS NULL OR pincode_to_date >= ?)))"
                    + "AND ((play_from_date IS NULL OR play_from_date <= ?) AND (play_to_date IS NULL OR play_to_date >= ?))"
                    + " AND " + "type <> 11"
                    + " OR " + HistoryDataModel.ACCESS_KEY + "=? AND type <> 11 " + "ORDER BY "
                    + HistoryDataModel.SORT + ";";

    /**
     * As in the movie variant, both branches require type = 11, but only the first branch applies
     * the date windows.
     */
    private static final String SQL_FIND_PHOTOBOOK_BY_ACCESSKEY_AR_ORDER =
            "SELECT * FROM " + HistoryDataModel.TABLE_NAME
                    + " WHERE " + HistoryDataModel.ACCESS_KEY + "=?"
                    + " AND (downloaded = 1 OR ((pincode_from_date IS NULL OR pincode_from_date <= ?) AND (pincode_to_date IS NULL OR pincode_to_date >= ?)))"
                    + "AND ((play_from_date IS NULL OR play_from_date <= ?) AND (play_to_date IS NULL OR play_to_date >= ?))"
                    + " AND " + "type = 11"
                    + " OR " + HistoryDataModel.ACCESS_KEY + "=? AND type = 11 " + "ORDER BY "
                    + HistoryDataModel.SORT + ";";

    /**
     * Same filter and six arguments as SQL_FIND_BY_ACCESSKEY_AR_ORDER, but ordered by title_kana
     * case-insensitively instead of by sort.
     */
    private static final String SQL_FIND_ALL_BY_ACCESSKEY_FOR_SEARCH =
            "SELECT * FROM " + HistoryDataModel.TABLE_NAME
                    + " WHERE " + HistoryDataModel.ACCESS_KEY + "=?"
                    + " AND (downloaded = 1 OR ((pincode_from_date IS NULL OR pincode_from_date <= ?) AND (pincode_to_date IS NULL OR pincode_to_date >= ?)))"
                    + "AND ((play_from_date IS NULL OR play_from_date <= ?) AND (play_to_date IS NULL OR play_to_date >= ?))"
                    + " OR " + HistoryDataModel.ACCESS_KEY + "=? " + "ORDER BY "
                    + HistoryDataModel.TITLE_KANA + " " + "COLLATE NOCASE ASC;";

    // アクセスキーとターゲットIDで情報を更新する
    private static final String SQL_UPDATE =
            HistoryDataModel.ACCESS_KEY + " = ? AND " + HistoryDataModel.TARGET_ID + " = ?";

    /**
     * Every query and write goes through this helper's mDb, which the caller must have opened.
     */
    public DatabaseHelper mDh;

    /**
     * Constructor
     *
     * @param helper DatabaseHelperオブジェクト
     */
    public HistoryDataModel(DatabaseHelper helper) {
        mDh = helper;
    }

    /**
     * データをInsertします
     * （ターゲットIDで定義されているデータが存在する場合は更新します）
     *
     * @param accessKey アクセスキー
     * @param formJson   Insert/Updateデータ
     *
     * @return boolean insert/update成功：true 失敗：false
     */
    public boolean insert(String accessKey, JSONObject formJson) {
        long id = 0;
        try {
            // 最小IDの要素を取得
            JSONArray json = formJson.getJSONArray("items");
            // Finds the item with the smallest id; pos starts at 0, so if no id is below the
            // sentinel the first item is used. Example: ids 7, 3 and 5 give pos 1. An empty items
            // array makes getJSONObject(0) throw, and insert then returns false.
            int minId = 999999999;
            String type;
            int pos = 0;
            for (int i = 0; i < json.length(); i++) {
                if (json.getJSONObject(i).getInt("id") < minId) {
                    minId = json.getJSONObject(i).getInt("id");
                    pos = i;
                }
            }
            // title_kana, type and url must exist in that item, or getString throws and insert
            // returns false.
            String title_kana = json.getJSONObject(pos).getString("title_kana");
            type = json.getJSONObject(pos).getString("type");
            String url = json.getJSONObject(pos).getString("url");

            String autoLink = null;
            if (formJson.has("auto_link")) {
                autoLink = formJson.getString("auto_link");
            }

            if (title_kana == null) {
                title_kana = "";
            }
            ContentValues values = new ContentValues();
            values.put(HistoryDataModel.HISTORY_ID, formJson.getInt("id"));
            values.put(HistoryDataModel.ALBUM, formJson.getString("album"));
            values.put(HistoryDataModel.TITLE, formJson.getString("title"));
            values.put(HistoryDataModel.TITLE_KANA, title_kana);
            values.put(HistoryDataModel.ARTIST, formJson.getString("artist"));
            values.put(HistoryDataModel.INFO, formJson.getString("info"));
            values.put(HistoryDataModel.THUMB, formJson.getString("thumb"));
            values.put(HistoryDataModel.THUMB_VERTICAL, formJson.getString("thumb_vertical"));
            values.put(HistoryDataModel.TYPE, type);
            values.put(HistoryDataModel.URL, url);
            values.put(HistoryDataModel.SORT, formJson.getInt("sort"));
            values.put(HistoryDataModel.AUTO_LINK, autoLink);
            // Writing deleted = false on both the update and insert paths revives rows that
            // logicalDeleteAllByAccessKey flagged, so they survive deleteAllByDeleted.
            values.put(HistoryDataModel.DELETED, false);
            // These columns are compared with Date.getTime() in the find queries, so
            // Utils.parseDateToUnixMillis must yield values on that millisecond scale.
            values.put(HistoryDataModel.PINCODE_FROM_DATE, Utils.parseDateToUnixMillis(formJson.getString("pincode_from_date")));
            values.put(HistoryDataModel.PINCODE_TO_DATE, Utils.parseDateToUnixMillis(formJson.getString("pincode_to_date")));
            values.put(HistoryDataModel.PLAY_FROM_DATE, Utils.parseDateToUnixMillis(formJson.getString("play_from_date")));
            values.put(HistoryDataModel.PLAY_TO_DATE, Utils.parseDateToUnixMillis(formJson.getString("play_to_date")));

            // Upsert by access key and target id: the update leaves the existing access_key and
            // target_id in place, while a new row needs them added to values. The cursor is only
            // counted, then closed.
            Cursor cursor = this.findByTargetIdAndAccessKey(formJson.getString("target_id"), accessKey);
            if (cursor.getCount() > 0) {
                id = mDh.update(HistoryDataModel.TABLE_NAME, values, SQL_UPDATE, new String[]{
                        accessKey, formJson.getString("target_id")});
            } else {
                values.put(HistoryDataModel.ACCESS_KEY, accessKey);
                values.put(HistoryDataModel.TARGET_ID, formJson.getString("target_id"));
                id = mDh.insert(HistoryDataModel.TABLE_NAME, values);
            }
            cursor.close();

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        // On the update path id is a row count, which is never -1, so only a failed insert or a
        // JSONException reports false.
        if (id == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * データをInsertします（マーカーからのコンテンツの取得用）
     *
     * @param accessKey
     * @param formJson
     *
     * @return boolean insert成功：true 失敗：false
     */
    public boolean insertFormMarker(String accessKey, JSONObject formJson, String thumb) {
        // Unlike insert, this never checks for an existing row, so calling it twice for the same
        // target id stores two rows.
        long id = 0;
        Boolean ret = true;

        try {
            // 最小IDの要素を取得
            JSONArray json = formJson.getJSONArray("items");
            Integer minId = 999999999;
            int pos = 0;
            for (int i = 0; i < json.length(); i++) {
                if (json.getJSONObject(i).getInt("id") < minId) {
                    minId = json.getJSONObject(i).getInt("id");
                    pos = i;
                }
            }
            // optString returns an empty string for a missing key, which keeps the NOT NULL
            // title_kana and album columns satisfied.
            String title_kana = json.getJSONObject(pos).optString("title_kana");
            String type = json.getJSONObject(pos).getString("type");
            String url = json.getJSONObject(pos).getString("url");

            String autoLink = null;
            if (formJson.has("auto_link")) {
                autoLink = formJson.getString("auto_link");
            }

            // sort, the four date columns and downloaded are left NULL, so the date windows in the
            // find queries are open and such rows pass them.
            ContentValues values = new ContentValues();
            values.put(HistoryDataModel.ACCESS_KEY, accessKey);
            values.put(HistoryDataModel.HISTORY_ID, formJson.getInt("id"));
            values.put(HistoryDataModel.TARGET_ID, formJson.getString("target_id"));
            values.put(HistoryDataModel.ALBUM, formJson.optString("album"));
            values.put(HistoryDataModel.TITLE, formJson.getString("title"));
            values.put(HistoryDataModel.TITLE_KANA, title_kana);
            values.put(HistoryDataModel.ARTIST, formJson.getString("artist"));
            values.put(HistoryDataModel.INFO, formJson.getString("info"));
            values.put(HistoryDataModel.THUMB, thumb);
            values.put(HistoryDataModel.THUMB_VERTICAL, "");
            values.put(HistoryDataModel.TYPE, type);
            values.put(HistoryDataModel.URL, url);
            values.put(HistoryDataModel.AUTO_LINK, autoLink);
            values.put(HistoryDataModel.DELETED, false);
            id = mDh.insert(HistoryDataModel.TABLE_NAME, values);

            if (id == -1) {
                ret = false;
                Timber.w("insertFormMarker failed. id:%d", id);
            } else {
                ret = true;
            }

        } catch (JSONException e) {
            Timber.w(e, "insertFormMarker failed.");
            ret = false;
        }

        return ret;
    }

    /**
     * 指定アクセスキーで定義されている全情報を論理削除します
     *
     * @param accessKey アクセスキー文字列
     */
    public void logicalDeleteAllByAccessKey(String accessKey) {
        // Flags every row of the key regardless of target id; the changed-row count is only
        // logged.
        ContentValues values = new ContentValues();
        values.put(HistoryDataModel.DELETED, 1);
        long count = mDh.update(HistoryDataModel.TABLE_NAME, values, HistoryDataModel.ACCESS_KEY + " = ?", new String[]{accessKey});
        Timber.d("logicalDeleteAllByAccessKey count :"+count);
    }

    /**
     * 物理削除論理削除されているデータを削除
     */
    public void deleteAllByDeleted() {
        // Physically removes every row still flagged deleted = 1, whatever its access key.
        mDh.delete(HistoryDataModel.TABLE_NAME, HistoryDataModel.DELETED + " = 1", null);
    }

    /**
     * アクセスキーとターゲットIDで定義されている全情報を削除します
     *
     * @param accessKey アクセスキー文字列, targetId ターゲットID文字列
     */
    public void deleteAllByAccessKeyAndTargetId(String accessKey, String targetId) {
        // Removes rows from history_data only; history_item rows are removed by HistoryItemModel's
        // method of the same name.
        mDh.delete(HistoryDataModel.TABLE_NAME, ACCESS_KEY + " = ? AND " + TARGET_ID + " = ?", new String[]{accessKey, targetId});
    }

    /**
     * 削除されていてデータを取得します
     *
     *
     * @return Cursor コンテンツ一覧のカーソル
     */
    public Cursor findByDeleted() {
        // Returns the rows that deleteAllByDeleted would remove, in no set order.
        return mDh.rawQuery(SQL_FIND_BY_DELETED, null);
    }

    /**
     * アクセスキーとインスタントアクセスを使ってIDで定義されているコンテンツ一覧を取得します。
     *
     * @param accessKey アクセスキー文字列
     * @param isAr      インスタントアクセスがfalseであればインスタントアクセス用データは検索しません
     * @return Cursor コンテンツ一覧のカーソル
     */
    public Cursor findValidByAccessKey(String accessKey, boolean isAr) {
        // One timestamp is taken and bound to all four date placeholders, so every window is
        // tested at the same instant. isAr picks the six-argument query with the ar key; otherwise
        // the five-argument one is used.
        long time = new Date().getTime(); // ミリ秒をlong型で
        if (isAr) {
            return mDh.rawQuery(SQL_FIND_BY_ACCESSKEY_AR_ORDER, new String[]{accessKey, String.valueOf(time)
                    , String.valueOf(time)
                    , String.valueOf(time)
                    , String.valueOf(time)
                    , DatabaseHelper.ACCESS_KEY_AR});
        } else {
            return mDh.rawQuery(SQL_FIND_BY_ACCESSKEY_ORDER, new String[]{accessKey, String.valueOf(time)
                    , String.valueOf(time)
                    , String.valueOf(time)
                    , String.valueOf(time),});
        }
    }

    /**
     * アクセスキーを使ってIDで定義されている動画一覧を取得します。
     *
     * @param accessKey アクセスキー文字列
     * @return Cursor コンテンツ一覧のカーソル
     */
    public Cursor findValidMovieByAccessKey(String accessKey, boolean isAr) {
        // Movie list: the same bound arguments as findValidByAccessKey, restricted to rows whose
        // type is not 11.
        long time = new Date().getTime(); // ミリ秒をlong型で
        if (isAr) {
            return mDh.rawQuery(SQL_FIND_MOVIE_BY_ACCESSKEY_AR_ORDER, new String[]{accessKey, String.valueOf(time)
                    , String.valueOf(time)
                    , String.valueOf(time)
                    , String.valueOf(time)
                    , DatabaseHelper.ACCESS_KEY_AR});
        } else {
            return mDh.rawQuery(SQL_FIND_MOVIE_BY_ACCESSKEY_ORDER, new String[]{accessKey, String.valueOf(time)
                    , String.valueOf(time)
                    , String.valueOf(time)
                    , String.valueOf(time),});
        }
    }

    /**
     * Photobook counterpart of findValidMovieByAccessKey, with the same arguments but only rows
     * with type = 11.
     */
    public Cursor findValidPhotoBookByAccessKey(String accessKey, boolean isAr) {
        long time = new Date().getTime(); // ミリ秒をlong型で
        if (isAr) {
            return mDh.rawQuery(SQL_FIND_PHOTOBOOK_BY_ACCESSKEY_AR_ORDER, new String[]{accessKey, String.valueOf(time)
                    , String.valueOf(time)
                    , String.valueOf(time)
                    , String.valueOf(time)
                    , DatabaseHelper.ACCESS_KEY_AR});
        } else {
            return mDh.rawQuery(SQL_FIND_PHOTOBOOK_BY_ACCESSKEY_ORDER, new String[]{accessKey, String.valueOf(time)
                    , String.valueOf(time)
                    , String.valueOf(time)
                    , String.valueOf(time),});
        }
    }

    /**
     * アクセスキーとターゲットIDを使ってIDで定義されているコンテンツ一覧を取得します。
     *
     * @param targetId   ターゲットID
     * @param access_key アクセスキー
     * @return Cursor コンテンツ一覧のカーソル
     */
    public Cursor findByTargetIdAndAccessKey(String targetId, String access_key) {
        // Arguments are bound key first and target id second to match the query, the reverse of
        // this method's parameter order.
        return mDh.rawQuery(SQL_FIND_BY_ACCESS_KEY_AND_TARGET_ID, new String[]{access_key, targetId});
    }

    /**
     * 検索ワードにアーティスト名またはタイトルが一致するコンテンツ一覧を取得します。
     *
     * @param accessKey アクセスキー
     * @param searchWord
     *
     * @return Cursor コンテンツ一覧のカーソル
     */
    public Cursor findBySearchWord(String accessKey, String searchWord) {
        // Opens mDb for reading first, taking a reference that a later close() should release.
        mDh.openRead();
        // An empty word falls back to the date-filtered list sorted by sort, including ar rows. A
        // non-empty word searches without date filters and sorts by title_kana. A null word throws
        // here.
        if (searchWord.isEmpty() || searchWord == "") {
            return findValidByAccessKey(accessKey, true);
        } else {
            // Wraps the word for a substring LIKE, so % or _ typed by the user also act as
            // wildcards. Example: abc becomes %abc%.
            searchWord = "%" + searchWord + "%";
            return mDh.rawQuery(SQL_FIND_BY_KEYWORD, new String[]{accessKey, DatabaseHelper.ACCESS_KEY_AR, searchWord, searchWord});
        }
    }

    /**
     * Same date filtering and ar rows as findValidByAccessKey with isAr true, but sorted by
     * title_kana for search lists.
     */
    public Cursor findAllByAccessKeyForSearch(String accessKey) {
        long time = new Date().getTime(); // ミリ秒をlong型で

        return mDh.rawQuery(SQL_FIND_ALL_BY_ACCESSKEY_FOR_SEARCH, new String[]{accessKey, String.valueOf(time)
                , String.valueOf(time)
                , String.valueOf(time)
                , String.valueOf(time), DatabaseHelper.ACCESS_KEY_AR});
    }

    /**
     * 暗号化KEYの設定
     *
     * @param cryptKey 暗号化キー
     */
    public boolean updateCrypt(String targetId, String accessKey, String cryptKey) {
        // Returns true when at least one row with this key and target id was changed; false means
        // no such row exists.
        ContentValues values = new ContentValues();
        values.put(HistoryDataModel.CRYPT_KEY, cryptKey);
        long updated = mDh.update(HistoryDataModel.TABLE_NAME, values, ACCESS_KEY + " = ? AND " + TARGET_ID + " = ?", new String[]{accessKey, targetId});
        Timber.d("updateCrypt count :"+updated);
        if (updated == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * ダウンロード完了
     *
     * @param targetId, accessKey, downloaded
     */
    public boolean updateDownloaded(String targetId, String accessKey, boolean downloaded) {
        // Setting downloaded to true lets the row pass the find queries even outside its pincode
        // window, though the play window still applies.
        ContentValues values = new ContentValues();
        values.put(HistoryDataModel.DOWNLOADED, downloaded);
        long updated = mDh.update(HistoryDataModel.TABLE_NAME, values, ACCESS_KEY + " = ? AND " + TARGET_ID + " = ?", new String[]{accessKey, targetId});
        Timber.d("updateDownloaded count :"+updated);
        if (updated == 0) {
            return false;
        } else {
            return true;
        }
    }
}
