/*
 * Immutable value holding a target id and an access key, both fixed in the constructor; being
 * Serializable, lists of these can be put into Intent extras.
 */
package jp.elrovo.movieplayer.database;

import java.io.Serializable;

/**
 * 再生対象の映画を表すキー。Intent の "PLAYLIST_EXTRA" で ArrayList として渡される。
 */
public class MovieKey implements Serializable {
    private final String targetId;
    private final String accessKey;

    public MovieKey(String targetId, String accessKey) {
        this.targetId = targetId;
        this.accessKey = accessKey;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getAccessKey() {
        return accessKey;
    }
}
