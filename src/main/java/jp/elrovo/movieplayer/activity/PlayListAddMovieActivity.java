/*
 * Lets a logged-in user pick movies from the local viewing history and stage them for the playlist
 * being edited. Each onStart runs showList, which reopens the history cursor, and convertData
 * turns its rows into list items. It puts an unselectable heading row before each new first letter
 * of the kana title and records where each heading landed, so the side index can jump there. Taps
 * toggle selection and keep checkedMovieCount in step with the add button, and onClickedAddBtn
 * hands the checked rows to PlayListManager and closes the screen. The search box filters the same
 * adapter.
 */
package jp.elrovo.movieplayer.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.adapter.PlayListSearchMovieListAdapter;
import jp.elrovo.movieplayer.database.DatabaseHelper;
import jp.elrovo.movieplayer.database.HistoryDataModel;
import jp.elrovo.movieplayer.fragment.dialog.AlertDialogFragment;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.PlayListManager;
import jp.elrovo.movieplayer.util.SearchMovie;
import jp.elrovo.movieplayer.util.StorageHelper;

import timber.log.Timber;

public class PlayListAddMovieActivity extends BaseControlActivity implements SearchView.OnQueryTextListener {

    private Api api;
    private PlayListManager mPlayListManager = null;

    private LayoutInflater inflater;
    private View view;
    private ListView listView;
    private Cursor cursorHistory;
    private PlayListSearchMovieListAdapter adapter;
    private SearchView mSearchView;
    private LinearLayout listViewIndex;

    private StorageHelper helper;

    private ArrayList<SearchMovie> movieData;
    private int checkedMovieCount = 0;
    /**
     * Each character becomes one tappable label in the side index; a heading whose letter is not
     * in this string still appears in the list but gets no index target.
     */
    private String sections = "ACEGHJMOQSUWYZあかさたはやらわ";
    /**
     * Parallel to sections: the list position of the heading for each label, or -1 when the
     * current data has no such heading.
     */
    private int[] indexPosition;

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
        setTitleText(this.getString(R.string.playlist_add_movie_title));

        // ファイルヘルパー
        helper = new StorageHelper(this);

