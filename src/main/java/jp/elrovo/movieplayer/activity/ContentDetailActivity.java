/*
 * Shows the detail screen for one history entry named by the movie_serial and access_key intent
 * extras, and finishes at once if either extra is missing. onCreate looks the entry up in the
 * local history database. When a row exists, it fills the title, artist and info views, sets the
 * header to the album and asks Api for the thumbnail, which arrives through
 * callbackGetBitmapSuccess. When no row exists, it shows progress and starts Api.auth instead,
 * with this activity registered as Api's callback target.
 */
package jp.elrovo.movieplayer.activity;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.database.DatabaseHelper;
import jp.elrovo.movieplayer.database.HistoryDataModel;
import jp.elrovo.movieplayer.database.HistoryItemModel;
import jp.elrovo.movieplayer.util.Api;

import timber.log.Timber;

public class ContentDetailActivity extends BaseControlActivity implements Api.BitmapCallbacks {

	private Api api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		setMainContentView(inflater.inflate(R.layout.activity_content_detail, null));

		// 共通ビュー設定
		initView();
		setVisibleReloadBtn(false);
		setEnableReloadBtn(false);
		setVisibleBackBtn(true);
		showFooter(false);

		// 共通Api設定
		api = Api.getInstance(ContentDetailActivity.this.getApplicationContext());
		api.setCallbacks(this);

		setVisibleDownloadBtn(false);

		String targetId;
		if (getIntent().getStringExtra("movie_serial") != null) {
			targetId = getIntent().getStringExtra("movie_serial");
			Timber.d("targetId" + " : " + targetId);
		} else {
			finish();
			return;
		}

		String accessKey;
		if (getIntent().getStringExtra("access_key") != null) {
			accessKey = getIntent().getStringExtra("access_key");

			if (accessKey.equals("ar")) {

			}

			// referer_menu chooses the highlighted tab; 0, which is also the default when the
			// extra is absent, falls back to the home tab.
			int refererMenu = getIntent().getIntExtra("referer_menu", 0);
			if (refererMenu != 0) {
				setCurrentTab(refererMenu);
			} else {
				setCurrentTab(R.id.tab_home);
			}

		} else {
			finish();
			return;
		}



		DatabaseHelper db = DatabaseHelper.getInstance(this, null);
		db.openRead();
		HistoryDataModel historyData = new HistoryDataModel(db);
		HistoryItemModel historyItemData = new HistoryItemModel(db);

		// This first query only counts the matching rows and is closed straight away; the row's
		// fields are read from a second cursor opened below.
		Cursor data = historyData.findByTargetIdAndAccessKey(targetId, accessKey);
		int count = data.getCount();
		data.close();

		// データがあるとき
		if (count > 0) {
			historyItemData.findByTargetIdAndAccessKey(targetId, accessKey, false).close();
			Cursor cursor = historyData.findByTargetIdAndAccessKey(targetId, accessKey);
			cursor.moveToFirst();
			String thumb = cursor.getString(cursor.getColumnIndex("thumb"));

			api.setCallbacks(this);
			api.requestImage(thumb);

			String album = cursor.getString(cursor.getColumnIndex("album"));
			setTitleText(album);

			String title = cursor.getString(cursor.getColumnIndex("title"));
			TextView titleText = (TextView)findViewById(R.id.content_detail_title);
			titleText.setText(title);

			String artist = cursor.getString(cursor.getColumnIndex("artist"));
			TextView artistText = (TextView)findViewById(R.id.content_detail_artist);
			artistText.setText(artist);

			String info = cursor.getString(cursor.getColumnIndex("info"));
			TextView infoText = (TextView)findViewById(R.id.content_detail_info);
			infoText.setText(info);
			cursor.close();



		} else {
			// With no local row there is nothing to show yet, so progress is displayed and
			// authentication starts; the result comes back through the Api callbacks registered
			// above.
			showProgress();
			api.auth();
			return;
		}


	}

	/**
	 * 戻るボタンタップ時の処理
	 *
	 * @param v view
	 */
	public void onClickedBackBtn(View v) {
		finish();
	}

	@Override
	public void callbackGetBitmapSuccess(Bitmap bmp) {
		Timber.d("callbackGetBitmapSuccess");
		ImageView thumbnail = (ImageView) findViewById(R.id.content_detail_thumbnail);

		// 画像のアスペクト比を維持したままImageView(横幅いっぱい)のサイズに合わせて画像をリサイズ
		int dHeight = Math.round( ((float) thumbnail.getWidth()/ (float)bmp.getWidth()) * bmp.getHeight() );
		thumbnail.setMinimumHeight(dHeight);
		thumbnail.setImageBitmap(bmp);
	}
}
