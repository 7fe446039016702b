/*
 * Callback that receives the position of a clicked playlist entry.
 */
package jp.elrovo.movieplayer.util;

public interface OnClickPlaylistListener {
    void onClickPlaylist(int position);
}
