/*
 * Shows the user's playlists in a swipe list; each row has edit and delete actions, and a tap
 * plays the playlist. Shared state lives in PlayListManager: add or edit mode, the edit position,
 * playlist and title, and the playlist, number and time to play. This activity sets that state
 * before starting PlayListEditActivity or PlayListPlayerActivity. showList runs on every onStart,
 * so the list is rebuilt after returning from those screens. When logged out, the playlist header
 * is hidden and no list is built.
 */
package jp.elrovo.movieplayer.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.adapter.PlayListAdapter;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.PlayList;
import jp.elrovo.movieplayer.util.PlayListManager;

import timber.log.Timber;

/**
 * PLAYLISTタブのホーム画面
 */
public class PlayListActivity extends BaseControlActivity  {

	/**
	 * Set when logged in at onCreate, or by showList after a later login; showList returns early
	 * when logged out, so the list actions never reach it in that state.
	 */
	private PlayListManager mPlayListManager	= null;
	private View			view;
	private SwipeMenuListView listView;
	private Api				api;
	private ArrayList<PlayList> playList		= null;
	private PlayListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.initView();
		setCurrentTab(R.id.tab_playlist);
		view = getLayoutInflater().inflate(R.layout.view_playlist_add, null);
		setMainContentView(view);
		listView = (SwipeMenuListView) view.findViewById(R.id.list_listview);
		// The Api is fetched once here and this activity is registered for its callbacks.
		api = Api.getInstance(this.getApplicationContext());
		api.setCallbacks(this);

		if (api.isLogin()) {
			mPlayListManager = PlayListManager.getInstance(this, api.getAccessKey());
		} else{
			// When logged out the manager stays null and the header is hidden.
			RelativeLayout mRelativeLayoutHeader = (RelativeLayout) findViewById(R.id.playlist_add_header);
			mRelativeLayoutHeader.setVisibility(View.GONE);
		}
	}

	  /**
	   * Add mode with a null edit playlist makes the edit screen start with no entries.
	   */
	  public void onClickedAddPlaylist(View view) {
			mPlayListManager.setAddMode();
			mPlayListManager.setEditPlaylist(null);
			Intent intent = new Intent(PlayListActivity.this, PlayListEditActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PlayListActivity.this.startActivity(intent);
	  }

	/**
	 * playlistのリストを表示する
	 */
	public void showList() {

		if( ! api.isLogin())
			return;
		if (mPlayListManager == null) {
			mPlayListManager = PlayListManager.getInstance(this, api.getAccessKey());
		}

		// If the manager has no playlists, nothing is built and any earlier adapter and listeners
		// stay in place.
		if ((playList = mPlayListManager.getPlaylists()) != null) {

			// The request queue is started before the adapter that is given that queue is created.
			api.startQueue();

			// A new adapter is built on each call, so repeated starts do not duplicate rows.
			mAdapter = new PlayListAdapter(this, R.id.playlist_add_movie_title, Api.getRequestQueue());

			for (int i = 0; i < playList.size(); i++) {
				mAdapter.add(playList.get(i));
			}

			listView.setAdapter(mAdapter);
			// スワイプメニュー
			SwipeMenuCreator creator = new SwipeMenuCreator() {
				@Override
				public void create(SwipeMenu menu) {
					createMenu1(menu);
				}

				private void createMenu1(SwipeMenu menu) {
					SwipeMenuItem item;

					item = new SwipeMenuItem(getApplicationContext());
					item.setBackground(new ColorDrawable(getResources().getColor(R.color.white)));
					// Both menu items share this width taken from the dimension resource.
					int wid = getResources().getDimensionPixelSize(R.dimen.list_row_menu_width);
					item.setWidth(wid);
					item.setIcon(R.drawable.ic_edit_text);
					menu.addMenuItem(item);

					item = new SwipeMenuItem(getApplicationContext());
					item.setBackground(new ColorDrawable(getResources().getColor(R.color.white)));
					item.setWidth(wid);
					item.setIcon(R.drawable.ic_trash_textb);
					menu.addMenuItem(item);
				}
			};


			listView.setMenuCreator(creator);
			listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

					Timber.d("onMenuItemClick position:" + position);
					Timber.d("onMenuItemClick index:" + index);

					// The index follows the order the items were added in createMenu1: 0 is edit,
					// 1 is delete.
					switch (index) {
						case 0:
							editPlayList(position);
							break;
						case 1:
							Timber.d("onMenuItemClick:trash");
							deletePlayList(position);
							break;
					}

					return false;
				}
			});

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ArrayList<PlayList> playlist = mAdapter.getData();

					try {
						// Play number and time are reset to 0 so playback starts at the first
						// entry from the beginning; any failure here shows the play error dialog
						// instead.
						mPlayListManager.setPlayPlaylist(playlist.get(position));
						mPlayListManager.setPlayNumber(0);
						mPlayListManager.setPlayTime(0);
						PlayListActivity.this.startActivity(new Intent(PlayListActivity.this, PlayListPlayerActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                      Intent.FLAG_ACTIVITY_CLEAR_TOP)
								.putExtra("PLAYLIST_EXTRA",playlist.get(position))
								.putExtra("referer_menu", R.id.tab_playlist));
					} catch (Exception e) {
						e.printStackTrace();
						showErrorDialog(getString(R.string.msg_error_movie_play));
					}
				}
			});
		}
	}

	public void updatePlayList() {
		// Copies the adapter's current list back into the manager as the stored playlists.
		mPlayListManager.setPlaylists(mAdapter.getData());
	}

	/**
	 * プレイリストの編集
	 * @param position 編集するプレイリストの位置
	 */
	public void editPlayList(int position) {

		PlayList playlist = mAdapter.getData().get(position);
		// The row position becomes the manager's edit index, and the edit screen reads the list
		// and title from the manager.
		mPlayListManager.setEditMode(position);
		mPlayListManager.setEditPlaylist(playlist.list);
		mPlayListManager.setEditTitle(playlist.name);

		Intent intent = new Intent(PlayListActivity.this, PlayListEditActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PlayListActivity.this.startActivity(intent);

	}

	/**
	 * プレイリストの削除
	 * @param position 削除するプレイリストの位置
	 */
	private void deletePlayList(int position) {

		// The edit index set here selects which playlist deletePlayList removes.
		mPlayListManager.setEditMode(position);
		mPlayListManager.deletePlayList();

		ArrayList<PlayList> playlists = mPlayListManager.getPlaylists();
		// The adapter is cleared and refilled from the manager so it shows the list after the
		// delete.
		mAdapter.clear();

		for(PlayList pl : playlists) {
			mAdapter.add(pl);
		}

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Rebuilding on each start picks up changes made on the edit screen.
		showList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		showAppFinishDialog();
	}

}