        // レイアウトの設定
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.view_playlist_add_movie, null);
        setMainContentView(view);

        // ViewのID取得
        listView = (ListView)view.findViewById(R.id.list_listview);

        // 検索
        mSearchView = (SearchView) view.findViewById(R.id.playlist_search_movie);
        mSearchView.setIconifiedByDefault(true);  // アイコンクリック時のみ検索EditTextを展開させるか、初期状態から検索フォームを表示するか [false:初期状態から　true:アイコンクリック時]
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocus) {
                if( isFocus ){
                    showFooter(false);
                }else{
                    showFooter(true);
                }
            }
        });
        // The SearchView's inner text field has no id in android.R.id, so it is looked up by the
        // platform resource name "search_src_text" to recolor it white on black.
        int searchEditId = getResources().getIdentifier("search_src_text", "id", "android");
        AutoCompleteTextView editText = (AutoCompleteTextView) mSearchView.findViewById(searchEditId);
        editText.setBackgroundColor(getResources().getColor(R.color.white));
        editText.setTextColor(getResources().getColor(R.color.black));

        // インデックス
        listViewIndex = (LinearLayout)view.findViewById(R.id.listview_index);
        // Builds one label per character of sections, each slot starting at -1 so taps do nothing
        // until convertData fills in positions.
        int div = sections.length();
        indexPosition = new int[div];
        // インデックスの設定
        for(int i = 0; i < div; i ++){
            TextView txt = new TextView(this);
            txt.setText(sections.substring(i, i+1));
            txt.setTextColor(getResources().getColor(R.color.base_color));
            txt.setClickable(true);
            txt.setGravity(Gravity.CENTER);
            txt.setPadding(0,0,0,0);
            txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String label = ((TextView)v).getText().toString();
                    // The label text is mapped back to its slot by its place in sections; a -1
                    // slot means that letter has no heading in the current list, so the tap is
                    // ignored.
                    int sectionIndex = sections.indexOf(label);

                    if(sectionIndex != -1 && indexPosition[sectionIndex] != -1){
                        listView.setSelection(indexPosition[sectionIndex]);
                    }
                }
            });

            listViewIndex.addView(txt);
            indexPosition[i] = -1;
        }

        // インスタンス生成
        api = Api.getInstance(this.getApplicationContext());
        api.setCallbacks(this);

        // ログインしているか判定
        if( api.isLogin() ){
            // プレイリスト管理の設定
            mPlayListManager = PlayListManager.getInstance(this, api.getAccessKey());

            // emptyのテキスト表示
            TextView empty = (TextView)PlayListAddMovieActivity.this.findViewById(android.R.id.empty);
            empty.setText(R.string.msg_list_empty_playlist_movie);
            listView.setEmptyView(empty);

            // リスト押下時の動作
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // A long press opens the detail screen for the row's targetId and accessKey
                    // instead of toggling its selection.
                    SearchMovie movie = adapter.getItem(position);
                    startContentDetailActivity(
                        PlayListAddMovieActivity.this,
                        R.id.tab_playlist,
                        movie.targetId,
                        movie.accessKey);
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
                        Intent intent = new Intent(PlayListAddMovieActivity.this, HomeActivity.class);
                        startActivity(intent);
                        PlayListAddMovieActivity.this.finish();
                    }
                })
                .setCancelable(false)
                .create();
            // Without a login the dialog cannot be cancelled, so OK is the only way out, going
            // Home and finishing this screen; showList also returns early in this state.
            AlertDialogFragment.create(alert).show(getSupportFragmentManager(), "playList");
        }
    }

    /**
     * Rebuilds the whole list from the database with a new adapter, so selections made before the
     * screen was last hidden are dropped.
     */
    public void showList() {

        // ログインしているか判定
        if( !api.isLogin() ){
            return;
        }

        // キューの作成,画像関係
        api.startQueue();

        // DBアクセス開始
        DatabaseHelper db = DatabaseHelper.getInstance(this, null);
        db.openRead();

        // データ最新の動画履歴情報を取得する
        HistoryDataModel model = new HistoryDataModel(db);
        // The previous cursor is closed before it is replaced, since onStart can run this many
        // times and onDestroy closes only the latest one.
        if (cursorHistory != null) {
            cursorHistory.close();
        }
        cursorHistory = model.findAllByAccessKeyForSearch(api.getAccessKey());
        cursorHistory.moveToFirst();

        // アダプターを通して、リストビューと関連づける
        adapter = new PlayListSearchMovieListAdapter(getApplicationContext(), R.id.playlist_search_movie_title, api.getRequestQueue());
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);

        // カーソルを画面データに変換し、アダプターを更新
        movieData = convertData(cursorHistory);

        // 複数選択モード
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.clearChoices();
        // The rebuilt rows start unchecked.
        checkedMovieCount = 0;
        setVisibleAddBtn(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the row and moves checkedMovieCount up or down with it, and the add
                // button is shown while the count is above zero; checking two rows and unchecking
                // one leaves 1 and the button visible.
                SearchMovie movie = adapter.getItem(position);
                if( movie.isChecked ){
                    adapter.setChecked(position, false);
                    checkedMovieCount --;
                }else{
                    adapter.setChecked(position, true);
                    checkedMovieCount ++;
                }

                if( checkedMovieCount > 0 ){
                    setVisibleAddBtn(true);
                }else{
                    setVisibleAddBtn(false);
                }

                adapter.notifyDataSetChanged();
        }});
    }

    /**
     * Walks the cursor rows in order, skipping rows whose type is "11". It emits a heading item
     * whenever the upper-cased first character of title_kana differs from the last heading. index
     * counts every emitted item, headings and movies alike, so it equals each item's list
     * position. For example, kana titles "apple", "avocado" and "cat" give heading A at 0, two
     * movies at 1 and 2, heading C at 3 and a movie at 4. indexPosition then holds 0 for A and 3
     * for C.
     */
    private ArrayList<SearchMovie> convertData(Cursor cursor) {
        SearchMovie sd;
        ArrayList<SearchMovie> data = new ArrayList<SearchMovie>();
        String lastSection = "";
        int index = 0;
        // Labels of headings that are gone since the last build jump nowhere.
        Arrays.fill(indexPosition, -1);
        for (int i = 0; i < cursor.getCount(); i++) {
            sd = new SearchMovie();
            cursorHistory.moveToPosition(i);
            sd.type = cursorHistory.getString(cursorHistory.getColumnIndex("type"));

            if(!sd.type.equals(String.valueOf(11))){
                // 見出しの処理※50音順のみ、ソートを無視する
                String section = cursorHistory.getString(cursorHistory.getColumnIndex("title_kana")).substring(0, 1).toUpperCase();
                // Headings mark only changes from the previous heading, so rows must arrive sorted
                // by title_kana; otherwise a letter can get several headings and its index slot
                // keeps the last one.
                if (!section.equalsIgnoreCase(lastSection)) {
                    // The heading row carries its letter in accessKey, has an empty title and
                    // artist, and has isEnable false, which is how onClickedAddBtn leaves it out.
                    SearchMovie h = new SearchMovie();
                    h.isEnable = false;
                    h.isChecked = false;
                    h.isDownload = false;
                    h.accessKey = section;
                    h.title = "";
                    h.artist = "";
                    int sectionIndex = sections.indexOf(section);
                    if(sectionIndex != -1){
                        indexPosition[sectionIndex] = index;
                    }
                    data.add(h);
                    index ++;
                    lastSection = section;
                }

                sd.isEnable = true;
                sd.isChecked = false;
                sd.accessKey = cursorHistory.getString(cursorHistory.getColumnIndex("access_key"));
                sd.targetId = cursorHistory.getString(cursorHistory.getColumnIndex("target_id"));

                sd.title = cursorHistory.getString(cursorHistory.getColumnIndex("title"));
                sd.titleKana = cursorHistory.getString(cursorHistory.getColumnIndex("title_kana"));
                sd.artist = cursorHistory.getString(cursorHistory.getColumnIndex("artist"));
                sd.thumb = cursorHistory.getString(cursorHistory.getColumnIndex("thumb"));
                sd.cryptKey = cursorHistory.getString(cursorHistory.getColumnIndex("crypt_key"));
                sd.url = cursorHistory.getString(cursorHistory.getColumnIndex("url"));

                // 動画ファイルが存在するか判定
                File movieFile = helper.getExistsMovieFile(
                        sd.accessKey,
                        sd.targetId
                );
                // A movie counts as downloaded only when StorageHelper finds its file and its
                // accessKey is not "ar"; an "ar" row is never marked downloaded, even with a file
                // present.
                if( !sd.accessKey.equals("ar") && movieFile != null ){
                    sd.isDownload = true;
                }else{
                    sd.isDownload = false;
                }

                Timber.d("tmp.accessKey.equals(DatabaseHelper.ACCESS_KEY_AR) : "+sd.accessKey.equals("ar"));
                Timber.d("mSd.setMovieFile(tmp.accessKey, tmp.targetId) : "+movieFile);
                Timber.d("tmp.isDownload : "+sd.isDownload);

                // データの設定
                data.add(sd);
                index ++;
            }
        }

        // 画面データを設定
        for(int i = 0; i < data.size(); i ++) {
            adapter.add(data.get(i));
        }

        return data;
    }

    public void onClickedBackBtn(View view) {
        PlayListAddMovieActivity.this.onBackPressed();
    }

    /**
     * Collects each row that is enabled and checked, in list order, as one string array. The field
     * order is accessKey, targetId, title, titleKana, artist, thumb, type, cryptKey, url. The
     * arrays are passed to addEditPlaylist, and then the screen finishes. Headings never qualify
     * because they are disabled.
     */
    public void onClickedAddBtn(View view) {
        ArrayList<String[]> playList = new ArrayList<>();
        String[] data;
        SearchMovie movie;
        // データの生成
        for(int i = 0; i < movieData.size(); i ++) {
            movie = movieData.get(i);
            if(movie.isEnable && movie.isChecked) {
                data = new String[]{
                        movie.accessKey,
                        movie.targetId,
                        movie.title,
                        movie.titleKana,
                        movie.artist,
                        movie.thumb,
                        movie.type,
                        movie.cryptKey,
                        movie.url};
                playList.add(data);
            }
        }

        // プレイリストを作成
        mPlayListManager.addEditPlaylist(playList);

        // 編集画面に移動
        finish();
    }

    /**
     * Loading in onStart rather than onCreate means the list is rebuilt each time the screen
     * becomes visible again.
     */
    @Override
    public void onStart(){
        super.onStart();
        showList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // カーソルを閉じる
        if (cursorHistory != null) {
            cursorHistory.close();
        }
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
        Timber.d("back");
        ArrayList<String[]> playList = mPlayListManager.getEditPlaylist();
        Timber.d("mPlayListManager.getEditPlaylist() :" + mPlayListManager.getEditPlaylist());
        if(playList == null) {
            // 前に画面に移動
            Intent intent = new Intent(this, PlayListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }else{
            finish();
        }
    }

    /**
     * Returning false leaves submit handling to the SearchView; filtering already happens as the
     * text changes.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // 決定ボタンを押した時によばれる
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change of the query filters the adapter's items by the new text, using the
        // adapter's own filter rules.
        adapter.getFilter().filter(newText);
        adapter.notifyDataSetChanged();
        return true;
    }
}
