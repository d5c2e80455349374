/*
 * Runs the powerful cache clean and the advanced boost from their own screens, against a Settings
 * package faked through PackageManager shadows and accessibility windows built node by node. setUp
 * installs three apps with running services, and system() turns our accessibility service on or
 * off and binds the run service the screen will start. show() hands the service a window and
 * records each row it clicks in pressed. settle() advances the main looper and destroys the run
 * service once it has stopped itself; tearDown does the same for a run left going. Tests then
 * check which details screens opened, what was pressed, how many back actions were taken and
 * whether the done screen got a total.
 */
package com.fenraren.cleanfastco.Service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.content.res.*;
import android.os.*;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.*;

import com.fenraren.cleanfastco.Activity.*;
import com.fenraren.cleanfastco.HomeScreenTest;
import com.fenraren.cleanfastco.Object.*;
import com.fenraren.cleanfastco.R;
import com.fenraren.cleanfastco.util.AccessibilityUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

/** The powerful clean and the advanced boost, driven from their screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenTest.ProcessMemory.class)
public class AdvancedRunsTest {
    /**
     * Packages installed in setUp; each has a running service and, in junkScreen, a cache size.
     */
    private static final String[] APPS = {"a.app", "b.app", "c.app"};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created only by turnOn(), after our service is marked enabled.
     */
    private MyAccessibilityService accessibility;
    private ServiceController<? extends Service> run;
    /**
     * Makes sure the run service is destroyed once only, whether by settle() or by tearDown.
     */
    private boolean ended;

    @Before
    public void setUp() {
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AdHolder.interstitialAd = null; // no ad, as when none was made or loaded
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (int i = 0; i < APPS.length; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = APPS[i];
            shadowOf(app.getPackageManager()).installPackage(info);
            ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
            service.service = new ComponentName(APPS[i], "S");
            // Each app gets its own pid: 3 for a.app, 2 for b.app, 1 for c.app.
            service.pid = 3 - i;
            running.add(service);
        }
        // The activity manager then reports these three services as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
        if (run != null && !ended) run.destroy(); // its static state must not leak
    }

    /** As on a phone: the run service the screen starts exists and its binding connects. */
    private void system(Class<? extends Service> type, boolean serviceOn) {
        // With the service off only Settings is installed, and accessibility stays null because
        // turnOn is skipped.
        if (serviceOn) turnOn();
        else install(false, NAMES);
        run = Robolectric.buildService(type).create();
        // Binding to the run service returns its own binder, so the screen talks to the instance
        // held in run.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), run.get().onBind(null));
    }

    /** The user turns the accessibility service on, the system starts it. */
    private void turnOn() {
        install(true, NAMES);
        accessibility = Robolectric.buildService(MyAccessibilityService.class).create().get();
    }

    private int backs() {
        // Counts every global action our accessibility service has performed; the tests read them
        // as backs.
        return shadowOf(accessibility).getGlobalActionsPerformed().size();
    }

    /** Idles millis; a service that stopped itself then ends, as on a phone. */
    private void settle(int millis) {
        // Runs due tasks, then destroys a self-stopped run service once and idles again so work
        // posted by its destruction also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        if (run != null && shadowOf(run.get()).isStoppedBySelf() && !ended) {
            ended = true;
            run.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ChooseScanningJunkActivity junkScreen() {
        ArrayList<AppInfo> cache = new ArrayList<>();
        // Cache sizes 1000, 2000 and 3000 bytes add up to the group's 6000; the other two groups
        // are empty.
        for (int i = 0; i < APPS.length; i++) cache.add(new AppInfo(APPS[i], 1000L * (i + 1)));
        Intent intent = new Intent(app, ChooseScanningJunkActivity.class)
                .putExtra("clean_app_cache", new AppScanGroup(6000, true, cache, 0))
                .putExtra("clean_empty_folder", new AppScanGroup(0, true, new ArrayList<>(), 2))
                .putExtra("clean_app_apk", new AppScanGroup(0, true, new ArrayList<>(), 3));
        ChooseScanningJunkActivity junk = Robolectric.buildActivity(ChooseScanningJunkActivity.class, intent).setup().get();
        settle(0);
        // Pressing powerful clean either starts the run or, with our service off, shows the enable
        // sheet.
        junk.findViewById(R.id.btn_powerful_junk_clean).performClick();
        settle(0);
        return junk;
    }

    private ActivityController<ChooseScanningBoostActivity> boostScreen() {
        ActivityController<ChooseScanningBoostActivity> boost = Robolectric.buildActivity(ChooseScanningBoostActivity.class).setup();
        // Idles 500 ms for the boost screen's delayed work before Clean is pressed.
        settle(500);
        boost.get().findViewById(R.id.btnClean).performClick();
        settle(0);
        return boost;
    }

    private Intent next(String what) {
        Intent intent;
        // Drains started activities until one whose action or component class name equals what;
        // others are dropped, and null means none matched.
        do intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && !what.equals(intent.getAction())
                && (intent.getComponent() == null || !what.equals(intent.getComponent().getClassName())));
        return intent;
    }

    private void assertOpened(String pkg) {
        assertEquals("package:" + pkg, next(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).getDataString());
    }

    private long doneTotal() {
        Intent done = next(DoneAdsActivity.class.getName());
        // -1 tells a missing done screen apart from a done screen with a zero total.
        return done == null ? -1 : done.getLongExtra(DoneAdsActivity.EXTRA_TOTAL_SIZE_CLEANED, 0);
    }

    private int overlays() {
        int count = 0;
        // Counts window manager views holding the boosting counter, which is the run's overlay.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (view.findViewById(R.id.txt_boosting_count) != null) count++;
        return count;
    }

    private void setState(String state) {
        // Broadcasts a new STATE to the app, then settles.
        app.sendBroadcast(new Intent("BROADCAST_CHANGE_STATE").putExtra("STATE", state));
        settle(0);
    }

    // The phone's Settings app, a device part: its details screen, its own strings, its windows.
    static final String PKG = "com.android.settings";
    /**
     * Resource names looked up in Settings: NAMES.indexOf(name) + 1 serves as the id, and TEXTS
     * holds the string at the same index, e.g. force_stop gets id 3 and reads Force stop.
     */
    static final List<String> NAMES = Arrays.asList("clear_cache_btn_text", "storage_settings_for_app", "force_stop", "dlg_ok");
    static final List<String> TEXTS = Arrays.asList("Clear cache", "Storage & cache", "Force stop", "OK");
    /**
     * Label text of every row the service clicked, in order.
     */
    final List<String> pressed = new ArrayList<>();

    /** Settings with names' strings; serviceOn: the user turned ours on. */
    void install(boolean serviceOn, List<String> names) {
        // Overlay drawing is allowed, so the run can put up its window.
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, serviceOn ? 1 : 0);
        // Our service appears second in the colon-separated enabled list, after another one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Reader:" + app.getPackageName() + "/.Service.MyAccessibilityService");
        PackageInfo settings = new PackageInfo();
        settings.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(settings);
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = new ActivityInfo();
        details.activityInfo.packageName = PKG;
        // The app details intent resolves to the Settings package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(AccessibilityUtils.appDetailsIntent(app.getPackageName()), details);
        // Settings resources answer only for the names passed in; any other name gets id 0, as if
        // that string were absent.
        ShadowPackageManager.resources.put(PKG, new Resources(new AssetManager(), null, null) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return names.contains(name) ? NAMES.indexOf(name) + 1 : 0;
            }

            @Override
            public String getString(int id) {
                return TEXTS.get(id - 1);
            }
        });
    }

    /** Shows the service a window of pkg holding one row with text. */
    void show(String pkg, int window, String text, boolean enabled) {
        // Three nodes: the window root of pkg, a clickable row, and the label holding text;
        // clicking the row adds text to pressed.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain(), row = AccessibilityNodeInfo.obtain(), label = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        row.setClickable(true);
        label.setText(text);
        label.setEnabled(enabled);
        shadowOf(row).setOnPerformActionListener((action, arguments) -> pressed.add(text));
        shadowOf(row).addChild(label);
        shadowOf(root).addChild(row);
        // The root becomes the active window before the event fires, so the service finds the row
        // while handling the window change.
        shadowOf(accessibility).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        // Window ids let the service tell a new window from one it has already handled.
        event.setWindowId(window);
        accessibility.onAccessibilityEvent(event);
        settle(0);
    }

    void show(int window, String text) {
        show(PKG, window, text, true);
    }

    /** Each app's details screen opens in turn, where Settings shows first, then second. */
    private void pressInEachApp(String first, String second) {
        for (int i = 0; i < APPS.length; i++) {
            assertOpened(APPS[i]);
            // App i uses window ids 2i + 1 and 2i + 2, so a.app gets 1 and 2 and c.app gets 5 and
            // 6, and no id repeats.
            show(2 * i + 1, first);
            show(2 * i + 2, second);
            settle(0);
        }
        // Six presses in all, two per app; indices 4 and 5 are c.app's, pressed in the given
        // order.
        assertEquals(Arrays.asList(first, second), pressed.subList(4, 6));
    }

    @Test
    public void powerfulCleanClearsEachAppsCacheInOrder_thenTheDoneScreenShowsTheTotal() {
        system(AdvancedCacheService.class, true);
        ChooseScanningJunkActivity junk = junkScreen();
        // The progress overlay is up while the run goes on.
        assertEquals(1, overlays());
        pressInEachApp("Storage & cache", "Clear cache");
        // 6000 = 1000 + 2000 + 3000, the three cache sizes.
        assertEquals(6000, doneTotal());
        assertTrue(junk.isFinishing());
        // One back leaves Settings at the end, and after 500 ms the overlay is gone too.
        assertEquals(1, backs());
        settle(500);
        assertEquals(0, overlays());
    }

    @Test
    public void advancedBoostForceStopsEachApp_thenTheDoneScreenShowsTheTotal() {
        system(AdvancedBoosterService.class, true);
        ActivityController<ChooseScanningBoostActivity> boost = boostScreen();
        // The static boosting flag is true during the run and false after it.
        assertTrue(AdvancedBoosterService.boosting);
        pressInEachApp("Force stop", "OK");
        assertFalse(AdvancedBoosterService.boosting);
        // 6 × 1024 = 6144 is the total the done screen receives.
        assertEquals(6 * 1024, doneTotal());
        assertTrue(boost.get().isFinishing());
    }

    @Test
    public void backToTheBoostScreenEndsTheRun_andLeavesSettingsWithoutDone() {
        system(AdvancedBoosterService.class, true);
        ActivityController<ChooseScanningBoostActivity> boost = boostScreen();
        assertOpened(APPS[0]);
        // Returning to the boost screen, a pause followed by a resume, ends the run.
        boost.pause().resume();
        settle(0);
        assertOpened(APPS[0]);
        // The next Settings window gets one back and no click, and no done screen starts.
        show(1, "Force stop");
        assertEquals(1, backs());
        assertTrue(pressed.isEmpty());
        assertTrue(boost.get().isFinishing());
        assertEquals(-1, doneTotal());
    }

    @Test
    public void homeLeavesSettings_thenTheTimeoutEndsTheRunWithoutDone() {
        system(AdvancedCacheService.class, true);
        ChooseScanningJunkActivity junk = junkScreen();
        // The home key closes system dialogs; the run answers with one back and then clicks
        // nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        settle(0);
        assertEquals(1, backs());
        show(1, "Clear cache");
        assertTrue(pressed.isEmpty());
        // The run is still alive after 9000 ms and ends within the next 1000 ms, with no done
        // screen.
        settle(9000);
        assertFalse(ended);
        settle(1000);
        assertTrue(junk.isFinishing());
        assertEquals(-1, doneTotal());
    }

    @Test
    public void serviceOff_junkSheetSendsToSettingsWithTheGuide_orCloses() {
        system(AdvancedCacheService.class, false);
        junkScreen();
        // Not now closes the sheet without opening accessibility settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_not_now).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(next(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        junkScreen();
        // Enable opens accessibility settings while the sheet stays shown as a guide.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enable).performClick();
        assertNotNull(next(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void serviceOff_boostWaitsForTheUserToTurnItOn_thenBoosts() {
        system(AdvancedBoosterService.class, false);
        boostScreen();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enable).performClick();
        assertNotNull(next(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        // Nothing runs until the service is on and connected; then the overlay appears and the
        // first app's details open.
        assertEquals(0, overlays());
        turnOn();
        accessibility.onServiceConnected();
        settle(0);
        assertEquals(1, overlays());
        assertOpened(APPS[0]);
    }

    @Test
    public void aControlThatStaysDisabledMeansNothingToDo() {
        turnOn();
        setState("CLEAN_CACHE");
        show(PKG, 1, "Clear cache", false);
        // While the control stays disabled, only setState's broadcast has gone out; just past
        // DISABLED_WAIT_MILLIS the service broadcasts BROADCAST_ACCESSIBILITY.
        settle(MyAccessibilityService.DISABLED_WAIT_MILLIS - 100);
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        settle(200);
        assertEquals("BROADCAST_ACCESSIBILITY", shadowOf(app).getBroadcastIntents().get(1).getAction());
        show(1, "Clear cache"); // that window is done with
        assertTrue(pressed.isEmpty());
    }

    @Test
    public void closeSettingBacksOutOfSettingsUntilAnotherAppShows() {
        turnOn();
        // Shown before any state is set, this window gets no click.
        show(1, "Clear cache");
        setState("CLOSE_SETTING");
        show(2, "Storage & cache");
        show(app.getPackageName(), 3, "Clean", true);
        // By the time our own app's window shows, two backs have been taken.
        assertEquals(2, backs());
        // Another app's window ends the backing out, so a later Settings window adds neither a
        // back nor a click.
        show("com.launcher", 4, "Phone", true);
        show(5, "Clear cache");
        assertEquals(2, backs());
        assertTrue(pressed.isEmpty());
    }

    @Test
    public void runsNeedSettingsStrings() {
        // At first no Settings strings exist; with only force_stop installed, the boost check
        // passes and the cache check fails.
        assertFalse(AccessibilityUtils.canFindStringBoostInSetting(app));
        install(true, Collections.singletonList("force_stop"));
        assertFalse(AccessibilityUtils.canFindStringCacheInSetting(app));
        assertTrue(AccessibilityUtils.canFindStringBoostInSetting(app));
    }
}
