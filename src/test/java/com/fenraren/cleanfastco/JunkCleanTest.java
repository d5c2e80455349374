/*
 * Exercises the junk-clean flow end to end under Robolectric. Files are written to the emulated
 * external storage, and the home screen starts a scan whose AsyncTasks run inline. The choose
 * screen's rows, check boxes and dialogs are then driven by clicks. Both cleaner services are
 * created in setUp and bound to their intents, so clean() can hand each start intent to that same
 * instance by onStartCommand while stepping the main looper one task at a time. The done screen,
 * the SD card tree grant and a document provider over plain files are checked on their own.
 */
package com.fenraren.cleanfastco;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenraren.cleanfastco.Activity.*;
import com.fenraren.cleanfastco.Constants.AppConstants;
import com.fenraren.cleanfastco.Object.AppInfo;
import com.fenraren.cleanfastco.Object.AppScanGroup;
import com.fenraren.cleanfastco.Service.CleanerApkService;
import com.fenraren.cleanfastco.Service.CleanerCacheService;
import com.fenraren.cleanfastco.util.AccessibilityUtils;
import com.fenraren.cleanfastco.util.FileSizeFormatter;

import java.io.*;
import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/**
 * The 2000dp tall screen lets the recycler view lay out every row at once, which row() needs since
 * it only searches attached children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class JunkCleanTest {
    private Application app;
    /**
     * Files made by makeJunk(); root is the external storage directory except in the SD card test,
     * where it is moved to the card folder so file() writes there.
     */
    private File root, oneCache, twoCache, oneApk, oldApk, emptyA, emptyB, photo;
    private CleanerCacheService cacheService;
    private CleanerApkService apkService;
    /**
     * Each distinct text of the cleaning percentage, in the order clean() first sees it.
     */
    private final List<String> percents = new ArrayList<>();

    @Before
    public void setUp() {
        // Lets bindService reach the real service binders registered below; clearProperty removes
        // it again so it cannot carry into other test classes.
        System.setProperty("robolectric.bindRealServices", "true");
        // AsyncTasks run on the calling thread, so a scan completes within the click or setup that
        // starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        root = Environment.getExternalStorageDirectory();
        // Built here so that clean() can hand them their start intents.
        cacheService = register(CleanerCacheService.class);
        apkService = register(CleanerApkService.class);
    }

    @After
    public void clearProperty() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * Creates the service and makes any bind to its intent return the binder from that instance's
     * own onBind, so screens talk to the object returned here.
     */
    private <T extends Service> T register(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.onBind(null));
        return service;
    }

    /**
     * Writes size zero bytes at path under root, creating parent folders first; an existing file
     * is overwritten.
     */
    private File file(String path, int size) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    private File cache(String pkg, int size) throws IOException {
        // Registers pkg as installed before writing its file one level down, in sub, inside the
        // package's cache folder.
        shadowOf(app.getPackageManager()).addPackage(pkg);
        return file("Android/data/" + pkg + "/cache/sub/" + pkg + ".bin", size);
    }

    void makeJunk() throws IOException {
        // Caches total 3000 + 5000 = 8000 bytes and APKs 2000 + 7000 = 9000, 17000 in all; the
        // photo is not junk and gives Pictures a file beside EmptyB.
        oneCache = cache("com.demo.one", 3000);
        twoCache = cache("com.demo.two", 5000);
        oneApk = file("Download/one.apk", 2000);
        oldApk = file("old.apk", 7000);
        photo = file("Pictures/photo.jpg", 100);
        (emptyA = new File(root, "EmptyA")).mkdirs();
        (emptyB = new File(root, "Pictures/EmptyB")).mkdirs();
    }

    Intent started(Class<?> screen) {
        // Drains the started-activity queue until an intent for screen turns up; intents for other
        // screens are dropped on the way, and null means none was started.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (new ComponentName(app, screen).equals(i.getComponent())) return i;
        return null;
    }

    /** Scans from the home screen's junk item (AsyncTasks run inline); the choose screen's intent. */
    private Intent scanFromHome() {
        // The home screen's junk item starts the scanning screen, which is then built from that
        // very intent.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.layout_clean_junk_files).performClick();
        Activity scanning = Robolectric.buildActivity(ScanningJunkActivity.class, started(ScanningJunkActivity.class)).setup().get();
        // With tasks inline the scan is complete by setup: the percent reads 100% and the scanning
        // screen has already finished after starting the choose screen.
        assertEquals("100%", text(scanning, R.id.txt_percent_scanning));
        assertTrue(scanning.isFinishing());
        return started(ChooseScanningJunkActivity.class);
    }

    private ActivityController<ChooseScanningJunkActivity> controller;

    private ChooseScanningJunkActivity scan() {
        // The controller is kept so a test can destroy the choose screen later.
        controller = Robolectric.buildActivity(ChooseScanningJunkActivity.class, scanFromHome()).setup();
        settle();
        return controller.get();
    }

    /** Cleans, running the main looper task by task; each start intent reaches its service first. */
    Intent clean(Activity screen) {
        screen.findViewById(R.id.btnClean).performClick();
        // Up to 5000 rounds; each delivers queued service starts, checks for the done screen, then
        // runs a single looper task and samples the percent, so every value shown between tasks is
        // seen.
        for (int n = 0; n < 5000; n++) {
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                // Start intents go to the instances made in setUp, with start id 1, which are the
                // same objects the screen is bound to through register().
                if (new ComponentName(app, CleanerCacheService.class).equals(s.getComponent())) cacheService.onStartCommand(s, 0, 1);
                if (new ComponentName(app, CleanerApkService.class).equals(s.getComponent())) apkService.onStartCommand(s, 0, 1);
            }
            Intent done = started(DoneAdsActivity.class);
            if (done != null) return done;
            shadowOf(getMainLooper()).runOneTask();
            String percent = text(screen, R.id.percent_cleaning);
            if (!percents.contains(percent)) percents.add(percent);
        }
        throw new AssertionError("never done");
    }

    private static void settle() {
        // Advances the main looper clock by 500 ms, running whatever becomes due in that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String chosen(Activity activity) {
        return text(activity, R.id.sizeChooseScanning);
    }

    private static View row(Activity activity, String name) {
        // Only attached child views are searched, matching app rows by txt_app_name and group
        // headers by txt_group_name; a name not found fails the test.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.txt_app_name);
            if (title == null) title = row.findViewById(R.id.txt_group_name);
            if (title.getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static void click(Activity activity, String name, int id) {
        View row = row(activity, name);
        (id == 0 ? row : row.findViewById(id)).performClick();
        settle();
    }

    @Test
    public void scanFindsCachesApkFilesAndEmptyFolders() throws IOException {
        makeJunk();
        Intent choose = scanFromHome();
        AppScanGroup caches = (AppScanGroup) choose.getSerializableExtra("clean_app_cache");
        AppScanGroup folders = (AppScanGroup) choose.getSerializableExtra("clean_empty_folder");
        AppScanGroup apks = (AppScanGroup) choose.getSerializableExtra("clean_app_apk");
        // 8000 = 3000 + 5000 from the two caches; 9000 = 2000 + 7000 from the two APKs.
        assertEquals(8000, caches.getCleanKindSize());
        assertEquals(9000, apks.getCleanKindSize());
        // Compared as sets, so the order in which the scan found the folders does not matter.
        assertEquals(new HashSet<>(Arrays.asList(new AppInfo(emptyA.getPath()), new AppInfo(emptyB.getPath()))),
                new HashSet<>(folders.getAppScans()));
    }

    @Test
    public void choicesChangeTheChosenSizeAndRowsShowDetails() throws IOException {
        makeJunk();
        ChooseScanningJunkActivity activity = scan();
        // Every row starts checked: 17000 bytes / 1024 = 16.6 KB.
        assertEquals("16.6", text(activity, R.id.sizeSuggestedScanning));
        assertEquals("16.6 KB", chosen(activity));
        click(activity, "old.apk", R.id.checkbox_app);
        // Unchecking old.apk leaves 10000 bytes, 9.77 KB, shown as 9.8.
        assertEquals("9.8 KB", chosen(activity));
        assertEquals("CLEAN 9.8 KB", text(activity, R.id.txtClean));
        click(activity, "App cache", R.id.checkbox_group);
        // Unchecking the cache group drops both caches: 2000 bytes, 1.95 KB, shown as 2.0;
        // checking it again brings back 9.8.
        assertEquals("2.0 KB", chosen(activity));
        click(activity, "App cache", R.id.checkbox_group);
        assertEquals("9.8 KB", chosen(activity));

        click(activity, "one.apk", 0);
        View info = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals("APK file", ((TextView) info.findViewById(R.id.tv_info_type)).getText().toString());
        assertEquals("2.0 KB", ((TextView) info.findViewById(R.id.tv_info_size)).getText().toString());
        // The empty folder row's title carries the folder count, and its dialog lists every folder
        // path.
        click(activity, "Empty folders: 2", 0);
        String listed = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_empty_folders)).getText().toString();
        assertTrue(listed.contains(emptyA.getPath()) && listed.contains(emptyB.getPath()));
    }

    @Test
    public void cleanDeletesWhatWasChosenAndTheDoneScreenShowsTheSize() throws IOException {
        makeJunk();
        ChooseScanningJunkActivity activity = scan();
        // Keeps old.apk and com.demo.two, so 3000 + 2000 = 5000 bytes are cleaned along with both
        // empty folders.
        click(activity, "old.apk", R.id.checkbox_app);
        click(activity, "com.demo.two", R.id.checkbox_app);
        Intent done = clean(activity);
        assertFalse(oneCache.exists() || oneApk.exists() || emptyA.exists() || emptyB.exists());
        // The photo was never junk and must survive the clean.
        assertTrue(twoCache.exists() && oldApk.exists() && photo.exists());
        assertEquals(5000, done.getLongExtra(DoneAdsActivity.EXTRA_TOTAL_SIZE_CLEANED, 0));
        // 5000 / 1024 = 4.88, shown as 4.9.
        assertEquals("4.9", text(Robolectric.buildActivity(DoneAdsActivity.class, done).setup().get(), R.id.txt_size_total));
        controller.destroy();
        // Once destroyed, the choose screen must leave no service bound.
        HomeScreenTest.assertNothingBound(ChooseScanningJunkActivity.class);
    }

    @Test
    public void cachePhaseFillsAtMost72PercentThenTheRestTo100() throws IOException {
        makeJunk();
        ChooseScanningJunkActivity activity = scan();
        // Made after the scan: with every app chosen it is cleaned too, three caches for two chosen.
        File late = cache("com.demo.late", 1000);
        clean(activity);
        assertFalse(late.exists());
        // The cache phase stops at 72% however many caches it cleans, and the remaining work takes
        // it to 100%.
        assertEquals(Arrays.asList("0%", "72%", "100%"), percents);
    }

    @Test
    public void rowOffsetsFollowCollapsedGroups() throws IOException {
        makeJunk();
        ChooseScanningJunkActivity activity = scan();
        // Collapsing App cache hides its two rows, so the next check box must still map to
        // one.apk: 17000 - 2000 = 15000 bytes, 14.6 KB.
        click(activity, "App cache", 0);
        click(activity, "one.apk", R.id.checkbox_app);
        assertEquals("14.6 KB", chosen(activity));
        click(activity, "Empty folders", 0);
        // With both groups above collapsed, old.apk is unchecked: 15000 - 7000 = 8000 bytes, 7.8
        // KB.
        click(activity, "old.apk", R.id.checkbox_app);
        assertEquals("7.8 KB", chosen(activity));
        click(activity, "App cache", 0);
        click(activity, "Empty folders", 0);
        // Expanding both groups and unchecking com.demo.one leaves 8000 - 3000 = 5000 bytes, 4.9
        // KB.
        click(activity, "com.demo.one", R.id.checkbox_app);
        assertEquals("4.9 KB", chosen(activity));
    }

    @Test
    public void theEmptyFolderRowStandsForEveryFolder() throws IOException {
        makeJunk();
        ChooseScanningJunkActivity activity = scan();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Three group headers, two cache rows, one row for all the empty folders and two APK rows.
        assertEquals(3 + 2 + 1 + 2, list.getAdapter().getItemCount());
        // Unchecking that single row keeps both folders, while the still-checked APKs are deleted.
        click(activity, "Empty folders: 2", R.id.checkbox_app);
        clean(activity);
        assertTrue(emptyA.exists() && emptyB.exists());
        assertFalse(oneApk.exists() || oldApk.exists());
    }

    @Test
    public void nothingToCleanGoesStraightToTheDoneScreen() {
        // No files were made, so the choose screen finishes itself and sends the done screen the
        // no-junk flag.
        assertTrue(scan().isFinishing());
        Intent done = started(DoneAdsActivity.class);
        assertTrue(done.getBooleanExtra(DoneAdsActivity.EXTRA_NO_JUNK_FILES, false));
        Activity doneScreen = Robolectric.buildActivity(DoneAdsActivity.class, done).setup().get();
        assertEquals(View.VISIBLE, doneScreen.findViewById(R.id.layout_no_running_app).getVisibility());
        assertEquals("Junk Cleaned", text(doneScreen, R.id.txt_boosted));
    }

    @Test
    public void doneScreenShowsTheRocketThenTheAdRateAndPromoBlocks() {
        SharedPreferences prefs = app.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        // 3L << 20 = 3 × 1048576 bytes, shown as 3.0 MB.
        Intent intent = new Intent(app, DoneAdsActivity.class).putExtra(DoneAdsActivity.EXTRA_TOTAL_SIZE_CLEANED, 3L << 20);
        Activity done = Robolectric.buildActivity(DoneAdsActivity.class, intent).setup().get();
        assertEquals("3.0", text(done, R.id.txt_size_total));
        assertEquals("MB", text(done, R.id.txt_unit_clean_total));
        // Opening the done screen sets the rate state to 1; pressing rate later moves it to 3.
        assertEquals(1, prefs.getInt(AppConstants.KEY_RATE_STATE, 0));
        // The ad, rate and promo blocks are checked only after the looper has advanced past the
        // rocket.
        settle();
        for (int id : new int[]{R.id.adViewNative, R.id.layout_rate, R.id.layout_app_ads})
            assertEquals(View.VISIBLE, done.findViewById(id).getVisibility());
        done.findViewById(R.id.btn_ads_install).performClick();
        // The promo install button opens a market link; rating opens one ending in this app's
        // package.
        assertEquals("market://details?id=nck.antivirusprotect", shadowOf(app).getNextStartedActivity().getDataString());
        done.findViewById(R.id.btn_rate_app).performClick();
        assertEquals(3, prefs.getInt(AppConstants.KEY_RATE_STATE, 0));
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith(app.getPackageName()));

        // With the promoted package installed, a fresh done screen shows neither the rate block
        // nor the promo block.
        shadowOf(app.getPackageManager()).addPackage("nck.antivirusprotect");
        done = Robolectric.buildActivity(DoneAdsActivity.class, intent).setup().get();
        settle();
        assertEquals(View.GONE, done.findViewById(R.id.layout_rate).getVisibility());
        assertEquals(View.GONE, done.findViewById(R.id.layout_app_ads).getVisibility());
    }

    @Test
    public void theGrantedSdCardTreeIsSavedAndDeletesCardFiles() throws IOException {
        makeJunk();
        ChooseScanningJunkActivity activity = scan();
        // Setting up the choose screen requested a permission with request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        File sd = RuntimeEnvironment.getTempDirectory().create("sd").toFile();
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.docs", sd.getPath());
        // The granted tree is saved to preferences; the cancelled result after it carries no data
        // and leaves the saved value as it was.
        activity.onActivityResult(AccessibilityUtils.REQUEST_SD_CARD_TREE, Activity.RESULT_OK, new Intent().setData(tree));
        activity.onActivityResult(AccessibilityUtils.REQUEST_SD_CARD_TREE, Activity.RESULT_CANCELED, null);
        assertEquals(tree.toString(), app.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).getString(AppConstants.KEY_TREE_URI, null));

        // From here file() writes into the card folder, and the provider serves that folder under
        // the saved tree's authority.
        Robolectric.setupContentProvider(Docs.class, "test.docs");
        root = sd;
        File onCard = file("Download/card.apk", 10);
        // The second external files dir lies on the card, so the card counts as another storage
        // volume and the delete has to go through the document provider.
        Context withCard = new ContextWrapper(app) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{app.getExternalFilesDir(type), new File(sd, "Android/data/x/files")};
            }
        };
        assertTrue(FileSizeFormatter.deleteFile(onCard, withCard));
        // The provider saw exactly one delete, for the card file's path.
        assertEquals(Arrays.asList(onCard.getPath()), Docs.deleted);
        assertFalse(onCard.exists());
    }

    /** Documents are plain files, their ids their paths. */
    public static class Docs extends ContentProvider {
        /**
         * Ids passed to call() for deletion, in order; static so the test can read them without a
         * provider instance.
         */
        static List<String> deleted = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
            // The document id is the file path itself; a children query lists the folder's files,
            // and any other query returns just that document.
            File doc = new File(DocumentsContract.getDocumentId(uri));
            MatrixCursor cursor = new MatrixCursor(columns);
            for (File f : uri.getPath().endsWith("/children") ? doc.listFiles() : new File[]{doc}) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++)
                    row[i] = columns[i].equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID) ? f.getPath() : f.getName();
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override // deleteDocument
        public Bundle call(String method, String arg, Bundle extras) {
            // The document to delete arrives as the EXTRA_URI parcelable; its id is recorded
            // before the file is removed.
            String id = DocumentsContract.getDocumentId((Uri) extras.getParcelable(DocumentsContract.EXTRA_URI));
            deleted.add(id);
            new File(id).delete();
            return null;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
