/*
 * Movie gathers one history record together with its list of links. The constructor reads the
 * scalar fields from the current row of the first cursor and turns each date column that is not
 * null into a Date. It then walks the second cursor from its first row and builds a Link for each
 * row. MovieRepository calls it only after moving the history cursor to its first row, and it
 * closes both cursors afterwards. Apart from that constructor, the class is plain getters and
 * setters with no checks.
 */
package jp.elrovo.movieplayer.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Movie {
    private String targetId;
    private String accessKey;
    private String cryptKey;
    private Integer type;
    private String title;
    private String titleKana;
    private String artist;
    private String info;
    private String thumb;
    private String thumbVertical;
    private String url;
    private Integer sort;
    private String autoLink;
    private Date pincodeFromDate;
    private Date pincodeToDate;
    private Date playFromDate;
    private Date playToDate;
    /**
     * Starts as an empty list, so a Movie whose link cursor has no rows gets an empty list rather
     * than null.
     */
    private List<Link> links = new ArrayList<Link>();


    // カーソルから商品情報を初期化
    public Movie(Cursor c1, Cursor c2) {
        // c1 is read where it stands and is never moved here, so it must already be positioned on
        // the wanted row.
        this.setTargetId(c1.getString(c1.getColumnIndex("target_id")));
        this.setAccessKey(c1.getString(c1.getColumnIndex("access_key")));
        this.setCryptKey(c1.getString(c1.getColumnIndex("crypt_key")));
        // type and sort are read with getInt and boxed, so after this constructor they are never
        // null, although their setters accept null.
        this.setType(c1.getInt(c1.getColumnIndex("type")));
        this.setTitle(c1.getString(c1.getColumnIndex("title")));
        this.setTitleKana(c1.getString(c1.getColumnIndex("title_kana")));
        this.setArtist(c1.getString(c1.getColumnIndex("artist")));
        this.setInfo(c1.getString(c1.getColumnIndex("info")));
        this.setThumb(c1.getString(c1.getColumnIndex("thumb")));
        this.setThumbVertical(c1.getString(c1.getColumnIndex("thumb_vertical")));
        this.setUrl(c1.getString(c1.getColumnIndex("url")));
        this.setSort(c1.getInt(c1.getColumnIndex("sort")));
        this.setAutoLink(c1.getString(c1.getColumnIndex("auto_link")));
        // The date columns are turned into Date through new Date(long), so they hold milliseconds
        // since the epoch. The isNull check leaves the field null when the column is empty instead
        // of building a Date from it. The same pattern repeats for the other three dates.
        if (!c1.isNull(c1.getColumnIndex("pincode_from_date"))) {
            this.setPincodeFromDate(new Date(c1.getLong(c1.getColumnIndex("pincode_from_date"))));
        }
        if (!c1.isNull(c1.getColumnIndex("pincode_to_date"))) {
            this.setPincodeToDate(new Date(c1.getLong(c1.getColumnIndex("pincode_to_date"))));
        }
        if (!c1.isNull(c1.getColumnIndex("play_from_date"))) {
            this.setPlayFromDate(new Date(c1.getLong(c1.getColumnIndex("play_from_date"))));
        }
        if (!c1.isNull(c1.getColumnIndex("play_to_date"))) {
            this.setPlayToDate(new Date(c1.getLong(c1.getColumnIndex("play_to_date"))));
        }

        // The count check is needed because the do-while below builds a Link before it tests
        // anything. On an empty cursor it would read a row that does not exist.
        if (c2.getCount() > 0) {
            // Rewinds c2 wherever the caller left it. For a cursor with three rows this adds three
            // Links in cursor order, and moveToNext then returns false after the last row. c2 is
            // left past its end and is not closed here.
            c2.moveToFirst();
            do {
                Link link = new Link(c2);
                this.links.add(link);
            } while (c2.moveToNext());
        }
    }

    /**
     * @return the artist
     */
    public String getArtist() {
        return artist;
    }

    /**
     * @param artist セットする artist
     */
    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * @return autoLink
     */
    public String getAutoLink() {
        return autoLink;
    }

    /**
     * @param autoLink セットする autoLink
     */
    public void setAutoLink(String autoLink) {
        this.autoLink = autoLink;
    }

    /**
     * @return accessKey
     */
    public String getAccessKey() {
        return accessKey;
    }

    /**
     * @param accessKey セットする accessKey
     */
    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    /**
     * @return cryptKey
     */
    public String getCryptKey() {
        return cryptKey;
    }

    /**
     * @param cryptKey セットする cryptKey
     */
    public void setCryptKey(String cryptKey) {
        this.cryptKey = cryptKey;
    }

    /**
     * @return the info
     */
    public String getInfo() {
        return info;
    }

    /**
     * @param info セットする info
     */
    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * @return links
     */
    public List<Link> getLinks() {
        // Returns the internal list itself rather than a copy, so changes a caller makes to it
        // change this Movie.
        return links;
    }

    /**
     * @param links セットする links
     */
    public void setLinks(List<Link> links) {
        // Replaces the list reference outright, so passing null makes getLinks return null.
        this.links = links;
    }

    /**
     * @return the sort
     */
    public Integer getSort() {
        return sort;
    }

    /**
     * @param sort セットする sort
     */
    public void setSort(Integer sort) {
        this.sort = sort;
    }

    /**
     * @return targetId
     */
    public String getTargetId() {
        return targetId;
    }

    /**
     * @param targetId セットする targetId
     */
    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    /**
     * @return the thumb
     */
    public String getThumb() {
        return thumb;
    }

    /**
     * @param thumb セットする thumb
     */
    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    /**
     * @return the thumbVertical
     */
    public String getThumbVertical() {
        return thumbVertical;
    }

    /**
     * @param thumbVertical セットする thumbVertical
     */
    public void setThumbVertical(String thumbVertical) {
        this.thumbVertical = thumbVertical;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title セットする title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the titleKana
     */
    public String getTitleKana() {
        return titleKana;
    }

    /**
     * @param titleKana セットする titleKana
     */
    public void setTitleKana(String titleKana) {
        this.titleKana = titleKana;
    }

    /**
     * @return the type
     */
    public Integer getType() {
        return type;
    }

    /**
     * @param type セットする type
     */
    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url セットする url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return pincodeFromDate
     */
    public Date getPincodeFromDate() {
        return pincodeFromDate;
    }

    /**
     * @param pincodeFromDate セットする pincodeFromDate
     */
    public void setPincodeFromDate(Date pincodeFromDate) {
        this.pincodeFromDate = pincodeFromDate;
    }

    /**
     * @return pincodeToDate
     */
    public Date getPincodeToDate() {
        return pincodeToDate;
    }

    /**
     * @param pincodeToDate セットする pincodeToDate
     */
    public void setPincodeToDate(Date pincodeToDate) {
        this.pincodeToDate = pincodeToDate;
    }

    /**
     * @return playFromDate
     */
    public Date getPlayFromDate() {
        return playFromDate;
    }

    /**
     * @param playFromDate セットする playFromDate
     */
    public void setPlayFromDate(Date playFromDate) {
        this.playFromDate = playFromDate;
    }

    /**
     * @return playToDate
     */
    public Date getPlayToDate() {
        return playToDate;
    }

    /**
     * @param playToDate セットする playToDate
     */
    public void setPlayToDate(Date playToDate) {
        this.playToDate = playToDate;
    }


}
