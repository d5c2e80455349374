package com.fenraren.cleanfastco.Service;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.fenraren.cleanfastco.util.AccessibilityUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Presses the Settings app's controls for the advanced runs. AdvancedCacheService and
 * AdvancedBoosterService open each app's details screen and set the STATE through
 * BROADCAST_CHANGE_STATE: in CLEAN_CACHE it presses clear cache (on newer phones it first opens
 * the app's storage screen), in FORCE_STOP it presses force stop and confirms; then it sends
 * BROADCAST_ACCESSIBILITY so the run opens the next app. CLOSE_SETTING backs out of Settings.
 * Controls are found by the Settings app's view ids or by its own strings, so any language works.
 */
public class MyAccessibilityService extends AccessibilityService {
    private static final String TAG = "MyAccessibilityService";
    public static final String FORCE_STOP = "FORCE_STOP";
    public static final String LABEL_CLEAR_CACHE = "clear_cache_btn_text";
    public static final String LABEL_FORCE_STOP = "force_stop";
    /** How long a control may stay disabled before the app counts as having nothing to do. */
    public static final int DISABLED_WAIT_MILLIS = 2000;
    /**
     * An empty state means idle, and events are then ignored.
     */
    private String state = "";
    private String settingsPackage;
    // windows already pressed in: their later events are the answer to the press
    private Set<Integer> pressedWindows = new HashSet<>();
    /**
     * Force stop takes two presses: first the button, then the dialog's confirm.
     */
    private boolean stopPressed = false;
    // the Settings strings of this run, read once
    private Map<String, String> labels = new HashMap<>();
    // the window whose control is disabled and waited for, or null
    private Integer disabledWindow;
    private Handler handler = new Handler();
    private Runnable nothingToDo = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "control stays disabled, next app");
            // The waited window is marked done, so its later events press nothing.
            pressedWindows.add(disabledWindow);
            disabledWindow = null;
            next();
        }
    };
    private Runnable back = new Runnable() {
        @Override
        public void run() {
            performGlobalAction(GLOBAL_ACTION_BACK);
        }
    };
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BROADCAST_CHANGE_STATE")) {
                // A missing STATE sets the service to idle.
                state = intent.getStringExtra("STATE") == null ? "" : intent.getStringExtra("STATE");
                Log.d(TAG, "state " + state);
                settingsPackage = settingsPackage(context);
                // Strings are read again for each run, so a change of the phone's language between
                // runs is picked up.
                labels.clear();
                pressedWindows.clear();
                stopPressed = false;
                disabledWindow = null;
                // A wait left over from the previous app must not skip the new one.
                handler.removeCallbacks(nothingToDo);
                AccessibilityNodeInfo root = getRootInActiveWindow();
                // If Settings is already in front, one back is pressed now, since no new window
                // event may come to start the backing out.
                if (state.equals("CLOSE_SETTING") && root != null && inSettings(root.getPackageName()))
                    back.run();
            } else {
                // The back-tap broadcasts press back once; the multi-tap one presses a second time
                // half a second later.
                back.run();
                // a long home press opens the recent apps: one back closes them, one leaves Settings
                if (intent.getAction().equals("BROADCAST_MULTI_BACK_TAP"))
                    handler.postDelayed(back, 500);
            }
        }
    };

    /** Registers receiver for this app's own broadcasts of the given actions. */
    public static void listen(Context context, BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        context.registerReceiver(receiver, filter);
    }

    /** The package of the Settings app that shows an app's details screen, or null. */
    static String settingsPackage(Context context) {
        // The package that handles this app's own details screen is taken as Settings, whichever
        // app that is on this phone.
        ResolveInfo info = context.getPackageManager().resolveActivity(AccessibilityUtils.appDetailsIntent(context.getPackageName()), 0);
        return info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
    }

    /** One of the Settings app's strings by name, in the phone's language; null when it has none. */
    public static String settingsLabel(Context context, String name) {
        String pkg = settingsPackage(context);
        if (pkg == null) return null;
        try {
            Resources resources = context.getPackageManager().getResourcesForApplication(pkg);
            // getIdentifier gives 0 when Settings has no string of that name.
            int id = resources.getIdentifier(name, "string", pkg);
            return id == 0 ? null : resources.getString(id);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with the unregisterReceiver in onDestroy.
        listen(this, receiver, "BROADCAST_CHANGE_STATE", "BROADCAST_BACK_TAP", "BROADCAST_MULTI_BACK_TAP");
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // the boost screen waits for this when it sent the user to turn the service on
        boolean shouldBoost = AdvancedBoosterService.created && !AdvancedBoosterService.boosting;
        Log.d(TAG, "service turned on, should boost " + shouldBoost);
        sendBroadcast(new Intent("BROADCAST_ALLOW_ACCESSIBILITY").putExtra("SHOULD_BOOST", shouldBoost));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (state.isEmpty() || event.getPackageName() == null) return;
        boolean windowShown = event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        if (state.equals("CLOSE_SETTING")) {
            // back out of every Settings screen, until another app's window shows
            if (!windowShown) return;
            if (inSettings(event.getPackageName())) back.run();
            else if (!event.getPackageName().toString().equals(getPackageName())) state = "";
            return;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        int window = event.getWindowId();
        // Events from a window already pressed in are the answer to that press; acting on them
        // would press again.
        if (root == null || !inSettings(event.getPackageName()) || pressedWindows.contains(window)) return;
        if (state.equals(FORCE_STOP)) {
            if (stopPressed) {
                // The positive dialog button, found by its view id or by Settings' OK string.
                AccessibilityNodeInfo ok = find(root, "android:id/button1", label("dlg_ok"));
                if (ok != null && press(ok, window)) next();
            } else {
                // Stays false while the button is disabled; the timer then moves on to the next
                // app.
                stopPressed = press(find(root, id("force_stop_button"), label(LABEL_FORCE_STOP)), window);
            }
        } else if (state.equals("CLEAN_CACHE")) {
            AccessibilityNodeInfo clear = find(root, id("clear_cache_button"), label(LABEL_CLEAR_CACHE));
            // With no clear button on this screen, the app's storage screen is opened, found by
            // either of two Settings strings.
            if (clear == null)
                press(find(root, null, label("storage_settings_for_app"), label("storage_settings")), window);
            else if (press(clear, window)) next();
        }
    }

    private boolean inSettings(CharSequence pkg) {
        return pkg != null && pkg.toString().equals(settingsPackage);
    }

    private String id(String name) {
        // The same form getViewIdResourceName gives, "package:id/name".
        return settingsPackage + ":id/" + name;
    }

    private String label(String name) {
        // A null answer is kept too, so a string Settings lacks is looked up only once per run.
        if (!labels.containsKey(name)) labels.put(name, settingsLabel(this, name));
        return labels.get(name);
    }

    /** The first node under node with this view id or one of these texts. */
    private static AccessibilityNodeInfo find(AccessibilityNodeInfo node, String id, String... texts) {
        if (node == null) return null;
        // The search is depth-first and stops at the first node matching the id, or a text
        // ignoring case and surrounding spaces.
        if (id != null && id.equals(node.getViewIdResourceName())) return node;
        if (node.getText() != null) {
            for (String text : texts) {
                if (text != null && text.equalsIgnoreCase(node.getText().toString().trim())) return node;
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = find(node.getChild(i), id, texts);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Clicks node (or the row holding it); a disabled one is waited for, and when it stays
     * disabled the app has nothing to clear or stop. True when it was clicked.
     */
    private boolean press(AccessibilityNodeInfo node, int window) {
        if (node == null) return false;
        if (!node.isEnabled()) {
            // The timer starts once per window, so the wait runs from the first time the control
            // was seen disabled.
            if (disabledWindow == null || disabledWindow != window) {
                disabledWindow = window;
                handler.removeCallbacks(nothingToDo);
                handler.postDelayed(nothingToDo, DISABLED_WAIT_MILLIS);
            }
            return false;
        }
        while (node != null && !node.isClickable()) node = node.getParent();
        if (node == null) return false;
        Log.d(TAG, "press in window " + window);
        disabledWindow = null;
        handler.removeCallbacks(nothingToDo);
        node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        // Marked so the events this click causes in the same window are ignored.
        pressedWindows.add(window);
        return true;
    }

    private void next() {
        // The next app starts from the first force-stop press.
        stopPressed = false;
        sendBroadcast(new Intent("BROADCAST_ACCESSIBILITY"));
    }

    @Override
    public void onInterrupt() {
        Log.d(TAG, "interrupted");
    }

    @Override
    public void onDestroy() {
        // Pending backs and waits must not run after the service is gone.
        handler.removeCallbacks(nothingToDo);
        handler.removeCallbacks(back);
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
