/*
 * Binds cursor rows into list rows that show a thumbnail, a title and an artist. newView inflates
 * the row once and stores a ViewHolder as the view's tag, and bindView reads that holder for every
 * later binding. bindView first cancels the image request left on the reused ImageView, then
 * starts a new one and keeps its container in that ImageView's tag. The cursor must supply
 * "thumb", "title" and "artist" columns.
 */
package jp.elrovo.movieplayer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.util.ApiImageCache;

public class HomeListAdapter extends CursorAdapter {

	/**
	 * One loader per adapter, so every row's image requests share the same queue and ApiImageCache
	 * instance.
	 */
	ImageLoader mImageLoader;

	public HomeListAdapter(Context context, Cursor c, int flags, RequestQueue Queue) {
		super(context, c, flags);
		mImageLoader = new ImageLoader(Queue, new ApiImageCache());
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		// The tag holds the container from this view's previous binding; cancelling it keeps a
		// late image for an earlier row from landing in the reused view.
		final ImageLoader.ImageContainer container = (ImageLoader.ImageContainer) holder.image.getTag();
		if (container != null) {
			container.cancelRequest();
		}

		final ImageLoader.ImageListener img_listener = ImageLoader.getImageListener(holder.image, R.drawable.ic_noimage, R.drawable.ic_noimage);
		holder.image.setTag(mImageLoader.get(cursor.getString(cursor.getColumnIndex("thumb")).replace("http://", "https://"), img_listener));
		holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
		holder.artist.setText(cursor.getString(cursor.getColumnIndex("artist")));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.view_bookmark_history_list_row, null);

		final ViewHolder holder = new ViewHolder();
		holder.image = (ImageView) view.findViewById(R.id.row_jacket);
		holder.title = (TextView) view.findViewById(R.id.row_title);
		holder.artist = (TextView) view.findViewById(R.id.row_artist);
		holder.arrow = (ImageView) view.findViewById(R.id.row_arrow);
        // The arrow is made visible once, when the row is created, and bindView never changes it.
        holder.arrow.setVisibility(View.VISIBLE);
		view.setTag(holder);
		return view;
	}

	class ViewHolder {
		ImageView image;
		TextView title;
		TextView artist;
        ImageView arrow;
	}
}
