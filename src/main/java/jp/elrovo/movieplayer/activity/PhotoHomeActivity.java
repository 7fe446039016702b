/*
 * Shows the photo tab's list of history rows read from the local database. On each start it takes
 * the shared Api, registers this activity for its callbacks and runs checkUpdate. A logged-in user
 * who taps reload, or who has a pending history update, goes through api.auth, then
 * callbackAuthSuccess, then api.history, and ends in setListView through the success or error
 * callback; every other path calls setListView directly. setListView starts a background file
 * migration and builds the list, and the progress dialog is hidden only when both the migration
 * and the list build have finished, signalled through hideProgressSubject.
 */
package jp.elrovo.movieplayer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.File;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.adapter.HomeListAdapter;
import jp.elrovo.movieplayer.database.DatabaseHelper;
import jp.elrovo.movieplayer.database.HistoryDataModel;
import jp.elrovo.movieplayer.fragment.dialog.AlertDialogFragment;
import jp.elrovo.movieplayer.fragment.dialog.ProgressDialogFragment;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.ConnectNetwork;
import jp.elrovo.movieplayer.util.FileMigration;
import jp.elrovo.movieplayer.util.StorageHelper;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * PHOTOタブのホーム画面
 */
public class PhotoHomeActivity extends BaseControlActivity
				 implements Api.HistoryCallbacks, Api.AuthCallbacks, Api.ResponseErrorCallbacks, Api.BitmapCallbacks {

	private View			view;
	private Api				api;
	/**
	 * Read from the "is_boot_time" extra and cleared after the first redirect to login, so a later
	 * logged-out start shows the list instead of redirecting again.
	 */
	private boolean 		isFirstBoot = false;
    /**
     * Both flags are reset to false at the top of setListView; progress is hidden only once both
     * are true again.
     */
    private boolean         isFetchEnd;
    private boolean         isMigrationEnd;
    private HomeListAdapter adapter;
	private Cursor			cursorHistory;
    /**
     * Each onNext is a request to hide progress; the filter in onCreate drops it until both end
     * flags are set.
     */
    private Subject<Boolean> hideProgressSubject = PublishSubject.create();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Timber.d("onCreate");
		super.onCreate(savedInstanceState);
		// A PublishSubject delivers only to current subscribers, so this must be subscribed before
		// setListView can first emit, which happens from onStart.
		addDisposable(hideProgressSubject.filter((b) -> isFetchEnd && isMigrationEnd).subscribe((b) -> hideProgress()));
		Intent intent = getIntent();
		isFirstBoot = intent.getBooleanExtra("is_boot_time", false);

		super.initView();
		setCurrentTab(R.id.tab_photo);
		view = getLayoutInflater().inflate(R.layout.view_list, null);
		setMainContentView(view);
		setVisibleReloadBtn(true);
		// The reload button stays disabled until setListView has built the list and enables it.
		setEnableReloadBtn(false);
	}

	/**
	 * 旧ファイルへの逆マイグレーション
	 */
	private void reverseMigrate(View view) {
		// The api field is assigned in onStart, so this needs onStart to have run first.
		final String accessKey = api.getAccessKey();

		// アクセスキーがない場合は何もしない
		if (StringUtils.isBlank(accessKey)) {
			Toast.makeText(this, "アクセスキーがありません。", Toast.LENGTH_SHORT).show();
			return;
		}

		DatabaseHelper mDatabaseHelper = DatabaseHelper.getInstance(this, null);
		mDatabaseHelper.openRead();

		HistoryDataModel mainInfoDataModel = new HistoryDataModel(mDatabaseHelper);

		// The limit flag is always true here, and the cursor is rewound before FileMigration reads
		// it.
		Cursor cursorHistory = mainInfoDataModel.findValidPhotoBookByAccessKey(accessKey, true);
		cursorHistory.moveToFirst();

		FileMigration fileMigration = new FileMigration(cursorHistory);
		addDisposable(fileMigration.reverseDebug().subscribe(
				(t) -> {
					Toast.makeText(this, "ファイルを旧ファイルに移動しました。 result:" + t, Toast.LENGTH_SHORT).show();
				},
				(e) -> {
					String msg = "ファイルを旧ファイルに移動するのに失敗しました。 " + e.getMessage();
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
					Timber.e(e, msg);
				}));
	}

	/**
	 * リストを表示する
	 */
	private void setListView() {
		Timber.d("setListView");
        isMigrationEnd = false;
        isFetchEnd = false;

        DatabaseHelper mDatabaseHelper = DatabaseHelper.getInstance(this, null);
		mDatabaseHelper.openRead();

		HistoryDataModel mainInfoDataModel = new HistoryDataModel(mDatabaseHelper);

		// アクセスキー取得
		String accessKey;
		boolean isLimited;

		// A logged-in user queries with their own key and the limit flag on; otherwise the literal
		// "ar" is used with the limit flag off.
		if (api.isLogin()) {
			accessKey = api.getAccessKey();
			isLimited = true;
		} else {
			accessKey = "ar";
			isLimited = false;
		}
        ListView listView = (ListView) view.findViewById(R.id.list_listview);

        // Migration runs only for a real access key, with the list hidden meanwhile; doFinally
        // shows the list and sets the flag whether the migration succeeds or fails.
        if (!accessKey.equals("ar")) {
            Timber.v("movieFilePath has not been migrated.");
            listView.setVisibility(View.GONE);
            Cursor cursor = mainInfoDataModel.findValidPhotoBookByAccessKey(accessKey, isLimited);
            cursor.moveToFirst();
            FileMigration fileMigration = new FileMigration(cursor);
            // The work runs on the io scheduler and results come back on the main thread, so
            // doFinally can touch the ListView.
            addDisposable(fileMigration
                    .migrate()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .toObservable()
                    .doFinally(() -> {
                        isMigrationEnd = true;
                        listView.setVisibility(View.VISIBLE);
                        hideProgressSubject.onNext(true);
                    })
                    .subscribe(t -> {
                                Timber.v("movieFilePath migration end. result:%s", t);
                            },
                            e -> {
                                Timber.e(e, "movieFilePath migration failed.");
                            }));
        } else {
            // With no migration to run, its flag is set at once so only the fetch flag gates
            // hiding progress.
            isMigrationEnd = true;
            hideProgressSubject.onNext(true);
        }

			// This cursor stays open while the adapter uses it and is closed when the list is built
			// again or in onDestroy.
			if (this.cursorHistory != null) {
				this.cursorHistory.close();
			}
			this.cursorHistory = mainInfoDataModel.findValidPhotoBookByAccessKey(accessKey, isLimited);

		StorageHelper mStorageHelper = new StorageHelper(this);


		// Rewound before the sweep; the do-while ends with the cursor past the last row.
		this.cursorHistory.moveToFirst();
		Timber.d("count : " + cursorHistory.getCount());

		// The sweep runs when the query returns any row. A row with both access_key and target_id
		// but a null crypt_key has its movie files deleted from storage, and a row missing either
		// key is left as is.
		if (this.cursorHistory.getCount() > 0) {
			do {
				if (!this.cursorHistory.isNull(this.cursorHistory.getColumnIndex("access_key")) &&
						!this.cursorHistory.isNull(this.cursorHistory.getColumnIndex("target_id"))) {


					String strCryptKey = null;

					if (!this.cursorHistory.isNull(this.cursorHistory.getColumnIndex("crypt_key"))) {
						strCryptKey = this.cursorHistory.getString(this.cursorHistory.getColumnIndex("crypt_key"));
					}

					if (strCryptKey == null) {

						String strAccessKey = this.cursorHistory.getString(this.cursorHistory.getColumnIndex("access_key"));
						String strTargetKey = this.cursorHistory.getString(this.cursorHistory.getColumnIndex("target_id"));

						// Deletes every existing file returned for this access key and target
						// pair.
						File[] videoFiles = mStorageHelper.getMovieFiles(strAccessKey, strTargetKey);

						for (File videoFile : videoFiles) {
							if (videoFile.exists()) {
								videoFile.delete();
							}
						}
					}
				}
			} while (this.cursorHistory.moveToNext());
		}

		// Rewound again so the adapter starts reading from the first row.
		this.cursorHistory.moveToFirst();
		Timber.d("count : " + cursorHistory.getCount());

        // The adapter reads from the same cursor field, which is why that cursor stays open until
        // the next rebuild or onDestroy.
        adapter = new HomeListAdapter(getApplicationContext(), cursorHistory, 0, Api.getRequestQueue());
		listView.setAdapter(adapter);

		final TextView emptyTextView = getEmptyView();
		emptyTextView.setText(R.string.msg_list_empty_photo_home);
		listView.setEmptyView(emptyTextView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Timber.d("" + position);
				// The item at a position is the shared cursor moved to that row.
				Cursor cursorCourse = (Cursor) listView.getItemAtPosition(position);
				String strTargetId = cursorCourse.getString(cursorCourse.getColumnIndex("target_id"));
				String strAccessKey = cursorCourse.getString(cursorCourse.getColumnIndex("access_key"));
				String strType = cursorCourse.getString(cursorCourse.getColumnIndex("type"));

				// A type of "11" opens the photo book screen; any other type opens the movie info
				// screen.
				if (!strType.equals(String.valueOf(11))) {
					startMovieInfoActivity(strTargetId, strAccessKey, R.id.tab_photo);
				} else {
					startPhotoBookActivity(strTargetId, strAccessKey, R.id.tab_photo);
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor cursorCourse = (Cursor) listView.getItemAtPosition(position);
				String strTargetId = cursorCourse.getString(cursorCourse.getColumnIndex("target_id"));
				String strAccessKey = cursorCourse.getString(cursorCourse.getColumnIndex("access_key"));
				startContentDetailActivity(PhotoHomeActivity.this, R.id.tab_photo, strTargetId, strAccessKey);
				// Returning true consumes the long press so onItemClick does not also fire.
				return true;
			}
		});

        // If a migration is still running, the emit below is filtered out, and the doFinally emit
        // hides progress later. If the migration finished first, this emit hides it.
        isFetchEnd = true;
		setEnableReloadBtn(true);
        hideProgressSubject.onNext(true);
    };

	/**
	 * アップデートをチェックする
	 *
	 * @param isTapReload 更新ボタン押下による呼び出しか否か
	 */
	private void checkUpdate(boolean isTapReload) {

		// 手動チェックの場合はネットワークに接続されているか否かを確認する
		if (isTapReload == true && ! ConnectNetwork.isNetworkConnected(getApplicationContext())) {
			showNetworkError();
			return;
		}

		// アップデートを確認中は更新ボタンを無効化
		setEnableReloadBtn(false);

		if (api.isLogin()) {
			// The progress shown here is hidden later through hideProgressSubject. The auth result
			// arrives on callbackAuthSuccess or callbackResponseError, and both lead to
			// setListView.
			if (isTapReload || api.isUpdateHistory()) {

				// 更新ボタン押下時、または履歴の更新が必要な場合
				showProgress(ProgressDialogFragment.builder().setTitle("").setMessage("NOW LOADING..."));

				// 保持していたアクセスキーでログインして最新の状態に更新する
				api.auth();

			} else {
				setListView();
			}

		} else {
			if (isFirstBoot) {

				// ログイン状態じゃなかったら、ログイン画面に遷移
				isFirstBoot = false;
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PhotoHomeActivity.this.startActivity(i);

			} else {
				if (isTapReload) {

					// 更新ボタン押下時ログインしていなければ、ログインダイアログを表示
					AlertDialogFragment.create(new AlertDialog.Builder(this)
							.setMessage(R.string.msg_login_haveto)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent i = new Intent(getApplicationContext(), LoginActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									PhotoHomeActivity.this.startActivity(i);
								}
							})
							.setCancelable(false)
							.create()
					).show(getSupportFragmentManager(), "reload");

				} else {
					setListView();
				}
			}
		}
	}

	private TextView getEmptyView() {
		return (TextView) findViewById(android.R.id.empty);
	}

	@Override
	public void onStart() {
		Timber.d("onStart");
		super.onStart();
		// Stops the queue of the Api held from an earlier start before fetching it again. Because
		// checkUpdate(false) runs on every start, returning to this screen rebuilds the list.
		if (api != null) {
			api.stopQueue();
		}

		api = Api.getInstance(getApplicationContext());
		api.setCallbacks(this);
		checkUpdate(false);
	}

	@Override
	public void onDestroy() {
		Timber.d("onDestroy");
		super.onDestroy();

		if (api != null) {
			api.stopQueue();
		}

		if (cursorHistory != null){
			cursorHistory.close();
		}
	}

	@Override
	public void onPause() {
		Timber.d("onPause");
		super.onPause();
		hideProgress();
		// The api field is always set here, because onStart runs before any onPause.
		api.onPause();
	}

	@Override
	public void onResume() {
		Timber.d("onResume");
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		showAppFinishDialog();
	}


	@Override
	public void callbackHistorySuccess() {
		// Clearing the update flag makes the next non-manual check skip auth and go straight to
		// the list.
		api.setIsUpdateHistory(false);
		setListView();
	}

	@Override
	public void callbackHistoryError() {
		Timber.d("callbackHistoryError");
		// After a history failure the user is logged out, so setListView takes the logged-out
		// path.
		api.logout();
		setListView();
	}

	@Override
	public void callbackResponseError(String tag, int errorType, int statusCode) {
		Timber.d("callbackResponseError apiKey:%s type:%s status:%s", tag, errorType, statusCode);
		// Only a request whose tag starts with "auth" and whose status counts as an authorization
		// failure logs out. Any other error keeps the login and still rebuilds the list.
		if (StringUtils.startsWith(tag, "auth") && Api.isAuthorizationFailedStatus(statusCode)) {
			api.logout();
		}
		setListView();
	}

	@Override
	public void callbackAuthSuccess() {
		// Auth success chains to the history fetch, whose callbacks then build the list.
		api.history();
	}

	public void onClickedHeaderReload(View v) {
		Timber.d("onClickedHeaderReload");
		checkUpdate(true);
	}

	@Override
	public void callbackGetBitmapSuccess(Bitmap bitmap) {
	}
}
