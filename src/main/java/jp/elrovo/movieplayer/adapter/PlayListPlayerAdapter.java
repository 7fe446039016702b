/*
 * Shows a playlist's tracks during playback, each row with a thumbnail, title, artist, a play
 * marker and a downloaded label. add puts each track into both ArrayAdapter's storage and
 * mPlaylist, and getView reads mPlaylist by position. getView also reads mDownloaded at the same
 * position, so the list passed to setDownloaded needs at least one entry per track before rows are
 * drawn. setMovieIdx picks the row that shows the play icon. Neither setter refreshes the list
 * itself.
 */
package jp.elrovo.movieplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.util.ApiImageCache;
import jp.elrovo.movieplayer.util.PlayListManager;

public class PlayListPlayerAdapter extends ArrayAdapter<String[]> {
    private Context mContext; 
    private ImageLoader mImageLoader;
    private String mAccessKey;
    private ArrayList<String[]> mPlaylist = new ArrayList<>();
    /**
     * One flag per track, read by the same position as mPlaylist; it starts empty until
     * setDownloaded replaces it.
     */
    private ArrayList<Boolean> mDownloaded = new ArrayList<>();
    /**
     * Starts at 0, so the first row shows the play icon until setMovieIdx is called.
     */
    private int mMovieIdx;

    public PlayListPlayerAdapter(Context context, int textViewResourceId, RequestQueue Queue, String access_key) {
        super(context, textViewResourceId);
        mContext = context;
        mImageLoader = new ImageLoader(Queue, new ApiImageCache());
        mAccessKey = access_key;
    }

    public void add(String[] item)
    {
        super.add(item);
        mPlaylist.add(item);
    }

    public void setDownloaded(ArrayList<Boolean> downloaded)
    {
        // Stores the caller's list itself, so later changes to that list show on the next redraw.
        mDownloaded = downloaded;
    }

    public void setMovieIdx(int idx)
    {
        mMovieIdx = idx;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_playlist_player_row, null);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.playlist_player_image);
            holder.title = (TextView) convertView.findViewById(R.id.playlist_player_title);
            holder.artist = (TextView) convertView.findViewById(R.id.playlist_player_artist);
            holder.playIcon = (ImageView) convertView.findViewById(R.id.playlist_player_play_image);
            holder.downloaded = (TextView) convertView.findViewById(R.id.playlist_player_downloaded);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ImageLoader.ImageContainer container = (ImageLoader.ImageContainer) holder.thumbnail.getTag();
        if (container != null) {
            container.cancelRequest();
        }
        String[] playlist = mPlaylist.get(position);
        final ImageLoader.ImageListener img_listener = ImageLoader.getImageListener(holder.thumbnail, R.drawable.ic_noimage, R.drawable.ic_noimage);
        holder.thumbnail.setTag(mImageLoader.get(playlist[PlayListManager.THUMB], img_listener));
        holder.title.setText(playlist[PlayListManager.TITLE]);
        holder.artist.setText(playlist[PlayListManager.ARTIST]);
        // Example: with mMovieIdx 2 only the third row shows the icon; GONE also removes the
        // icon's space on the other rows.
        if (mMovieIdx == position) {
            holder.playIcon.setVisibility(View.VISIBLE);
        } else {
            holder.playIcon.setVisibility(View.GONE);
        }
        // Unboxes the Boolean, so a null entry throws here. INVISIBLE keeps the label's space, so
        // rows line up whether or not it shows.
        if (mDownloaded.get(position)) {
            holder.downloaded.setVisibility(View.VISIBLE);
        } else {
            holder.downloaded.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    class ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView artist;
        ImageView playIcon;
        TextView downloaded;
    }
}
