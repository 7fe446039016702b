/*
 * Hosts the home list of history entries and keeps it in step with the server and local storage.
 * onStart takes the Api, registers this activity for its callbacks and calls checkUpdate.
 * checkUpdate either rebuilds the list from the local database at once or runs auth and then
 * history first, reaching setListView through callbackAuthSuccess and callbackHistorySuccess; the
 * error callbacks also end in setListView. setListView starts a background file migration for
 * logged-in keys, deletes stored movie files for rows without a crypt_key and binds the cursor to
 * a HomeListAdapter. The progress dialog is hidden only after both the migration and the list
 * build have signalled through hideProgressSubject.
 */
package jp.elrovo.movieplayer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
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

public class HomeActivity extends BaseControlActivity implements Api.HistoryCallbacks, Api.AuthCallbacks, Api.ResponseErrorCallbacks, Api.BitmapCallbacks {
	private Api api;
	/**
	 * Read from the is_boot_time extra and cleared after the first redirect to login, so a later
	 * check in the same instance does not redirect again.
	 */
	private boolean isFirstBoot = false;
	private HomeListAdapter adapter;
	/**
	 * Backs the list adapter; it is closed when setListView replaces it and again in onDestroy.
	 */
	private Cursor cursorHistory;
	private View view;

	/**
	 * Both flags are reset at the start of each setListView, and the progress dialog waits until
	 * both are true.
	 */
	private boolean isMigrationEnd;
	private boolean isFetchEnd;

	/**
	 * Each onNext is a request to hide progress; the filter set up in onCreate passes it only when
	 * both flags are true, so whichever of migration or list build finishes last hides the dialog.
	 */
	private Subject<Boolean> hideProgressSubject = PublishSubject.create();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Timber.d("onCreate");

		super.onCreate(savedInstanceState);

		// 進捗表示pre表示完了イベントを購読
		addDisposable(hideProgressSubject
						.filter((v) -> isFetchEnd && isMigrationEnd)
						.subscribe((v) -> hideProgress())
		);

		// 初回起動時のフラグを取得
		isFirstBoot = getIntent().getBooleanExtra("is_boot_time", false);


		initView();
		setCurrentTab(R.id.tab_home);

		// メイン部分のレイアウトを読み込み
		LayoutInflater inflater = getLayoutInflater();
		view = inflater.inflate(R.layout.view_list, null);
		setMainContentView(view);

