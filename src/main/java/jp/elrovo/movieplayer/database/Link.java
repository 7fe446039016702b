/*
 * Holds one link row with an item id, a type, a URL and a title. A Link is filled either through
 * its setters or straight from the current row of a Cursor by column name. Movie builds one Link
 * for each row of its link cursor.
 */
package jp.elrovo.movieplayer.database;

import android.database.Cursor;

import jp.elrovo.movieplayer.util.StringUtil;

public class Link {
    public int mId;
    public int mType;
    public String mUrl;
    public String mTitle;

    public Link () {

    }
    // カーソルから初期化
    public Link (Cursor c) {
        // Reads only the cursor's current row and does not move it, so the caller must position
        // the cursor on a row first. The item_id column fills mId.
        this.setId(c.getInt(c.getColumnIndex("item_id")));
        this.setType(c.getInt(c.getColumnIndex("type")));
        this.setUrl(c.getString(c.getColumnIndex("url")));
        this.setTitle(c.getString(c.getColumnIndex("title")));
    }

    /**
     * @return mId
     */
    public int getId() {
        return mId;
    }

    /**
     * @param mId セットする mId
     */
    public void setId(int mId) {
        this.mId = mId;
    }

    /**
     * @return mType
     */
    public int getType() {
        return mType;
    }

    /**
     * @param mType セットする mType
     */
    public void setType(int mType) {
        this.mType = mType;
    }

    /**
     * @return mUrl
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * @param mUrl セットする mUrl
     */
    public void setUrl(String mUrl) {
        // Assigns only when StringUtil.strCheckNull returns false. Otherwise mUrl keeps its
        // previous value, which is null on a fresh Link; setTitle below follows the same rule.
        if (! StringUtil.strCheckNull(mUrl)) this.mUrl = mUrl;
    }

    /**
     * @return mTitle
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param mTitle セットする mTitle
     */
    public void setTitle(String mTitle) {
        if (! StringUtil.strCheckNull(mTitle)) this.mTitle = mTitle;
    }


}
