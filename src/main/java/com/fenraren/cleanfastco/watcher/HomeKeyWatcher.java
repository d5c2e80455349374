package com.fenraren.cleanfastco.watcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Tells its listener when the system closes its dialogs for the home key (pressed), the recent
 * apps key (a long home press on older phones) or anything else that takes the screen away.
 */
public class HomeKeyWatcher {
    private static final String TAG = "HomeKeyWatcher";
    private Context context;
    private HomeKeyListener listener;
    private boolean watching = false;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a reason is ignored.
            String reason = intent.getStringExtra("reason");
            Log.d(TAG, "system dialogs closed, reason " + reason);
            // Without a listener, the broadcast is dropped.
            if (reason == null || listener == null) return;
            // "homekey" and "recentapps" are told apart. Every other reason counts as an
            // interruption.
            if (reason.equals("homekey")) listener.onHomePressed();
            else if (reason.equals("recentapps")) listener.onHomeLongPressed();
            else listener.onInterruptPressed();
        }
    };

    public HomeKeyWatcher(Context context) {
        this.context = context;
    }

    public void setOnHomePressedListener(HomeKeyListener listener) {
        this.listener = listener;
    }

    public void startWatch() {
        // The flag makes starting twice a no-op.
        if (watching) return;
        // A system broadcast: it needs no exported flag.
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        watching = true;
    }

    public void stopWatch() {
        // Unregistering a receiver that isn't registered throws, so stopping when not watching
        // does nothing.
        if (!watching) return;
        context.unregisterReceiver(receiver);
        watching = false;
    }

    public interface HomeKeyListener {
        void onHomePressed();

        void onHomeLongPressed();

        void onInterruptPressed();
    }
}
