/*
 * Shows playlists as rows with a thumbnail, the playlist name and its track count. Each add,
 * insert, remove and clear goes first to ArrayAdapter's own storage and then to the parallel
 * mPlaylist. getView reads only mPlaylist, so both lists stay in step only while they are changed
 * through these methods. getData returns mPlaylist itself. Images use the cancel-then-restart
 * pattern, with the request container kept in the ImageView tag.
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
import jp.elrovo.movieplayer.util.PlayList;
import jp.elrovo.movieplayer.util.PlayListManager;

public class PlayListAdapter extends ArrayAdapter<PlayList> {
    private Context mContext; 
    private LayoutInflater mInflater; 
    private ImageLoader mImageLoader;
    /**
     * Parallel copy of the items that getView and getData read instead of the base storage.
     */
    private ArrayList<PlayList> mPlaylist = new ArrayList<>();

    public PlayListAdapter(Context context, int textViewResourceId, RequestQueue Queue) {
        super(context, textViewResourceId);
        mContext = context;
        mImageLoader = new ImageLoader(Queue, new ApiImageCache());
    }

    public void add(PlayList item)
    {
        super.add(item);
        mPlaylist.add(item);
    }

    public void insert(PlayList object, int index)
    {
        super.insert(object, index);
        // The same index is used in both lists so they stay aligned; it must lie between 0 and the
        // current size.
        mPlaylist.add(index, object);
    }

    public void remove(PlayList object)
    {
        super.remove(object);
        // Both removals use equals and drop only the first matching entry in each list.
        mPlaylist.remove(object);
    }

    public void clear()
    {
        super.clear();
        mPlaylist.clear();
    }

    public ArrayList<PlayList> getData()
    {
        // Returns the live list, not a copy, so changes made through it skip the base adapter and
        // its change notification.
        return mPlaylist;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {   
        final ViewHolder holder; 
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_playlist_add_row, null);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.playlist_add_movie_image);
            holder.title = (TextView) convertView.findViewById(R.id.playlist_add_movie_title);
            holder.count = (TextView) convertView.findViewById(R.id.playlist_add_movie_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Cancels the request from this view's previous binding so an older image cannot overwrite
        // the new row.
        final ImageLoader.ImageContainer container = (ImageLoader.ImageContainer) holder.thumbnail.getTag();
        if (container != null) {
            container.cancelRequest();
        }
        final PlayList playlist = mPlaylist.get(position);
        final ImageLoader.ImageListener img_listener = ImageLoader.getImageListener(holder.thumbnail, R.drawable.ic_noimage, R.drawable.ic_noimage);
        // The thumbnail comes from element 5 of the first track. An empty playlist starts no load
        // and shows the placeholder.
        if (0 < playlist.list.size()) {
            holder.thumbnail.setTag(mImageLoader.get(playlist.list.get(0)[PlayListManager.THUMB], img_listener));
        } else {
            // The tag is cleared because the old container was just cancelled, and the placeholder
            // is set directly because no listener will run.
            holder.thumbnail.setTag(null);
            holder.thumbnail.setImageResource(R.drawable.ic_noimage);
        }
        holder.title.setText(playlist.name);
        // Example: three tracks show "3 Tracks", and a single track shows "1 Tracks".
        holder.count.setText(playlist.list.size()+" Tracks");

        return convertView;
    }

    class ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView count;
    }
}
