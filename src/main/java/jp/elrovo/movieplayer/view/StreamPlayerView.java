/*
 * Hosts a PanFrame 360-degree player view under a play button, navigation-mode button, seek bar,
 * play-time label and full-screen button. init must run after the layout's children exist, because
 * it finds them by id, and it can be called again to swap in a new asset. Taps and user seeks are
 * not applied to the player directly: they go out as broadcasts to PlayerBroadcastReceiver, and
 * the player reports back through setStatus, which switches icons and starts or stops a timer that
 * refreshes the seek bar and time label. setSize and the layout and focus callbacks keep the
 * height at 16:9 of the screen width and apply the full-screen system UI flags.
 */
package jp.elrovo.movieplayer.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.panframe.android.lib.PFAsset;
import com.panframe.android.lib.PFAssetStatus;
import com.panframe.android.lib.PFNavigationMode;
import com.panframe.android.lib.PFObjectFactory;
import com.panframe.android.lib.PFView;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.util.DeviceDependence;
import jp.elrovo.movieplayer.util.PlayerBroadcastReceiver;

import timber.log.Timber;

public class StreamPlayerView extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

    PFAsset _pfasset;
    PFView _pfview;
    PFNavigationMode _currentNavigationMode = PFNavigationMode.MOTION;
    ViewGroup _frameContainer;
    ImageView _playButton;
    Button _touchButton;
    SeekBar _scrubber;
    Timer _scrubberMonitorTimer;
    /**
     * Cleared while the user drags the seek bar so the timer task does not overwrite the thumb
     * position mid-drag.
     */
    boolean _updateThumb = true;

    private boolean mIsFullScreen = false;

    private boolean loaded = false;
    private int height = 0;
    private int width = 0;

	/**
	 * Whether the controls are shown; each touch-down on the player view flips it, and init
	 * applies its current value.
	 */
	private boolean showControll = false;
    private ImageView fullScreenButton;
    private RelativeLayout streamPlayerMain;

    private Context mContext;
    /**
     * Bound to the thread that constructs the view; the timer task posts the time-label update
     * through it so the text changes on that thread.
     */
    private Handler mHandler = new Handler();
    private TextView playTime;
    /**
     * Passed to each asset in init; it is not reassigned in this class, so every asset starts at
     * 0.0.
     */
    private float playBackime = 0.0f;


    
    public StreamPlayerView(Context context) {
        super(context);
        mContext = context;
    }

    public StreamPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public StreamPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }
    
    /**
     * Builds a fresh PFView for the asset each call; on a repeat call the old view is removed from
     * the container and released first, while on the first call _pfview is null so the container
     * is not touched before it is looked up. The new view resets the rotation offset to 0 but
     * keeps the current navigation mode.
     */
    public void init(PFAsset pfasset) {
    	_pfasset = pfasset;
    	_pfasset.setPLaybackTime(playBackime);

		if(_pfview!=null){
			_frameContainer.removeView(_pfview.getView());
			_pfview.release();
		}
    	_pfview = PFObjectFactory.view((Activity)getContext());
        _pfview.setViewRotationOffsetX(0);
        _pfview.displayAsset(_pfasset);
        _pfview.setNavigationMode(_currentNavigationMode);
        _pfview.getView().setOnTouchListener(frameListener);
        _frameContainer = (ViewGroup) findViewById(R.id.framecontainer);
        // Index 0 puts the player view first among the container's children, so it is drawn before
        // and beneath the controls.
        _frameContainer.addView(_pfview.getView(), 0);
        _playButton = (ImageView) findViewById(R.id.playbutton);
        _playButton.setOnClickListener(playListener);
        _touchButton = (Button) findViewById(R.id.touchbutton);
        _scrubber = (SeekBar) findViewById(R.id.scrubber);
        fullScreenButton = (ImageView) findViewById(R.id.fullscreenbutton);
        streamPlayerMain =	(RelativeLayout) findViewById(R.id.streamplayermain);
        playTime = (TextView) findViewById(R.id.playtime);
        _touchButton.setOnClickListener(touchListener);
        _scrubber.setOnSeekBarChangeListener(this);
        _scrubber.setEnabled(false);
        onLoaded(false);
        // Runs after onLoaded(false), so the play button ends up clickable before any LOADED
        // status arrives.
        _playButton.setClickable(true);
        showControls(showControll);



    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      if (hasFocus) {
        // アプリ表示時に全画面表示状態を保存しているステータスに合わせて画面レイアウトの変更を行います。
        setScreenLayout(mIsFullScreen);
      }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      Timber.d("onLayout changed : "+changed );
      // Only a real change of bounds re-runs setSize; setSize itself calls handleOrientationChange
      // as well.
      if (changed) {
        setSize(mIsFullScreen);
        handleOrientationChange();
      }
    }
    
    /**
     * Called with status changes of the asset. LOADED and ERROR both mark the view loaded, which
     * makes the play button clickable.
     */
    public void setStatus(PFAssetStatus status)
    {
    	switch(status)
    	{
	    	case LOADED:
                Timber.d("Loaded");
                onLoaded(true);
                break;
	    	case PLAYING:
                Timber.d("Playing");
    			_scrubber.setEnabled(true);
                _playButton.setImageResource(R.drawable.ic_pause);
                // A repeated PLAYING cancels the previous timer, so at most one scrubber task runs
                // at a time.
                if(_scrubberMonitorTimer!=null)
                {
                    _scrubberMonitorTimer.cancel();
                }
                _scrubberMonitorTimer = new Timer();
                TimerTask scrubberMonitorTimerTask = new TimerTask(){
    				@Override
    				public void run() {
    		            if (_updateThumb == true)
    		            {
    	    				// The cast applies before the multiply, so whole seconds are scaled: a
    	    				// duration of 12.7 becomes 12000 and a playback time of 3.9 becomes
    	    				// 3000.
    	    				_scrubber.setMax((int)_pfasset.getDuration()*1000);
    	    				_scrubber.setProgress((int)_pfasset.getPlaybackTime()*1000);
                            mHandler.post(runnable);
    		            }
    				}
                    
                };
                // Runs every 33 ms, about 30 times a second, starting at once.
                _scrubberMonitorTimer.schedule(scrubberMonitorTimerTask, 0, 33);
    			break;
	    	case PAUSED:
                Timber.d("Paused");
    			_playButton.setImageResource(R.drawable.ic_play);
                showControls(true);
    			break;
	    	// STOPPED resets and disables the seek bar, while COMPLETE only stops the timer and
	    	// leaves the last progress in place.
	    	case STOPPED:
                Timber.d("Stopped");
    			_playButton.setImageResource(R.drawable.ic_play);
    			if(_scrubberMonitorTimer!=null)
    			{
    				_scrubberMonitorTimer.cancel();
    				_scrubberMonitorTimer = null;
    			}
    			_scrubber.setProgress(0);
    			_scrubber.setEnabled(false);
		    	break;
	    	case COMPLETE:
                Timber.d("Complete");
    			_playButton.setImageResource(R.drawable.ic_play);
    			if(_scrubberMonitorTimer!=null)
    			{
    				_scrubberMonitorTimer.cancel();
    				_scrubberMonitorTimer = null;
    			}
                break;
	    	case ERROR:
                Timber.d("Error");
                onLoaded(true);
                break;
    	}
    }

    //MediaButtonを叩く
    private void sendMediaButtonBroadcast(int keyCode) {
        Intent intent;
        // The explicit component means the broadcast goes only to PlayerBroadcastReceiver; the
        // event carries just an ACTION_UP for the given key code.
        ComponentName componentName = new ComponentName(mContext, PlayerBroadcastReceiver.class);
        intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setComponent(componentName);
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
        mContext.sendBroadcast(intent);
    }

    //ユーザが手動でシークバーを弄った場合,PlayerBroadcastReceiverを叩く
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by the timer arrives with fromUser false and is ignored here, so only drags
        // produce seek broadcasts. The position sent is in the seek bar's scale, seconds times
        // 1000.
        if (fromUser) {
            Timber.d("onProgressChanged progress : "+progress+" fromUser : "+fromUser);
            ComponentName componentName = new ComponentName(mContext, PlayerBroadcastReceiver.class);
            Intent intent = new Intent("ACTION_SEEK");
            intent.setComponent(componentName);
            intent.putExtra("BUNDLE_KEY_SEEK_POSITION", progress);
            mContext.sendBroadcast(intent);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        _updateThumb = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        _updateThumb = true;
    }

    public void hiddenVideoView() {
        if (_pfview != null) {
            _pfview.getView().setVisibility(View.GONE);
        }
    }

    public void showVideoView() {
        if (_pfview != null) {
            _pfview.getView().setVisibility(View.VISIBLE);
        }
    }

    private void setScreenLayout(boolean isFullScreen) {

        if(isFullScreen) {
            // Immersive sticky and hidden navigation are added only when the device allows hiding
            // the navigation bar; otherwise only the status bar is hidden.
            setSystemUiVisibility(

                DeviceDependence.isNavbarHidable()
                    ? SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    : SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_FULLSCREEN
            );
        } else {
            // Replacing the flags with LAYOUT_STABLE alone clears every full-screen flag set
            // above.
            setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

	/**
	 * The touch button is hidden whenever the player view cannot use motion navigation, even when
	 * the other controls are shown.
	 */
	private void showControls(boolean showControll)
	{
		int vis = showControll ? View.VISIBLE : View.GONE;

		_playButton.setVisibility(vis);
		_touchButton.setVisibility(vis);
		_scrubber.setVisibility(vis);
		playTime.setVisibility(vis);
        fullScreenButton.setVisibility(vis);
        if(_pfview!=null)
        {
        	if(_pfview.supportsNavigationMode(PFNavigationMode.MOTION)==false)
				_touchButton.setVisibility(View.GONE);
        }
	}

	private OnTouchListener frameListener = new OnTouchListener()
	{

		@Override
		public boolean onTouch(View v, MotionEvent event) {

            // Only ACTION_DOWN toggles the controls, so one tap flips them once rather than on
            // every move or up event. The layout is reapplied because the system bars may have
            // reappeared.
            if(event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                if (showControll) {
                    showControll = false;
                } else {
                    showControll = true;
                }
                showControls(showControll);
                setScreenLayout(mIsFullScreen);
            }
			// Returning false leaves the event unconsumed so the view's own touch handling, such
			// as touch navigation, still runs.
			return false;
		}
		
	};
    
    private OnClickListener playListener = new OnClickListener()
    {
    	public void onClick(View v) {
            sendMediaButtonBroadcast(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        }
    };

    private OnClickListener forwardListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            sendMediaButtonBroadcast(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        }
    };

    private OnClickListener rewindListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            sendMediaButtonBroadcast(KeyEvent.KEYCODE_MEDIA_REWIND);
        }
    };
    
	private OnClickListener touchListener = new OnClickListener()
	{

		@Override
		public void onClick(View v) {

			if(_pfview!=null)
			{
				Button b = (Button) findViewById(R.id.touchbutton);
				// Toggles between TOUCH and MOTION; the button label names the mode just switched
				// to.
				if(_currentNavigationMode == PFNavigationMode.TOUCH)
				{
					_currentNavigationMode = PFNavigationMode.MOTION;
					b.setText("motion");
				}
				else
				{
					_currentNavigationMode = PFNavigationMode.TOUCH;
					b.setText("touch");
				}
				_pfview.setNavigationMode(_currentNavigationMode);
			}
			
		}
		
	};

    /**
     * Stores the full-screen state, applies the matching system UI flags, then sets this view's
     * height from the screen width. For example, a width of 1080 gives 1080 * 9 / 16 = 607 after
     * integer division.
     */
    public void setSize(boolean isFullScreen) {

        Timber.d("setSize");

        mIsFullScreen = isFullScreen;

        // 全画面表示の状態に合わせて画面レイアウトを変更する
        setScreenLayout(mIsFullScreen);

        Context context = getContext();
        //　画面サイズを取得する
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        // Without a hidable navigation bar the usable size is taken; otherwise the real size
        // including the bar, via getRealSize or the raw-size methods found by reflection.
        if(!DeviceDependence.isNavbarHidable()){
            display.getSize(size);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                size.set(
                        ((Integer) mGetRawW.invoke(display)).intValue(),
                        ((Integer) mGetRawH.invoke(display)).intValue()
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        width = size.x;
        //画面比率16:9で設定
        height = size.x * 9 / 16;

        // In full screen the height is capped at the screen height: on a 2340 by 1080 screen, 2340
        // * 9 / 16 = 1316 is cut to 1080.
        if( isFullScreen && height > size.y ){
            height = size.y;
        }

        // 縦幅の設定
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height = height;
        setLayoutParams(lp);

        handleOrientationChange();
    }

    /**
     * The loaded flag only decides whether the play button can be clicked.
     */
    private void onLoaded(boolean load) {
	  Timber.d("onLoaded:load "+ load);
	  loaded = load;
      Timber.d("onLoaded:loaded "+ loaded);
	  _playButton.setClickable(loaded);
  	}

    public void handleOrientationChange()
    {
        if(_pfview!=null){
            _pfview.handleOrientationChange();
        }
    }

  	//360度画像での向きを補正する
  	public void setViewRotationOffsetX(float angle)
  	{
        if(_pfview!=null){
            _pfview.setViewRotationOffsetX(angle);
        }
  	}

    /**
     * The timer is cancelled first so no new posts are made, then any pending label update is
     * removed, then the player view is released.
     */
    public void onDestroy(){
        Timber.d("onDestroy");
        if (_scrubberMonitorTimer != null) {
            _scrubberMonitorTimer.cancel();
            _scrubberMonitorTimer = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }

        if (_pfview!=null) {
            _pfview.release();
        }
    }


    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // Whole seconds of playback time are split into zero-padded minutes and seconds: 125.9
            // becomes 125, shown as 02:05.
            int toalSec = (int) _pfasset.getPlaybackTime();
            int min = toalSec / 60;
            int sec = toalSec % 60;


            playTime.setText(String.format("%02d", min) + ":" + String.format("%02d", sec));
        }
    };
}
