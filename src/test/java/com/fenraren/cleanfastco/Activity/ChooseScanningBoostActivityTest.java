/*
 * Robolectric tests of the boost screen. They check that it lists running user apps largest first,
 * keeps the shown sizes in step with the check boxes, kills only the chosen packages, records the
 * boost time and hands the freed size to DoneAdsActivity. A shadow ActivityManager supplies
 * process memory and records kills. run() feeds in fake running services, the paused main looper
 * moves only through idle(), and boostNormally() drives the dialog and the service by hand. Other
 * tests cover the screen closing when nothing runs or a boost happened within five minutes, the
 * progress stopping at 100%, and the detour to the overlay permission settings.
 */
package com.fenraren.cleanfastco.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fenraren.cleanfastco.Constants.AppConstants;
import com.fenraren.cleanfastco.HomeScreenTest;
import com.fenraren.cleanfastco.R;
import com.fenraren.cleanfastco.Service.CleanerMemoryService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChooseScanningBoostActivityTest.RecordingActivityManager.class)
public class ChooseScanningBoostActivityTest {

    /** Records every kill; a process holds as many KB as its pid. */
    @Implements(ActivityManager.class)
    public static class RecordingActivityManager extends HomeScreenTest.ProcessMemory {
        /**
         * The list is static, so it survives from one test to the next, and setUp clears it.
         */
        static final List<String> killed = new ArrayList<>();

