/*
 * Shows the playlist that PlayListManager holds staged for editing and lets the user reorder,
 * delete and save it under a name. onStart calls showList, which builds a swipe-menu list from the
 * staged rows, or sends the user to the add-movie screen when nothing is staged. Deleting a row
 * through its swipe menu and ending a drag both write the adapter's rows back with
 * setEditPlaylist. That way the staged list survives leaving for the add screen and coming back.
 * Saving hands the adapter's rows to updatePlaylist or addPlaylist, depending on whether an
 * existing playlist is being edited.
 */
package jp.elrovo.movieplayer.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.adapter.PlayListEditListAdapter;
import jp.elrovo.movieplayer.fragment.dialog.AlertDialogFragment;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.OnClickPlaylistListener;
import jp.elrovo.movieplayer.util.PlayListManager;

import timber.log.Timber;

public class PlayListEditActivity extends BaseControlActivity implements OnClickPlaylistListener {

    private Api api;
    private PlayListManager mPlayListManager = null;

    private LayoutInflater inflater;
    private View view;
    private SwipeMenuListView listView;
    private PlayListEditListAdapter adapter;
    /**
     * Staged rows; each is a string array read through PlayListManager index constants such as
     * TARGET_ID and ACCESS_KEY.
     */
    private ArrayList<String[]> playList = null;

    /**
     * Drag state: mDragString is the row being moved, mSortable turns on the touch listener's
     * reordering, and mPosition is the slot it was last inserted at, or -1 before the first move.
     */
    public String[] mDragString;
    private boolean mSortable = false;
    private int mPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // インスタンス生成
        initView();

        // カレントタブを設定：PlayList
        setCurrentTab(R.id.tab_playlist);
        // widgetの表示可否
        setVisibleBackBtn(true);
        // Titleの設定
        setTitleText(this.getString(R.string.playlist_edit_title));

