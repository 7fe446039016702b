/*
 * Lists the tracks of a playlist under edit; each track is a String array read through the
 * PlayListManager index constants. Every add, insert, remove and clear is applied both to
 * ArrayAdapter's storage and to mPlaylist, which getView reads and getData returns. Each row has a
 * drag handle and a delete button that call back into the owning PlayListEditActivity. Touching
 * the handle passes that row's array to startDrag. The activity's mDragString is then compared
 * against each row's array to pick the row drawn with the highlight colour.
 */
package jp.elrovo.movieplayer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.activity.PlayListEditActivity;
import jp.elrovo.movieplayer.util.ApiImageCache;
import jp.elrovo.movieplayer.util.PlayListManager;

public class PlayListEditListAdapter extends ArrayAdapter<String[]> {
    private Context mContext; 
    private ImageLoader mImageLoader;
    private ArrayList<String[]> mPlaylist = new ArrayList<>();
    /**
     * Kept for the startDrag and onClickPlaylist callbacks and for reading mDragString while
     * binding rows.
     */
    private PlayListEditActivity mActivity;

    public PlayListEditListAdapter(PlayListEditActivity activity, int textViewResourceId, RequestQueue Queue) {
        super(activity.getApplicationContext(), textViewResourceId);
        mActivity = activity;
        // The base adapter and the row inflation both use the application context; the activity
        // itself is used only for callbacks.
        mContext = activity.getApplicationContext();
        mImageLoader = new ImageLoader(Queue, new ApiImageCache());
    }

    public void add(String[] item)
    {
        super.add(item);
        mPlaylist.add(item);
    }

    public void insert(String[] object, int index)
    {
        super.insert(object, index);
        mPlaylist.add(index, object);
    }

    public void remove(String[] object)
    {
        super.remove(object);
        // A String[] has no equals override, so only the very same array object is removed, not an
        // array with equal contents.
        mPlaylist.remove(object);
    }

    public void clear()
    {
        super.clear();
        mPlaylist.clear();
    }

    public ArrayList<String[]> getData()
    {
        // Returns the live list, so callers see the current order, including rows inserted at new
        // positions.
        return mPlaylist;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_playlist_edit_row, null);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.playlist_edit_movie_image);
            holder.title = (TextView) convertView.findViewById(R.id.playlist_edit_movie_title);
            holder.artist = (TextView) convertView.findViewById(R.id.playlist_edit_movie_artist);
            holder.handle = (ImageView) convertView.findViewById(R.id.playlist_edit_handle);
            holder.delete = (ImageView) convertView.findViewById(R.id.playlist_edit_delete);
            holder.deleteFlg = false;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ImageLoader.ImageContainer container = (ImageLoader.ImageContainer) holder.thumbnail.getTag();
        if (container != null) {
            container.cancelRequest();
        }
        final String[] playlist = mPlaylist.get(position);
        final ImageLoader.ImageListener img_listener = ImageLoader.getImageListener(holder.thumbnail, R.drawable.ic_noimage, R.drawable.ic_noimage);
        // The THUMB element goes to the loader unchanged, with no change to its URL scheme.
        holder.thumbnail.setTag(mImageLoader.get(playlist[PlayListManager.THUMB], img_listener));
        holder.title.setText(playlist[PlayListManager.TITLE]);
        holder.artist.setText(playlist[PlayListManager.ARTIST]);
        // A new listener is set on each binding and captures this row's array, so a reused handle
        // drags the track it now shows.
        holder.handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Consuming ACTION_DOWN starts the drag at the first touch; every other action
                    // returns false and is left unhandled.
                    case MotionEvent.ACTION_DOWN :
                        mActivity.startDrag(playlist);
                        return true;
                }
                return false;
            }
        });
        // deleteFlg lives in the holder and starts false on each binding, so a recycled view does
        // not carry another track's tap. onClickPlaylist runs only on taps that turn the flag on,
        // so a second tap on the same binding does nothing. The listener captures this binding's
        // position and is replaced on each rebind.
        holder.deleteFlg = false;
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.deleteFlg) {
                    holder.deleteFlg = false;
                }
                else {
                    holder.deleteFlg = true;
                    mActivity.onClickPlaylist(position);
                }
            }
        });
        // A row whose array equals mDragString gets the highlight; every other row is reset to
        // transparent so a reused view does not keep an earlier row's highlight.
        if (mActivity.mDragString != null && mActivity.mDragString.equals(playlist)) {
            convertView.setBackgroundColor(Color.parseColor("#ffe5004f"));
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    class ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView artist;
        ImageView handle;
        ImageView delete;
        boolean deleteFlg;
    }
}
