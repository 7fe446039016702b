/*
 * Shows search results for adding movies to a playlist, with separator rows and movie rows held in
 * ArrayAdapter's own storage. An item whose isEnable is false is a separator, shown as a header
 * with its accessKey text. Enabled items show a thumbnail, title, artist, a downloaded label and
 * an add button whose look follows isChecked. setChecked changes that flag by removing and
 * reinserting the item. MovieFilter matches a lowercased substring against title or artist and
 * hands the result to publishResults, which stores it in mData and notifies the list.
 */
package jp.elrovo.movieplayer.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.util.ApiImageCache;
import jp.elrovo.movieplayer.util.SearchMovie;

import timber.log.Timber;

public class PlayListSearchMovieListAdapter extends ArrayAdapter<SearchMovie> implements Filterable {
    private Context mContext;
    private ImageLoader mImageLoader;
    /**
     * Receives the filtered list from publishResults; getView and getCount read the base storage
     * through getItem, not this list.
     */
    private ArrayList<SearchMovie> mData=new  ArrayList<>();
    private MovieFilter mFilter;

    public PlayListSearchMovieListAdapter(Context context, int textResourceId, RequestQueue Queue) {
        super(context, textResourceId);
        mContext = context;
        mImageLoader = new ImageLoader(Queue, new ApiImageCache());
    }

    @Override
    public void add(SearchMovie item) {
        super.add(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewHolder holder;
        // A holder is reused only when a view is passed in for a separator position; every movie
        // row inflates a new row view.
        if (convertView != null && !isEnabled(position)) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.view_playlist_search_movie_row, null);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.playlist_search_movie_image);
            holder.title = (TextView) convertView.findViewById(R.id.playlist_search_movie_title);
            holder.artist = (TextView) convertView.findViewById(R.id.playlist_search_movie_artist);
            holder.addBtn = (ImageView) convertView.findViewById(R.id.playlist_search_movie_add_btn);
            holder.downloaded = (TextView) convertView.findViewById(R.id.playlist_search_download);
            convertView.setTag(holder);
        }

        final SearchMovie movie = getItem(position);

        if (!isEnabled(position)) {
            // The separator layout replaces convertView and has no tag. A separator view passed
            // back in therefore yields a null holder, which this branch never reads.
            convertView = inflater.inflate(R.layout.view_listview_sep, null);
            TextView tSeperator = (TextView) convertView.findViewById(R.id.listView_initial);
            tSeperator.setText(movie.accessKey);
        } else {
            ImageLoader.ImageContainer container = (ImageLoader.ImageContainer) holder.thumbnail.getTag();
            if (container != null) {
                container.cancelRequest();
            }

            final ImageLoader.ImageListener img_listener = ImageLoader.getImageListener(holder.thumbnail, R.drawable.ic_noimage, R.drawable.ic_noimage);
            holder.thumbnail.setTag(mImageLoader.get(movie.thumb, img_listener));
            holder.title.setText(movie.title);
            holder.artist.setText(movie.artist);
            // Downloaded movies get the base colour on the label; other movies have the label
            // hidden.
            if (movie.isDownload) {
                holder.downloaded.setTextColor(mContext.getResources().getColor(R.color.base_color));
            } else {
                holder.downloaded.setVisibility(View.INVISIBLE);
            }
            // Checked rows get the filled add icon and the selected background, and unchecked rows
            // get the plain icon and the normal background.
            if (movie.isChecked) {
                holder.addBtn.setImageResource(R.drawable.add_fill);
                convertView.setBackgroundResource(R.color.list_row_background_selected);
                if (!movie.isDownload) {
                    holder.downloaded.setTextColor(mContext.getResources().getColor(R.color.gray));
                }
            } else {
                holder.addBtn.setImageResource(R.drawable.add);
                convertView.setBackgroundResource(R.color.list_row_background);
            }
            Timber.d("movie.isDownload : " + movie.isDownload);
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Separators return false, so the list view treats them as not clickable and getView draws
        // them as headers.
        SearchMovie item = getItem(position);
        if (item.isEnable) {
            return true;
        } else {
            return false;
        }
    }

    public void setChecked(final int position, final boolean isChecked) {
        SearchMovie item = getItem(position);
        // Removing and reinserting at the same position puts the same object back, and each of the
        // two calls notifies the list, so the row is redrawn with the new flag.
        remove(item);
        item.isChecked = isChecked;
        insert(item, position);
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread.
     */
    class MovieFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            ArrayList<SearchMovie> filterList = new ArrayList<>();
            // The constraint must not be null. Example: "  Rock " becomes "rock" before matching.
            String filterString = constraint.toString().trim().toLowerCase();
            Timber.d("filterString : " + filterString);
            // A blank constraint, or one that is only spaces, copies every item, separators
            // included.
            if (TextUtils.isEmpty(filterString)) {
                for (int i = 0; i < getCount(); i++) {
                    filterList.add(getItem(i));
                }
            } else {
                for (int i = 0; i < getCount(); i++) {
                    SearchMovie movie = getItem(i);
                    String title = movie.title.toLowerCase();
                    String artist = movie.artist.toLowerCase();
                    Timber.d("title.indexOf(filterString) : " + title.indexOf(filterString));
                    Timber.d("artist.indexOf(filterString) : " + artist.indexOf(filterString));
                    // Example: "rock" keeps a movie titled "Rock Anthem" and one whose artist is
                    // "The Rockers".
                    if (title.indexOf(filterString) != -1 || artist.indexOf(filterString) != -1) {
                        filterList.add(movie);
                    }
                }
            }
            results.values = filterList;
            results.count = filterList.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Only code that reads mData sees the filtered list; getView and getCount still read
            // the base storage.
            mData = (ArrayList<SearchMovie>) filterResults.values;
            Timber.d("results.count : " + filterResults.count);

            notifyDataSetChanged();
        }
    }

    class ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView artist;
        ImageView addBtn;
        TextView downloaded;
    }
}
