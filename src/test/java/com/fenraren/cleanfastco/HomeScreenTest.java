/*
 * Tests the home screen and what it starts: launches, RAM and storage figures, the boost meter,
 * the rate dialog, drawer toggles and links, back-to-exit, the booster notification and the two
 * reminders. The ProcessMemory shadow applies to every test, so a process's memory is set through
 * its pid. runService, setRam and the preferences seed state before launch. Started and stopped
 * services and activities are read back in order from the shadow application, which is why some
 * tests clear them first. Several static helpers are shared with other test classes.
 */
package com.fenraren.cleanfastco;

import static com.fenraren.cleanfastco.Constants.AppConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.fenraren.cleanfastco.Activity.*;
import com.fenraren.cleanfastco.BroadcastReceiver.*;
import com.fenraren.cleanfastco.Notification.BoosterNotificationBuilder;
import com.fenraren.cleanfastco.Object.AdHolder;
import com.fenraren.cleanfastco.Object.CircleProcess.ArcProcess;
import com.fenraren.cleanfastco.Service.*;
import com.fenraren.cleanfastco.util.FileSizeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.Collections;

/** The home screen, its drawer, the reminders and the booster notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenTest.ProcessMemory.class)
public class HomeScreenTest {
    /**
     * Bytes in one gigabyte, 2 to the 30th.
     */
    private static final long GB = 1L << 30;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Takes the next started service off the queue, so successive calls walk the starts in order.
     */
    private String startedService() {
        return name(shadowOf(app).getNextStartedService());
    }

    /**
     * Explicit intents give their class name, and implicit ones such as links give their data URI.
     */
    static String name(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the meter's timer thread stops climbing. */
    static int awaitMeter(ArcProcess arc) throws InterruptedException {
        long still = System.currentTimeMillis();
        // Returns once the progress has not changed for 300 ms of wall time, polling every 20 ms
        // while running looper tasks. Any change restarts the 300 ms.
        for (int last = -1; System.currentTimeMillis() - still < 300; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (arc.getProgress() != last) {
                last = arc.getProgress();
                still = System.currentTimeMillis();
            }
        }
        return arc.getProgress();
    }

    private static void setRam(long free, long total) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = free;
        info.totalMem = total;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(info);
    }

    @Test
    public void firstLaunchWritesDefaultsAndStartsReminders() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // A first launch writes the defaults: notification off and clean reminder on.
        assertFalse(prefs.getBoolean(PREF_NOTIFICATION, true));
        assertTrue(prefs.getBoolean(PREF_CLEAN_REMINDER, false));
        assertEquals(ReminderService.class.getName(), startedService());
        // a rotation keeps the one home page that the fragment manager restores
        assertEquals(1, ((ViewGroup) home.recreate().get().findViewById(R.id.container)).getChildCount());
    }

    @Test
    public void laterLaunchAppliesLanguageAndRestartsReminders() {
        launch().findViewById(R.id.navigation_item_language).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals("2", prefs.getString(PREF_LANGUAGE, null));
        // Cleared so the next check sees only the second launch's start.
        shadowOf(app).clearStartedServices();

        View language = ((ViewGroup) launch().findViewById(R.id.navigation_item_language)).getChildAt(0);
        // The item's first child is its label, now in the chosen language.
        assertEquals("Ngôn ngữ", ((TextView) language).getText().toString());
        assertEquals(ReminderService.class.getName(), startedService());

        // With ReminderService listed as running, the next launch does not start it again.
        runService(new ComponentName(app, ReminderService.class), 1);
        launch();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void homeFiguresComeFromTheSystem() {
        setRam(GB, 4 * GB);
        // Cleared so the last check proves this launch made the ad.
        AdHolder.interstitialAd = null;
        MainActivity home = launch();
        // 1 GB free of 4 GB gives (4 - 1) / 4 = 75 percent used.
        assertEquals("1.0 GB 4.0 GB 75", text(home, R.id.txt_free_ram) + " " + text(home, R.id.txt_total_ram) + " "
                + text(home, R.id.percent_ram_usage));
        // The expected storage figures come from the files directory, with the percent truncated,
        // e.g. 32 GB free of 64 gives 50.
        long total = app.getFilesDir().getTotalSpace(), free = app.getFilesDir().getUsableSpace();
        assertEquals(FileSizeFormatter.convertFileSizeInReduceUnit(free) + " " + FileSizeFormatter.convertFileSizeInReduceUnit(total)
                + " " + (int) ((total - free) * 100.0 / total), text(home, R.id.txt_storage_free) + " "
                + text(home, R.id.txt_storage_total) + " " + text(home, R.id.txt_percent_storage_usage));
        assertNotNull(AdHolder.interstitialAd);
    }

    @Test
    public void meterIsFullWithinFiveMinutesOfABoost() throws Exception {
        setRam(3 * GB, 4 * GB);
        runService(OTHER_APP, 1 << 20); // holds 1 GB
        int[] meter = new int[2];
        for (int i = 0; i < 2; i++) {
            // The last boost is set 4 and then 6 minutes back, one on each side of five minutes,
            // and the meter is expected to read 100 and then 75.
            prefs.edit().putLong(KEY_LAST_BOOST_TIME, System.currentTimeMillis() - (4 + 2 * i) * 60000L).commit();
            meter[i] = awaitMeter((ArcProcess) launch().findViewById(R.id.circle_process));
        }
        assertArrayEquals(new int[]{100, 75}, meter);
    }

    @Test
    public void rateStateOneShowsDialogAndStoresTwo() {
        prefs.edit().putInt(KEY_RATE_STATE, 1).commit();
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, prefs.getInt(KEY_RATE_STATE, 0));
    }

    @Test
    public void drawerTogglesStartAndStopServices() {
        MainActivity home = launch();
        // Cleared after launch so the queue holds only what the toggles start.
        shadowOf(app).clearStartedServices();
        ToggleButton notification = (ToggleButton) home.findViewById(R.id.toggle_nav_notification);
        ToggleButton reminder = (ToggleButton) home.findViewById(R.id.toggle_nav_clean_up_reminder);
        assertFalse(notification.isChecked());
        assertTrue(reminder.isChecked());
        assertEquals("Version 1.0", text(home, R.id.txt_version));

        notification.performClick();
        assertTrue(prefs.getBoolean(PREF_NOTIFICATION, false));
        assertEquals(ShowNotificationService.class.getName(), startedService());
        notification.performClick();
        assertEquals(ShowNotificationService.class.getName(), name(shadowOf(app).getNextStoppedService()));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Both reminder notifications are posted so the test sees that turning the reminder off
        // cancels them.
        notifications.notify(CLEAN_NOTIFICATION_ID, new Notification());
        notifications.notify(BOOSTER_NOTIFICATION_ID, new Notification());
        reminder.performClick();
        assertFalse(prefs.getBoolean(PREF_CLEAN_REMINDER, true));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(ReminderService.class.getName(), name(shadowOf(app).getNextStoppedService()));
        reminder.performClick();
        assertEquals(ReminderService.class.getName(), startedService());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndPages() {
        MainActivity home = launch();
        // Items and expected targets share indexes. In-app screens match by class name and outside
        // pages by data URI.
        int[] items = {R.id.navigation_item_duplicate_file, R.id.navigation_item_phone_info, R.id.navigation_item_feedback,
                R.id.navigation_item_rate_us, R.id.navigation_item_more_app};
        String[] opens = {DuplicateFileActivity.class.getName(), PhoneInfoActivity.class.getName(), "mailto:feedback@fenraren.com",
                "market://details?id=com.fenraren.cleanfastco", "market://search?q=pub:Fenraren"};
        for (int i = 0; i < items.length; i++) {
            home.findViewById(items[i]).performClick();
            assertEquals(opens[i], name(shadowOf(app).getNextStartedActivity()));
        }
        PhoneInfoActivity info = Robolectric.buildActivity(PhoneInfoActivity.class).setup().get();
        assertTrue(text(info, R.id.txt_info_model).endsWith(Build.MODEL));
        assertTrue(text(info, R.id.txt_info_android).startsWith(Build.VERSION.RELEASE));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainActivity home = launch();
        home.onBackPressed();
        assertEquals(home.getString(R.string.toast_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        // Three seconds pass, beyond the two-second window, so the next back press only warns
        // again and the one after it exits.
        idle(3);
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /**
     * Field initialisers run in declaration order, so app is already set here.
     */
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Robolectric knows no process's memory: here a process holds as many KB as its pid. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.otherPss = pids[0];
            return new Debug.MemoryInfo[]{info};
        }
    }

    /**
     * A service of another package, listed as running to give the booster an app other than this
     * one.
     */
    static final ComponentName OTHER_APP = new ComponentName("com.other.app", "com.other.app.Sync");

    /** The one running service, in its package's process pid. */
    static void runService(ComponentName service, int pid) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = service;
        info.process = service.getPackageName();
        info.pid = pid;
        // The list is replaced, not extended, so each call leaves just this one service.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
    }

    /** Fails if a connection that screen made is still bound. */
    public static void assertNothingBound(Class<?> screen) {
        // A connection counts as the screen's when its class is declared inside the screen class.
        // A top-level connection class has no enclosing class and passes.
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections())
            assertNotEquals(screen, connection.getClass().getEnclosingClass());
    }

    static void idle(int seconds) {
        // Advances looper time, running all that falls due. 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String opens(int notificationId) {
        // Unwraps the notification's content intent. A missing notification makes this throw.
        return name(shadowOf(shadowOf(notifications).getNotification(notificationId).contentIntent).getSavedIntent());
    }

    @Test
    public void boosterNotificationShowsWhileItsServiceRuns() {
        // Starting the service posts the booster notification, and destroying it removes it.
        ServiceController<ShowNotificationService> service = Robolectric.buildService(ShowNotificationService.class).create().startCommand(0, 1);
        idle(0);
        assertNotNull(shadowOf(notifications).getNotification(SHOW_BOOSTER_NOTIFICATION_ID));
        service.destroy();
        idle(0);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void boosterTapKillsAppsAndShowsDone() {
        runService(OTHER_APP, 4242);
        // The service gets exactly the intent the notification's tap delivers.
        Intent tap = shadowOf(new BoosterNotificationBuilder(app).build().contentIntent).getSavedIntent();
        Robolectric.buildService(ShowNotificationService.class, tap).create().startCommand(0, 2);

        // The shadow records the package passed to the kill call, here the running service's
        // package.
        assertEquals("com.other.app", shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage());
        Intent done = shadowOf(app).getNextStartedActivity();
        assertEquals(DoneActivity.class.getName(), name(done));
        // The screen is started from a service, so it needs a new task.
        assertTrue((done.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Activity screen = Robolectric.buildActivity(DoneActivity.class, done).setup().get();
        assertFalse(screen.isFinishing());
        idle(10);
        // The done screen closes itself within ten seconds of looper time.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void remindersAreScheduledUntilStoppedAndOpenTheirScreens() throws Exception {
        ServiceController<ReminderService> service = Robolectric.buildService(ReminderService.class).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // One alarm per reminder. Firing each operation and idling delivers their broadcasts,
        // which post the notifications.
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            alarm.operation.send();
        idle(0);
        assertEquals(ScanningJunkActivity.class.getName(), opens(CLEAN_NOTIFICATION_ID));
        assertEquals(ChooseScanningBoostActivity.class.getName(), opens(BOOSTER_NOTIFICATION_ID));
        service.destroy();
        // Destroying the service cancels both alarms.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // no home screen ran, so no ad was made: CLEAN on the screen the clean reminder opened cleans
        AdHolder.interstitialAd = null;
        JunkCleanTest junk = new JunkCleanTest();
        junk.setUp();
        junk.makeJunk();
        // The scanning screen is built from the very intent the clean notification carries.
        Robolectric.buildActivity(ScanningJunkActivity.class,
                shadowOf(shadowOf(notifications).getNotification(CLEAN_NOTIFICATION_ID).contentIntent).getSavedIntent()).setup();
        Activity choose = Robolectric.buildActivity(ChooseScanningJunkActivity.class, junk.started(ChooseScanningJunkActivity.class)).setup().get();
        assertEquals(DoneAdsActivity.class.getName(), name(junk.clean(choose)));
        junk.clearProperty();
    }

    @Test
    public void remindersTurnedOffPostNothing() {
        // With the reminder turned off, broadcasting straight to both receivers must post no
        // notification.
        prefs.edit().putBoolean(PREF_CLEAN_REMINDER, false).commit();
        app.sendBroadcast(new Intent(app, NotificationCleanReceiver.class));
        app.sendBroadcast(new Intent(app, NotificationBoosterReceiver.class));
        idle(0);
        assertEquals(0, shadowOf(notifications).size());
    }
}
