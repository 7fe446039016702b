/*
 * A VideoView that reports play and pause to one optional listener: start() and pause() first run
 * the base behavior, then call onStart or onPause if a listener is set. Setting a new listener
 * replaces the old one, and passing null stops the notifications.
 */
package jp.elrovo.movieplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {

    private PlayStatusListener mListener;

	public CustomVideoView(Context context) {
		super(context);
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    public interface PlayStatusListener {
        public void onStart();
        public void onPause();
    }

    public void setPlayPauseListener(PlayStatusListener listener) {
        this.mListener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (this.mListener != null) {
            this.mListener.onStart();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (this.mListener != null) {
            this.mListener.onPause();
        }
    }
}