        @Implementation
        protected void killBackgroundProcesses(String packageName) {
            killed.add(packageName);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
    private SharedPreferences prefs;
    private String boost;

    @Before
    public void setUp() {
        // The property is set only for this class and cleared in tearDown, so it does not reach
        // other test classes.
        System.setProperty("robolectric.bindRealServices", "true");
        // Runs AsyncTask background work at once on the calling thread, so the scan finishes
        // inside setup() and idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With overlay permission granted, the boost click goes straight to the dialog. The last
        // test turns the permission off to reach the settings screen instead.
        ShadowSettings.setCanDrawOverlays(true);
        RecordingActivityManager.killed.clear();
        prefs = app.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        boost = app.getString(R.string.btn_boost);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * Installs a fake package with the given flags and adds one running service for it. The whole
     * accumulated list is set again on each call. The service name counts up, so two calls for one
     * package give two distinct services in the same process.
     */
    private void run(String pkg, int pid, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        info.applicationInfo.nonLocalizedLabel = "App " + pkg;
        if (!pkg.equals(app.getPackageName())) shadowOf(app.getPackageManager()).installPackage(info);
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(pkg, pkg + ".Service" + services.size());
        service.pid = pid;
        service.process = pkg;
        services.add(service);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    private static void idle() {
        // The main looper is paused, so posted work runs only here, up to whatever falls due
        // within the next 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private ActivityController<ChooseScanningBoostActivity> controller;

    private ChooseScanningBoostActivity startScreen(Intent intent) {
        controller = Robolectric.buildActivity(ChooseScanningBoostActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static String text(ChooseScanningBoostActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView.ViewHolder row(ChooseScanningBoostActivity activity, int position) {
        // Position 0 is the group header and the app rows follow it. The result is null for a row
        // that is not laid out.
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position);
    }

    private static void click(ChooseScanningBoostActivity activity, int position, int checkbox) {
        row(activity, position).itemView.findViewById(checkbox).performClick();
        idle();
    }

    /** Clicks boost, answers "not now" and hands the started intent to the service as Android would. */
    private void boostNormally(ChooseScanningBoostActivity activity) {
        activity.findViewById(R.id.btnClean).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_not_now).performClick();
        Intent started = null;
        // Keeps the last started service intent that carries the clean_app_memory extra.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.hasExtra("clean_app_memory")) started = intent;
        }
        // Robolectric only records started services, so the intent is passed to the screen's
        // service object directly.
        CleanerMemoryService service = ReflectionHelpers.getField(activity, "cleanerService");
        service.onStartCommand(started, 0, 1);
    }

    private Intent nextStarted(Class<?> activityClass) {
        Intent intent;
        do {
            // Skips started activities of other classes until one of the wanted class turns up.
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(activityClass.getName()));
        assertNotNull(activityClass.getSimpleName() + " started", intent);
        return intent;
    }

    @Test
    public void scanListsRunningAppsBySize_choiceChangesSize_boostKillsChosenApps() {
        run("a.app", 2000, 0);
        run("b.app", 5000, 0);
        run("b.app", 5000, 0); // a second service of the same process counts once
        run("c.app", 3000, 0);
        // Opens the screen the way the home screen does, then uses the intent that click started.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.layout_booster_phone).performClick();
        ChooseScanningBoostActivity activity = startScreen(nextStarted(ChooseScanningBoostActivity.class));

        // One header plus three apps: the second service of b.app does not add a row.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) names[i] = ((TextView) row(activity, i + 1).itemView.findViewById(R.id.txt_app_name)).getText().toString();
        // Largest first: 5000, 3000 and 2000 KB.
        assertEquals(Arrays.asList("App b.app", "App c.app", "App a.app"), Arrays.asList(names));
        // 10000 KB is 10,240,000 bytes, about 9.77 MB, shown with one decimal as 9.8.
        assertEquals("9.8", text(activity, R.id.sizeSuggestedScanning));
        assertEquals("MB", text(activity, R.id.unitSuggestedScanning));
        assertEquals(boost + "9.8 MB", text(activity, R.id.txtClean));

        // Unchecking b.app leaves c.app and a.app, 5000 KB or about 4.88 MB, shown as 4.9.
        click(activity, 1, R.id.checkbox_app);
        assertEquals(boost + "4.9 MB", text(activity, R.id.txtClean));
        // The group box checks every row. Clicking it again clears them all and drops the total to
        // 0 bytes.
        click(activity, 0, R.id.checkbox_group);
        assertEquals("9.8 MB", text(activity, R.id.sizeChooseScanning));
        click(activity, 0, R.id.checkbox_group);
        assertEquals(boost + "0.0 B", text(activity, R.id.txtClean));
        // Choosing c.app and a.app again brings back 4.9 MB, so the boost should kill just those
        // two.
        click(activity, 2, R.id.checkbox_app);
        click(activity, 3, R.id.checkbox_app);
        assertEquals(boost + "4.9 MB", text(activity, R.id.txtClean));

        boostNormally(activity);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Kills follow the list order, and the unchosen b.app survives.
        assertEquals(Arrays.asList("c.app", "a.app"), RecordingActivityManager.killed);
        // The header and the one unchosen row are left.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertTrue(System.currentTimeMillis() - prefs.getLong(AppConstants.KEY_LAST_BOOST_TIME, 0) < 5000);
        Intent done = nextStarted(DoneAdsActivity.class);
        // The freed size is passed in bytes: 5000 KB times 1024.
        assertEquals(5000 * 1024L, done.getLongExtra(DoneAdsActivity.EXTRA_TOTAL_SIZE_CLEANED, 0));
        DoneAdsActivity doneScreen = Robolectric.buildActivity(DoneAdsActivity.class, done).setup().get();
        assertEquals("4.9", ((TextView) doneScreen.findViewById(R.id.txt_size_total)).getText().toString());
        assertEquals("MB", ((TextView) doneScreen.findViewById(R.id.txt_unit_clean_total)).getText().toString());
        controller.destroy();
        // Checks through the shared helper that nothing from this screen stays bound.
        HomeScreenTest.assertNothingBound(ChooseScanningBoostActivity.class);
    }

    @Test
    public void nothingRunningOrBoostWithinFiveMinutes_showsNoRunningApp() {
        // None of these count: the app itself, a system app and an updated system app. The screen
        // therefore finishes and reports no running app.
        run(app.getPackageName(), 100, 0);
        run("system.app", 200, ApplicationInfo.FLAG_SYSTEM);
        run("updated.app", 300, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        assertTrue(startScreen(null).isFinishing());
        assertTrue(nextStarted(DoneAdsActivity.class).getBooleanExtra(DoneAdsActivity.EXTRA_NO_RUNNING_APP, false));

        run("a.app", 2000, 0);
        // A boost four minutes ago still counts as recent, even with a user app running.
        prefs.edit().putLong(AppConstants.KEY_LAST_BOOST_TIME, System.currentTimeMillis() - 4 * 60000).commit();
        assertTrue(startScreen(null).isFinishing());
        assertTrue(nextStarted(DoneAdsActivity.class).getBooleanExtra(DoneAdsActivity.EXTRA_NO_RUNNING_APP, false));

        // Six minutes ago is past the five-minute window, so the screen stays open.
        prefs.edit().putLong(AppConstants.KEY_LAST_BOOST_TIME, System.currentTimeMillis() - 6 * 60000).commit();
        assertFalse(startScreen(null).isFinishing());
    }

    @Test
    public void boostingAllWithAnAppStartedSinceTheScan_progressStopsAt100() {
        run("a.app", 2000, 0);
        run("b.app", 5000, 0);
        ChooseScanningBoostActivity activity = startScreen(null);
        // This app starts after the scan, and boosting all kills it too. That gives more kills
        // than scanned rows, and the percentages must still stop at 100.
        run("late.app", 1000, 0);
        boostNormally(activity);
        List<String> shown = new ArrayList<>();
        // Runs the looper one task at a time and records the percent after each step, so an
        // overshoot that a later step would hide is still caught.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            shown.add(text(activity, R.id.percent_boosting));
        }
        assertEquals(Arrays.asList("b.app", "a.app", "late.app"), RecordingActivityManager.killed);
        assertTrue(shown.contains("100%"));
        for (String percent : shown) assertTrue(percent, Integer.parseInt(percent.replace("%", "")) <= 100);
    }

    @Test
    public void withoutOverlayPermission_boostOpensItsSettings() {
        // Without overlay permission, the boost click must open this app's overlay settings and
        // kill nothing.
        ShadowSettings.setCanDrawOverlays(false);
        run("a.app", 2000, 0);
        ChooseScanningBoostActivity activity = startScreen(null);
        activity.findViewById(R.id.btnClean).performClick();
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        assertTrue(RecordingActivityManager.killed.isEmpty());
    }
}
