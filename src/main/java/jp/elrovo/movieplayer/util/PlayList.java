package jp.elrovo.movieplayer.util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 1件のプレイリスト。PlayListManager が Gson で JSON にしてプリファレンスへ保存する。
 * list の各行は PlayListManager の String[9] (access_key, target_id, title, ...)。
 */
public class PlayList implements Serializable {
    public String name;
    public long time;
    public ArrayList<String[]> list;

    public PlayList() {
    }
}
