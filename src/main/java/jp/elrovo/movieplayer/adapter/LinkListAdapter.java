/*
 * Shows a list of Link objects, each row with the link's title and an icon picked from its numeric
 * type. The links are held in mLinks and never handed to ArrayAdapter, so getCount, getView and
 * getItemViewType all index mLinks directly. With list type 2 every position is shifted by one, so
 * the first link is never shown and the count is one less. Rows are reused through a ViewHolder
 * kept in the view's tag.
 */
package jp.elrovo.movieplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.database.Link;

public class LinkListAdapter extends ArrayAdapter<Link> {
    private Context mContext;
    private List<Link> mLinks;
    // list type 2 hides the first link
    private int mListType;

    public LinkListAdapter(Context context, int resource, List<Link> links, int listType) {
        // The base adapter gets no items, so the row count comes only from the getCount override.
        super(context, resource);
        mContext = context;
        mLinks = links;
        mListType = listType;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {   
        final ViewHolder holder; 
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_movieinfo_list_row, null);
            holder = new ViewHolder();
            holder.mTitle = (TextView) convertView.findViewById(R.id.link_title);
            holder.mTypeIcon = (ImageView) convertView.findViewById(R.id.link_type);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Link link;
        // Example: with list type 2 and links [A, B, C], position 0 shows B and position 1 shows
        // C.
        if (mListType == 2) {
            link = mLinks.get(position+1);
        } else {
            link = mLinks.get(position);
        }
        int type = link.getType();
        String title = link.getTitle();
        holder.mTitle.setText(title);
        int icon;
        // Types 1 to 5 each have their own icon; any other value, including 0, falls back to the
        // web icon.
        switch (type) {
            case 1:
                icon = R.drawable.ic_movie_hq;
                break;
            case 2:
                icon = R.drawable.ic_movie_lq;
                break;
            case 3:
                icon = R.drawable.ic_youtube;
                break;
            case 4:
                icon = R.drawable.ic_twitter;
                break;
            case 5:
                icon = R.drawable.ic_facebook;
                break;
            default:
                icon = R.drawable.ic_web;
                break;
        }
        holder.mTypeIcon.setImageResource(icon);

        return convertView;
    }

    @Override
    public int getCount() {
        // A null list gives an empty list view instead of an exception.
        if (mLinks == null) {
            return 0;
        }
        int count = mLinks.size();
        if (mListType == 2) {
            // Example: 3 links with list type 2 give 2 rows, matching the shift applied in
            // getView.
            count--;
        }
        return count;
    }

    @Override
    public int getItemViewType(final int position) {
        int index;
        if (mListType == 2) {
            index = position + 1;
        } else {
            index = position;
        }

        // Types 1, 2 and 7 map to view type 1 and all others to 0; getView inflates the same
        // layout for both, so a reused view fits either type.
        int type = mLinks.get(index).getType();
        if (1 == type || 2 == type || 7 == type) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must stay equal to the number of distinct values getItemViewType returns, here 0 and 1.
        return 2;
    }

    class ViewHolder {
        ImageView mTypeIcon;
        TextView mTitle;
    }
}