		setVisibleReloadBtn(true);
		// Reload stays disabled until setListView finishes building the list.
		setEnableReloadBtn(false);
	}

	/**
	 * Moves the current key's files back through FileMigration.reverseDebug and reports the
	 * outcome in a toast; a blank access key stops it early with its own toast.
	 */
	private void reverseMigrate(View view) {
		String accessKey = api.getAccessKey();
		if (StringUtils.isBlank(accessKey)) {
			Toast.makeText(this, "アクセスキーがありません。", Toast.LENGTH_SHORT).show();
			return;
		}
		DatabaseHelper db = DatabaseHelper.getInstance(this, null);
		db.openRead();
		HistoryDataModel history = new HistoryDataModel(db);
		Cursor cursor = history.findValidMovieByAccessKey(accessKey, true);
		cursor.moveToFirst();
		FileMigration fm = new FileMigration(cursor);
		addDisposable(
				fm.reverseDebug().subscribe(
						(val) -> {
							Toast.makeText(this, "ファイルを旧ファイルに移動しました。 result:" + val, Toast.LENGTH_SHORT).show();
						},
						e -> {
							String message ="ファイルを旧ファイルに移動するのに失敗しました。 " + e.getMessage();
							Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
							Timber.e(e, message);
						}
				)
		);
	}

	/**
	 * リスト部分設定
	 */
	private void setListView() {
		Timber.d("setListView");

		isMigrationEnd = false;
		isFetchEnd = false;

		DatabaseHelper db = DatabaseHelper.getInstance(this, null);
		db.openRead();

		HistoryDataModel historyData = new HistoryDataModel(db);

		boolean isLogin = api.isLogin();
		String accessKey;
		boolean onlyValidRecord;
		// Logged-in users list rows for their own key, limited to valid records; otherwise the
		// "ar" key is used with all records.
		if (isLogin) {
			accessKey = api.getAccessKey();
			onlyValidRecord = true;
		} else {
			accessKey = "ar";
			onlyValidRecord = false;
		}

		ListView listView = (ListView) view.findViewById(R.id.list_listview);

		// Migration runs only for a key other than "ar"; for "ar" the migration is counted as
		// finished at once.
		if (!accessKey.equals("ar")) {
			Timber.v("movieFilePath has not been migrated.");
			listView.setVisibility(ListView.GONE);
			Cursor cursor = historyData.findValidMovieByAccessKey(accessKey, onlyValidRecord);
			cursor.moveToFirst();
			FileMigration fm = new FileMigration(cursor);
			// Migration runs on the io scheduler and delivers its result on the main thread.
			// doFinally shows the list and signals the subject after success or failure alike, so
			// a failed migration still lets progress be hidden.
			addDisposable(fm.migrate()
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.toObservable()
					.doFinally(() -> {
						isMigrationEnd = true;
						listView.setVisibility(ListView.VISIBLE);
						hideProgressSubject.onNext(true);
					})
					.subscribe(
							(val) -> {
								Timber.v("movieFilePath migration end. result:%s", val);
							},
							e -> {
								Timber.e(e, "movieFilePath migration failed.");
							}
					)
			);
		} else {
			// 移行済データなのでprogress表示完了イベントを投げる。
			isMigrationEnd = true;
			hideProgressSubject.onNext(true);
		}


		// The previous list's cursor is closed before the new list replaces it.
		if (cursorHistory != null) {
			cursorHistory.close();
		}
		// The same query runs again, so the adapter gets its own cursor, separate from the one
		// handed to FileMigration.
		cursorHistory = historyData.findValidMovieByAccessKey(accessKey, onlyValidRecord);

		// 暗号化されていないファイルを削除
		StorageHelper storageHelper = new StorageHelper(HomeActivity.this);
		cursorHistory.moveToFirst();
		Timber.d("count : " + cursorHistory.getCount());
		// Rows missing access_key or target_id are skipped. For a row whose crypt_key is null,
		// every existing file that getMovieFiles returns for that access key directory and target
		// id is deleted.
		if (cursorHistory.getCount() > 0) {
			do {
				if (!cursorHistory.isNull(cursorHistory.getColumnIndex("access_key"))
						&& !cursorHistory.isNull(cursorHistory.getColumnIndex("target_id"))) {
					String cryptKey = null;
					if (!cursorHistory.isNull(cursorHistory.getColumnIndex("crypt_key"))) {
						cryptKey = cursorHistory.getString(cursorHistory.getColumnIndex("crypt_key"));
					}

					if (cryptKey == null) { // 暗号キーがnullの場合に対象の映画ファイルを削除
						String targetId = cursorHistory.getString(cursorHistory.getColumnIndex("target_id"));
						String dirName = cursorHistory.getString(cursorHistory.getColumnIndex("access_key"));
						File[] files = storageHelper.getMovieFiles(dirName, targetId);
						for (File file : files) {
							if (file.exists()) {
								file.delete();
							}
						}
					}
				}
			} while (cursorHistory.moveToNext());
		}
		// Rewinds after the scan so the adapter starts at the first row.
		cursorHistory.moveToFirst();

		Timber.d("count : " + cursorHistory.getCount());

		adapter = new HomeListAdapter(getApplicationContext(), cursorHistory, 0, Api.getRequestQueue());
		listView.setAdapter(adapter);

		getEmptyView().setText(R.string.msg_list_empty_home);
		listView.setEmptyView(getEmptyView());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Timber.d("" + position);

				final Cursor cursor = (Cursor) listView.getItemAtPosition(position);

				String targetId = cursor.getString(cursor.getColumnIndex("target_id"));
				String accessKey = cursor.getString(cursor.getColumnIndex("access_key"));
				String type = cursor.getString(cursor.getColumnIndex("type"));

				// type is compared as a string with "11": that value opens the photo book screen,
				// and any other value opens the movie info screen.
				if (!type.equals(String.valueOf(11))) {
					startMovieInfoActivity(targetId, accessKey, R.id.tab_home);
				} else {
					startPhotoBookActivity(targetId, accessKey, R.id.tab_home);
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// A long press opens the detail screen for the row instead, and returning true
				// consumes the event so no normal click follows.
				final Cursor cursor = (Cursor) listView.getItemAtPosition(position);

				String targetId = cursor.getString(cursor.getColumnIndex("target_id"));
				String accessKey = cursor.getString(cursor.getColumnIndex("access_key"));

				startContentDetailActivity(HomeActivity.this, R.id.tab_home, targetId, accessKey);
				return true;
			}
		});

		// Marks the list build as done; if the migration has already ended, this signal is the one
		// that hides progress.
		isFetchEnd = true;
		setEnableReloadBtn(true);
		hideProgressSubject.onNext(true);
	}

	/**
	 * A manual reload with no network shows an error and stops. When logged in, a manual reload or
	 * a pending history update shows progress and starts auth; otherwise the list is built from
	 * the database as it stands. When logged out, the first boot goes straight to login, a manual
	 * reload asks through a non-cancelable dialog, and any other call just builds the list.
	 */
	private void checkUpdate(boolean isManual) {
		if (isManual && !ConnectNetwork.isNetworkConnected(getApplicationContext())) {
			showNetworkError();
			return;
		}
		// Disabled here and enabled again at the end of setListView.
		setEnableReloadBtn(false);

		// ログイン状態の確認
		if (api.isLogin()) {
			// 更新判定(履歴一覧再取得)
			if (isManual || api.isUpdateHistory()) {
				showProgress(ProgressDialogFragment
						.builder()
						.setTitle("")
						.setMessage("NOW LOADING..."));
				api.auth();
			} else {
				setListView();
			}
		} else {
			if (isFirstBoot) {
				isFirstBoot = false;

				// ログイン
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				// 手動更新時はログインダイアログ表示
				if (isManual) {
					AlertDialogFragment.create(new AlertDialog.Builder(this)
							.setMessage(R.string.msg_login_haveto)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// ログイン
									Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
											Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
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
		return (TextView) findViewById(android.R.id.empty); // リスト０件のときに、tvEmptyが表示されるようにする
	}

	@Override
	public void onStart() {
		Timber.d("onStart");
		super.onStart();

		// Stops any requests queued from an earlier start before the Api is fetched again, since
		// onStart can run several times over the activity's life.
		if (api != null) {
			api.stopQueue();
		}

		api = Api.getInstance(HomeActivity.this.getApplicationContext());
		api.setCallbacks(this);
		checkUpdate(false);
	}


	@Override
	public void onDestroy() {
		Timber.d("onDestroy");
		super.onDestroy();

		// キューキャンセル
		if (api != null) {
			api.stopQueue();
		}
		// Cursor(取得したデータ)  クローズ
		if (cursorHistory != null) {
			cursorHistory.close();
		}
	}

	@Override
	public void onPause() {
		Timber.d("onPause");
		super.onPause();

		hideProgress();

		// api is assigned in onStart, which runs before onPause in the activity lifecycle.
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

	/**
	 * 履歴情報一覧取得APIのコールバック
	 */
	// 取得成功
	@Override
	public void callbackHistorySuccess() {
		// Clearing the update flag lets the next automatic check reuse the stored list instead of
		// fetching it again.
		api.setIsUpdateHistory(false);
		setListView();
	}
	// 履歴情報一覧取得APIのエラーコールバック
	@Override
	public void callbackHistoryError() {
		Timber.d("callbackHistoryError");
		// On a history error the user is logged out, so the rebuilt list falls back to the "ar"
		// key with all records.
		api.logout();
		setListView();
	}

	/**
	 * レスポンスエラー
	 */
	@Override
	public void callbackResponseError(final String apiKey, final int type, final int status) {
		Timber.d("callbackResponseError apiKey:%s type:%s status:%s", apiKey, type, status);

		// Only an authorization failure on an auth call logs out; any other error keeps the login
		// and just rebuilds the list from local data.
		if (StringUtils.startsWith(apiKey, "auth")
				&& Api.isAuthorizationFailedStatus(status)) {
			api.logout();
		}

		setListView();
	}

	/**
	 * 認証APIのコールバック
	 */
	@Override
	public void callbackAuthSuccess() {
		// Auth success chains straight into the history request, whose callbacks rebuild the list.
		api.history();
	}



	/**
	 * ヘッダのリロードボタンを押した時の処理
	 *
	 * @param v view
	 */
	public void onClickedHeaderReload(View v) {
		Timber.d("onClickedHeaderReload");
		checkUpdate(true);
	}

	/**
	 * 画像の取得に成功した時のコールバック
	 *
	 * @param bmp Bitmap
	 */
	@Override
	public void callbackGetBitmapSuccess(Bitmap bmp) {
	}

}
