/*
 * Launch screen that clears cached files and reads a target_id from a VIEW intent's link. After
 * three seconds it forwards to TermsActivity, adding that id as the movie_serial extra when one is
 * present. The delayed Runnable is kept in a field so onDestroy can cancel it if the screen closes
 * first.
 */
package jp.elrovo.movieplayer.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.util.AppInfo;

import timber.log.Timber;

/**
 * 起動Activity
 */
public class SplashActivity extends BaseActivity {

    private AppInfo appInfo = null;
    private Handler handler;
    private Runnable runnable;
    private String movieSerialnumber;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sqlash);

        // キャッシュファイル削除
        appInfo = (AppInfo) getApplication();
        appInfo.clearCacheFiles();

        Intent intent = getIntent();
        // The data URI is read only when the app is opened through a link; a normal launch, or a
        // link without target_id, leaves movieSerialnumber null.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri intentUri = intent.getData();
            this.movieSerialnumber = intentUri.getQueryParameter("target_id");
            if (movieSerialnumber != null)
                Timber.d("scheme movieSerialnumber : " + this.movieSerialnumber.toString());
        }

        // 3秒後に開始
        handler = new Handler();
        runnable = new Runnable(){
            public void run() {
                Intent intent = new Intent(SplashActivity.this, TermsActivity.class);
                if (movieSerialnumber != null) {
                    intent.putExtra("movie_serial", movieSerialnumber);
                }
                startActivity(intent);
                // Finishing removes the splash screen from the back stack, so going back from the
                // terms screen does not return here.
                finish();
            }
        };
        // The Runnable runs 3000 ms later on the thread that created the Handler.
        handler.postDelayed(runnable, 3000);

    }

    public void onDestroy(){
        super.onDestroy();
        if(handler != null) {
            // Removing the pending Runnable keeps TermsActivity from starting after the splash
            // screen is already gone.
            handler.removeCallbacks(runnable);
        }
    }
}
