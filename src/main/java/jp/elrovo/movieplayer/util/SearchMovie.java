/*
 * Holds one movie entry's listing fields and its download and selection flags as public fields
 * with no logic.
 */
package jp.elrovo.movieplayer.util;

public class SearchMovie {
    public String type;
    // タイトル
    public String title;
    // 作者名
    public String artist;
    public String titleKana;
    public String targetId;
    // サムネイル画像
    public String thumb;
    // path or url
    public String url;
    // ダウンロード済みチェック
    public boolean isDownload;
    // ダウンロードフラグ
    public boolean isEnable;
    // 選択チェック用
    public boolean isChecked;
    //アクセスキー
    public String accessKey;
    //暗号化キー
    public String cryptKey;

    @Override
    public String toString() {
        // A null title or artist appears as the text null.
        return title + " " + artist;
    }
}