        // レイアウトの設定
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.view_playlist_edit, null);
        setMainContentView(view);

        // ViewのID取得
        listView = (SwipeMenuListView)view.findViewById(R.id.list_listview);

        // インスタンス生成
        api = Api.getInstance(this.getApplicationContext());
        api.setCallbacks(this);

        // ログインしているか判定
        if( api.isLogin() ){
            // プレイリスト管理の設定
            mPlayListManager = PlayListManager.getInstance(this, api.getAccessKey());

            // emptyのテキスト表示
            TextView empty = (TextView)PlayListEditActivity.this.findViewById(android.R.id.empty);
            empty.setText(R.string.msg_list_empty_playlist_movie);
            listView.setEmptyView(empty);

            // リスト押下時の動作
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // A long press opens the movie's detail screen, with the row's fields read
                    // through PlayListManager's index constants.
                    String[] movie = adapter.getItem(position);
                    // [0]:アクセスキー [1]:ターゲットID
                    startContentDetailActivity(
                        PlayListEditActivity.this,
                        R.id.tab_playlist,
                        movie[PlayListManager.TARGET_ID],
                        movie[PlayListManager.ACCESS_KEY]);
                    return true;
                }
            });
        }else{
            // 未ログインのエラーを表示する
            AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.msg_error)
                .setMessage(getString(R.string.msg_error_not_login))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {     // Yesボタンを追加
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // ホーム画面へ移動
                        Intent intent = new Intent(PlayListEditActivity.this, HomeActivity.class);
                        startActivity(intent);
                        PlayListEditActivity.this.finish();
                    }
                })
                .setCancelable(false)
                .create();
            // Without a login the dialog cannot be cancelled, so OK is the only way out, going
            // Home; showList returns early meanwhile.
            alert.show();
        }
    }

    /**
     * This screen is not finished, so when the add screen finishes, this onStart reloads the
     * staged list with the newly added movies.
     */
    public void onClickedAddMovie(View view) {
        // プレイリスト追加画面に移動
        Intent intent = new Intent(this, PlayListAddMovieActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void onClickedBackBtn(View view) {
        PlayListEditActivity.this.finish();
    }

    /**
     * Runs on every onStart and builds a new adapter from the staged list each time, so a change
     * left only in the old adapter would be lost; that is why deletes and drags write back at
     * once.
     */
    public void showList() {

        // ログインしているか判定
        if( !api.isLogin() ){
            return;
        }

        playList = mPlayListManager.getEditPlaylist();
        // A null staged list means nothing is being edited, so the save button is hidden and the
        // user is sent to pick movies instead.
        if(playList != null) {

            // 保存ボタン表示
            setVisibleSaveBtn(true);

            // キューの作成,画像関係
            api.startQueue();

            // アダプターを通して、リストビューと関連づける
            adapter = new PlayListEditListAdapter(this, R.id.playlist_edit_movie_title, api.getRequestQueue());

            // アダプターの更新
            for(int i = 0; i < playList.size(); i ++) {
                adapter.add(playList.get(i));
            }
            listView.setAdapter(adapter);

            // 複数選択モード
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.clearChoices();

            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Reordering is active only between startDrag and stopDrag; at other times
                    // events pass through to the list.
                    if(!mSortable) return false;
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            int x = (int)event.getX();
                            int y = (int)event.getY();
                            // While dragging, the row under the finger becomes the dragged row's
                            // new slot: the row is removed and reinserted there, and mPosition
                            // stops this from repeating while the finger stays over the same row.
                            // For example, dragging row 0 over row 2 inserts it at 2, so old rows
                            // 1 and 2 move up to 0 and 1. Over no row, pointToPosition gives a
                            // negative value and the event is not consumed.
                            int itemposition = listView.pointToPosition(x, y);
                            if (itemposition >= 0) {
                                if (itemposition != mPosition) {
                                    mPosition = itemposition;
                                    adapter.remove(mDragString);
                                    adapter.insert(mDragString, mPosition);
                                }
                                return true;
                            }
                            return false;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            // Lifting the finger, or the gesture being cancelled or leaving the
                            // view, ends the drag and saves the new order.
                            stopDrag();
                            return true;
                        default:
                            break;
                    }
                    return false;
                }
            });


            SwipeMenuCreator creator = new SwipeMenuCreator() {
                @Override
                public void create(SwipeMenu menu) {
                    createMenu1(menu);
                }

                // Each row's swipe menu gets one delete item, sized from the list_row_menu_width
                // dimension and drawn in the base color.
                private void createMenu1(SwipeMenu menu) {
                    // delete button
                    SwipeMenuItem deleteItem = new SwipeMenuItem(
                            getApplicationContext());
                    deleteItem.setWidth(getResources().getDimensionPixelSize(R.dimen.list_row_menu_width));
                    deleteItem.setTitle(getResources().getString(R.string.msg_delete));
                    deleteItem.setTitleColor(Color.WHITE);
                    deleteItem.setTitleSize(18);
                    deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.base_color)));
                    menu.addMenuItem(deleteItem);
                }
            };
            listView.setMenuCreator(creator);

            listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                    Timber.d("onMenuItemClick position:"+position);
                    Timber.d("onMenuItemClick index:"+index);
                    // The manager's staged list follows, so the next onStart keeps the change.
                    adapter.remove(adapter.getItem(position));
                    adapter.notifyDataSetChanged();
                    updateEditPlayList();
                    return false;
                }
            });

        }else{
            // 保存ボタン非表示
            setVisibleSaveBtn(false);

            // プレイリスト追加画面に移動
            Intent intent = new Intent(this, PlayListAddMovieActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Begins dragging the given row; nothing moves until the touch listener sees ACTION_MOVE, and
     * the list is redrawn so rows can reflect the drag state.
     */
    public void startDrag(String[] string) {
        mPosition = -1;
        mSortable = true;
        mDragString = string;
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears the drag state and writes the adapter's current order back to the staged playlist.
     */
    public void stopDrag() {
        mPosition = -1;
        mSortable = false;
        mDragString = null;
        adapter.notifyDataSetChanged();
        updateEditPlayList();
    }

    /**
     * Asks for the playlist name; when an existing playlist is being edited, the field is
     * prefilled with its title and the dialog title changes. An empty name saves nothing and the
     * screen stays open, because either button closes the dialog; a non-empty name saves and
     * finishes the screen.
     */
    public void onClickedSaveBtn(View view) {
        // 編集Viewを取得
        final EditText editView = new EditText(this);
        editView.setHint(R.string.playlist_save_dialog_hint);

        String title = getResources().getString(R.string.playlist_save_dialog_title);
        if(mPlayListManager.isEdit()) {
            editView.setText(mPlayListManager.getEditTitle());
            title = getResources().getString(R.string.playlist_save_dialog_edit_title);
        }

        // プレイリスト名の入力ダイアログ
        AlertDialog alert = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(title)
            .setMessage(R.string.playlist_save_dialog_msg)
            .setView(editView)
            .setPositiveButton(getResources().getString(R.string.playlist_save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // プレイリストの保存
                    if(editView.getText().toString().length() > 0) {
                        if(mPlayListManager.isEdit()) {
                            mPlayListManager.updatePlaylist(adapter.getData(), editView.getText().toString());
                        }else {
                            mPlayListManager.addPlaylist(editView.getText().toString(), adapter.getData());
                        }

                        // 前に画面に移動
                        finish();
                    }
                }
            })
            .setNegativeButton(getResources().getString(R.string.msg_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {}
            })
            .setCancelable(false)
            .create();

        AlertDialogFragment.create(alert).show(getSupportFragmentManager(), "addPlayList");
    }

    /**
     * Pushes the adapter's rows, in display order, into PlayListManager as the staged playlist;
     * both swipe delete and stopDrag call it.
     */
    public void updateEditPlayList() {
        mPlayListManager.setEditPlaylist(adapter.getData());
    }

    @Override
    public void onStart(){
        super.onStart();

        // 画面設定
        showList();
    }

    @Override
    public void onDestroy(){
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

    /**
     * The back key does nothing here; this screen is left through onClickedBackBtn or by saving.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Opens the swipe menu of the row at position without the user swiping.
     */
    @Override
    public void onClickPlaylist(int position) {
        listView.smoothOpenMenu(position);
    }

}
