/*
 * Shows the current playlist's movies in a list beside the player inherited from
 * BasePlayerActivity and keeps the highlighted row in step with playback. onCreate builds the
 * adapter and fills the list only when the user is logged in or holds a non-blank access key and
 * storage write permission is granted; otherwise it asks for the permission, and
 * onRequestPermissionsResult finishes that path. Once the player service connects, repeat mode is
 * set to the whole list. Tapping a row asks the service to jump to that index, and the service's
 * index-changed callback pushes the index back into the adapter.
 */
package jp.elrovo.movieplayer.activity;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.adapter.PlayListPlayerAdapter;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.PlayListManager;
import jp.elrovo.movieplayer.util.PlayerService;
import jp.elrovo.movieplayer.util.StorageHelper;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class PlayListPlayerActivity extends BasePlayerActivity {
    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage permission
     * request made in onCreate.
     */
    private static final int REQUEST_CODE = 1;

    private boolean isAr;
    private ListView listView;
    private PlayListPlayerAdapter adapter;
    /**
     * One flag per playlist entry, in the same order as the adapter items, telling whether that
     * movie's file already exists in user storage; showList hands it to the adapter.
     */
    private ArrayList<Boolean> mDownloaded = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();

        setCurrentTab(R.id.tab_playlist);
        setVisibleBackBtn(true);

        listView = (ListView) mContentView.findViewById(R.id.list_listview);
        TextView emptyView = (TextView) findViewById(android.R.id.empty);
        emptyView.setText(R.string.msg_list_empty_playlist);
        listView.setEmptyView(emptyView);
        adapter = new PlayListPlayerAdapter(this, R.id.playlist_player_title, Api.getRequestQueue(), mApi.getAccessKey());

        // With neither a login nor an access key, no list is built and only the empty view with
        // its playlist-empty message shows.
        if (mApi.isLogin() || StringUtils.isNotBlank(mApi.getAccessKey())) {
            // WRITE_EXTERNAL_STORAGE パーミッション判定
            if (StorageHelper.isPermitted(this)) {
                showList();
            } else {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            // Only the first slot is checked because onCreate requests exactly one permission; a
            // cancelled request arrives with empty arrays and falls through to the alert.
            if (permissions.length > 0 && grantResults.length > 0
                    && android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showList();
            } else {
                showAlertDialog(getString(R.string.cannotWriteStorage));
            }
        }
    }

    @Override
    protected void onPlayerServiceConnected() {
        super.onPlayerServiceConnected();
        // List repeat makes playback move through the whole playlist rather than repeating one
        // movie.
        mPlayerService.setRepeatMode(PlayerService.RepeatMode.List);
    }

    @Override
    protected void onPlayerMovieIdxChanged(int movieIdx) {
        Timber.d("onPlayerMovieIdxChanged : " + movieIdx);
        super.onPlayerMovieIdxChanged(movieIdx);
        // The adapter uses the index to mark the playing row, and notifyDataSetChanged redraws the
        // rows.
        adapter.setMovieIdx(movieIdx);
        adapter.notifyDataSetChanged();
    }

    private void showList() {
        // mPlayList comes from the base class; when it is null no adapter is attached and the list
        // stays on its empty view.
        if (mPlayList != null) {
            setTitleText(mPlayList.name);
            StorageHelper storageHelper = new StorageHelper(this);
            for (String[] mMovie : mPlayList.list) {
                // The flag is computed as each entry is added, so index i of mDownloaded matches
                // adapter position i.
                mDownloaded.add(storageHelper.existsUserFile(mMovie[PlayListManager.ACCESS_KEY], mMovie[PlayListManager.TARGET_ID]));
                adapter.add(mMovie);
            }
            adapter.setDownloaded(mDownloaded);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clicks before the service connects are ignored; the list position is used
                    // directly as the service's playlist index.
                    if (mPlayerService != null) {
                        mPlayerService.setMovieIdx(position);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        Timber.d("onResume");
        super.onResume();
        // Redraws the rows from the adapter's current state each time the screen comes back to the
        // foreground.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape hides the list entirely and portrait restores it; any other orientation value
        // leaves visibility as it was.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            listView.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            listView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Override Methods
     */

    @Override
    protected int getContentLayoutId() {
        // Layout the base class uses for mContentView; onCreate looks up list_listview inside it.
        return R.layout.view_playlist_player;
    }
}
