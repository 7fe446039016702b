package jp.elrovo.movieplayer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Passes each broadcast on to the registered handler. Broadcasts that arrive before
 * registerHandler, and broadcasts without extras (no player state), are dropped.
 */
public class PlayerServiceReceiver extends BroadcastReceiver {
    private Handler mPlayerHandler;

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        if (mPlayerHandler != null && bundle != null) {
            // The action is stored in the bundle so the handler can tell the broadcasts apart.
            bundle.putString("action", intent.getAction());

            Message message = new Message();
            message.setData(bundle);
            mPlayerHandler.sendMessage(message);
        }
    }

    public void registerHandler(Handler playerHandler) {
        this.mPlayerHandler = playerHandler;
    }
}
