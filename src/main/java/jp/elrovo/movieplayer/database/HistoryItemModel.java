/*
 * Stores the individual items of each record in history_item, one row per item keyed by access key
 * and target id, and reads or deletes them through the shared DatabaseHelper. insert writes one
 * item at a time, and findByTargetIdAndAccessKey returns a target's items ordered by item_id.
 */
package jp.elrovo.movieplayer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryItemModel implements BaseColumns {
	public DatabaseHelper mDh;

	public static final String TABLE_NAME = "history_item";
	public static final String ACCESS_KEY = "access_key";
	public static final String TARGET_ID = "target_id";
	public static final String ITEM_ID = "item_id";
	public static final String TYPE = "type";
	public static final String TITLE = "title";
	public static final String ARTIST = "artist";
	public static final String TITLE_KANA = "title_kana";
	public static final String URL = "url";

	/**
	 * Unlike history_data, title_kana is nullable here and there are no deleted or date columns,
	 * so rows leave this table only through the two delete methods.
	 */
	public static final String SQL_CREATE =
		"CREATE TABLE " + TABLE_NAME + "(" +
		HistoryItemModel._ID + " INTEGER PRIMARY KEY AUTOINCREMENT"+ " NOT NULL"+","+
		ACCESS_KEY + " TEXT" + " NOT NULL"+","+
		ITEM_ID + " INTEGER" + " NOT NULL"+","+
		TARGET_ID + " TEXT" + " NOT NULL"+","+
		TYPE + " INTEGER"+","+
		ARTIST + " TEXT" + " NOT NULL"+","+
		TITLE + " TEXT" + " NOT NULL"+","+
		TITLE_KANA + " TEXT"+","+
		URL + " TEXT" + " NOT NULL"+
		");";
	
	public static final String SQL_DROP =
		"DROP TABLE " + TABLE_NAME + ";";
	
    // アクセスキーとIDで情報を取得する用
	public static final String SQL_FIND_BY_ACCESS_KEY_AND_TARGET_ID =
		"SELECT * FROM " + TABLE_NAME
		+ " WHERE "+ ACCESS_KEY + "= ? "+" AND " + TARGET_ID + " = ? "+
		" ORDER BY " + ITEM_ID;

    /**
     * Constructor
     * @param helper DatabaseHelperオブジェクト
     */
    public HistoryItemModel(DatabaseHelper helper) {
    	mDh = helper;
    }
    
    
    /**
     * 指定アクセスキーで定義されている全情報を削除します
     * @param accessKey アクセスキー文字列
     */
    public void deleteAllByAccessKey(String accessKey) {
    	// Deletes every item of the key across all target ids.
    	mDh.delete(HistoryItemModel.TABLE_NAME, ACCESS_KEY + " = ?", new String[] { accessKey });
    }
    
    /**
     * アクセスキーとターゲットIDで定義されている全情報を削除します
     * @param accessKey アクセスキー文字列, targetId ターゲットID文字列
     */
    public void deleteAllByAccessKeyAndTargetId(String accessKey, String targetId) {
    	mDh.delete(HistoryItemModel.TABLE_NAME, ACCESS_KEY + " = ? AND " + TARGET_ID + " = ?", new String[] { accessKey, targetId });
    }
    
    /**
     * アクセスキーとIDで定義されているコンテンツ一覧を取得します。
     * @param targetId ターゲットID
     * @param access_key アクセスキー文字列
     * @param isOne 取得件数がTrueの場合は一件取得
     * @return Cursor コンテンツ一覧のカーソル
     */
    public Cursor findByTargetIdAndAccessKey(String targetId, String access_key, boolean isOne) {
        // The shared query has no semicolon so each branch can end it. With isOne, LIMIT 1 keeps
        // only the row with the lowest item_id.
        if(!isOne) {
        	return mDh.rawQuery(SQL_FIND_BY_ACCESS_KEY_AND_TARGET_ID + ";", new String[] { access_key, targetId });
        } else {
            return mDh.rawQuery(SQL_FIND_BY_ACCESS_KEY_AND_TARGET_ID + " LIMIT 1;", new String[] { access_key, targetId});
        }
    }
	
    /**
     * データをInsertします
     * @param accessKey アクセスキー
     * @param targetId ターゲットID
     * @param resultJson コンテンツデータのJSON
     * @return boolean insert成功：true 失敗：false
     */
    public boolean insert(String accessKey, String targetId, JSONObject resultJson) {
    	long id = 0;
    	
    	try {
    		// title_kana is stored as NULL when absent; id, type, title, artist and url are
    		// required, and a missing one makes getInt or getString throw, so insert returns
    		// false.
    		String title_kana = (resultJson.has("title_kana") ? resultJson.getString("title_kana") : null);
    		
			// modelにinsertする情報を格納
	        ContentValues values = new ContentValues();
	        values.put(HistoryItemModel.ACCESS_KEY, accessKey);
	        values.put(HistoryItemModel.ITEM_ID, resultJson.getInt("id"));
	        values.put(HistoryItemModel.TARGET_ID, targetId);
	        values.put(HistoryItemModel.TYPE, resultJson.getInt("type"));
	        values.put(HistoryItemModel.TITLE, resultJson.getString("title"));
	        values.put(HistoryItemModel.TITLE_KANA, title_kana);
	        values.put(HistoryItemModel.ARTIST,resultJson.getString("artist"));
	        values.put(HistoryItemModel.URL, resultJson.getString("url"));
		    // No duplicate check is made, so inserting the same item twice stores two rows.
		    id = mDh.insert(HistoryItemModel.TABLE_NAME, values);
		} catch (JSONException e) {
			return false;
		}
        
	    // -1 is SQLiteDatabase.insert's failure value, for example when a NOT NULL column such as
	    // access_key receives a null.
	    if(id != -1) {
	    	return true;
	    } else {
	    	return false;
	    }
    }
    


}
