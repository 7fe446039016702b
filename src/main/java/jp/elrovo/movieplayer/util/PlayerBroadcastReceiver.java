/*
 * Turns system audio broadcasts into commands for the app's own player service. Each handled case
 * starts a service with an action string, and setPackage limits that intent to this app's package.
 * Unplugging headphones (audio becoming noisy) pauses playback. Media buttons map to play, pause,
 * stop, skip, rewind and fast-forward commands. An ACTION_SEEK broadcast is passed on together
 * with its seek position.
 */
package jp.elrovo.movieplayer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import timber.log.Timber;

public class PlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Timber.d("onReceive");
        Timber.d("intent.getAction():" + intent.getAction());
        // ヘッドホンが外された時の挙動
        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            startService(context, "ACTION_PAUSE");

            // リモートコントロールの挙動
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {

            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // Only the key release goes on, so one press, which sends a down event and then an up
            // event, gives exactly one command.
            if (event.getAction() != KeyEvent.ACTION_UP) {
                return;
            }
            Timber.d("onReceive: action:" + (event.getAction() == KeyEvent.ACTION_DOWN ? "DOWN" : event.getAction() == KeyEvent.ACTION_UP ? "UP" : event.getAction() == KeyEvent.ACTION_MULTIPLE ? "MULTIPLE" : "Unknown")
                            + " keyCode:" + (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ? "MEDIA_PLAY_PAUSE" : event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP ? "MEDIA_STOP" : event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT ? "MEDIA_NEXT" : event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS ? "KEYCODE_MEDIA_PREVIOUS" : "Unknown")
                            + " intent:" + intent
            );

            // Key codes not listed below start no service and are ignored.
            switch (event.getKeyCode()) {
                // The headset hook button toggles playback the same way as the play/pause key.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    startService(context, "ACTION_PLAYPAUSE");
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    startService(context, "ACTION_PLAY");
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    startService(context, "ACTION_PAUSE");
                    break;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                    startService(context, "ACTION_STOP");
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    startService(context, "ACTION_NEXT");
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    startService(context, "ACTION_PREV");
                    break;

                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    startService(context, "ACTION_REW");
                    break;

                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    startService(context, "ACTION_FFWD");
                    break;
            }

        } else if (intent.getAction().equals("ACTION_SEEK")) {
            Intent i = new Intent("ACTION_SEEK");
            i.setPackage(context.getPackageName());
            // The position is copied as an int; if the broadcast carries none, 0 is sent.
            i.putExtra("BUNDLE_KEY_SEEK_POSITION", intent.getIntExtra("BUNDLE_KEY_SEEK_POSITION", 0));
            context.startService(i);
        }
    }

    /**
     * Shared by the key and noisy cases: builds an intent whose action is the command name,
     * restricted to this package, and starts the service with it.
     */
    private void startService(Context context, String action) {
        Intent i = new Intent(action);
        i.setPackage(context.getPackageName());
        context.startService(i);
    }

}
