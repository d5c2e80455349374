/*
 * Tests the duplicate-file screen end to end under Robolectric on a tall screen. Files of chosen
 * content and age are written to external storage, and the screen is opened either directly or
 * from the home drawer. It scans through a DuplicateFileService instance bound in place of the
 * real one, and the tests then read and click the expandable result list. bindService fills app
 * and service, and scan fills activity and controller, so the group, click and delete steps only
 * work after scan. Waiting mixes real sleeps with looper idling because scan and clean finish
 * while the test sleeps, and their results reach the screen only when the looper runs.
 */
package com.fenraren.cleanfastco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fenraren.cleanfastco.Activity.DoneAdsActivity;
import com.fenraren.cleanfastco.Activity.DuplicateFileActivity;
import com.fenraren.cleanfastco.Activity.MainActivity;
import com.fenraren.cleanfastco.Object.AppInfo;
import com.fenraren.cleanfastco.Object.DuplicateGroup;
import com.fenraren.cleanfastco.Service.DuplicateFileService;
import com.fenraren.cleanfastco.adapter.DuplicateAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class DuplicateFileTest {
    private Application app;
    private DuplicateFileService service;
    private DuplicateFileActivity activity;
    private ActivityController<DuplicateFileActivity> controller;

    @Before
    public void bindService() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(DuplicateFileService.class).create().get();
        // Every bindService to this component gets this instance's binder, so the screen talks to
        // the same service the test polls and drives.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DuplicateFileService.class), service.onBind(null));
    }

    /**
     * Writes a file under the external storage root, creating parent folders. The small, distinct
     * modified times in milliseconds decide which copy counts as the oldest.
     */
    private File file(String path, String content, long modified) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes("UTF-8"));
        }
        f.setLastModified(modified);
        return f;
    }

    private void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Polls at most 500 times with 10 ms sleeps, about five seconds, while the service reports
     * scanning (scanning true) or cleaning, idling the looper each round. The last 500 ms of
     * looper time lets delayed UI posts run.
     */
    private void waitWhile(boolean scanning) throws InterruptedException {
        for (int i = 0; i < 500 && (scanning ? service.isScanning() : service.isCleaning()); i++) {
            Thread.sleep(10);
            idle(Duration.ZERO);
        }
        idle(Duration.ofMillis(500));
    }

    /** Starts the screen (as the drawer's item does, when given the home screen) and lets its scan finish. */
    private RecyclerView scan(MainActivity home) throws Exception {
        Intent open = new Intent(app, DuplicateFileActivity.class);
        if (home != null) {
            home.findViewById(R.id.navigation_item_duplicate_file).performClick();
            // The screen is built from the very intent the drawer click started.
            open = shadowOf(app).getNextStartedActivity();
        }
        controller = Robolectric.buildActivity(DuplicateFileActivity.class, open).setup();
        activity = controller.get();
        // Runs what setup queued, such as the connection callback, before the wait begins.
        idle(Duration.ZERO);
        waitWhile(true);
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    private List<DuplicateGroup> groups(RecyclerView list) {
        // The adapter's own list is returned, so group objects read later reflect clicks made
        // after this call.
        return (List<DuplicateGroup>) ((DuplicateAdapter) list.getAdapter()).getParentItemList();
    }

    private String paths(DuplicateGroup group) {
        StringBuilder s = new StringBuilder();
        // Lists each copy by file name, with + when marked to delete and - when kept, e.g.
        // "-a1.jpg +a2.jpg +a3.jpg".
        for (AppInfo a : group.getAppScans()) s.append(a.isClean() ? "+" : "-").append(new File(a.getPackageName()).getName()).append(' ');
        return s.toString().trim();
    }

    private void click(RecyclerView list, int flatPosition, int id) {
        // flatPosition counts headers and files in one sequence. With both groups open, 0 is the
        // jpg group, 1 to 3 are its copies, 4 is the txt group and 5 to 6 are its copies. An id of
        // 0 clicks the whole row.
        android.view.View row = list.findViewHolderForAdapterPosition(flatPosition).itemView;
        (id == 0 ? row : row.findViewById(id)).performClick();
        idle(Duration.ofMillis(100));
    }

    private File[] makeFiles() throws Exception {
        // Holds three equal jpgs of different folders and ages, two equal notes, two files of
        // equal size but different bytes, and one unique file. Indexes 2 to 4 are a3.jpg, b1.txt
        // and b2.txt.
        return new File[]{
                file("DCIM/a1.jpg", "picture content, the bigger one", 1000),
                file("Download/a2.jpg", "picture content, the bigger one", 2000),
                file("Backup/a3.jpg", "picture content, the bigger one", 3000),
                file("b1.txt", "note", 1000),
                file("Docs/b2.txt", "note", 2000),
                file("s1.dat", "same size 1", 1000),
                file("s2.dat", "same size 2", 1000),
                file("unique.txt", "only one like this", 1000)};
    }

    @Test
    public void scanGroupsOnlyFilesOfEqualContentKeepingTheOldestCopy() throws Exception {
        makeFiles();
        RecyclerView list = scan(Robolectric.buildActivity(MainActivity.class).setup().get());
        List<DuplicateGroup> groups = groups(list);
        // Only equal content groups, so the same-size pair and the unique file stay out, and the
        // copy modified at 1000 is the one left unmarked.
        assertEquals(2, groups.size());
        assertEquals("-a1.jpg +a2.jpg +a3.jpg", paths(groups.get(0)));
        assertEquals("-b1.txt +b2.txt", paths(groups.get(1)));
        assertEquals(7, list.getChildCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void groupsExpandCheckAllAndShowAFile() throws Exception {
        File[] files = makeFiles();
        RecyclerView list = scan(null);
        DuplicateGroup second = groups(list).get(1);
        // The group checkbox marks every copy of the txt group, and a second click clears them
        // all.
        click(list, 4, R.id.cb_group_all);
        assertEquals("+b1.txt +b2.txt", paths(second));
        click(list, 4, R.id.cb_group_all);
        assertEquals("-b1.txt -b2.txt", paths(second));
        // Unchecking a2.jpg keeps it, leaving only a3.jpg marked in the jpg group.
        click(list, 2, R.id.cb_file);
        assertEquals("-a1.jpg -a2.jpg +a3.jpg", paths(groups(list).get(0)));

        // Closing the jpg group leaves its header plus the txt group's three rows, four in all.
        // Reopening gives seven again.
        click(list, 0, 0);
        assertEquals(4, list.getAdapter().getItemCount());
        assertFalse(groups(list).get(0).isExpand());
        click(list, 0, 0);
        assertEquals(7, list.getAdapter().getItemCount());
        // The group is closed again so that position 2 is b1.txt, whose info dialog is checked
        // below.
        click(list, 0, 0);

        click(list, 2, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(files[3].getAbsolutePath(), ((TextView) dialog.findViewById(R.id.tv_info_path)).getText().toString());
        assertEquals("TXT file", ((TextView) dialog.findViewById(R.id.tv_info_type)).getText().toString());
    }

    @Test
    public void deleteRemovesTheChosenCopiesAndEmptiedGroups() throws Exception {
        File[] files = makeFiles();
        RecyclerView list = scan(null);
        click(list, 2, R.id.cb_file);      // keep a2.jpg too
        click(list, 4, R.id.cb_group_all); // both notes go
        activity.findViewById(R.id.btnDelete).performClick();
        Intent start = shadowOf(app).getNextStartedService(); // the scan's bind
        while (!start.hasExtra("clean_app_duplicates")) start = shadowOf(app).getNextStartedService();
        // Robolectric does not run a started service itself, so the request is handed to the bound
        // instance.
        service.onStartCommand(start, 0, 1);
        idle(Duration.ZERO);
        waitWhile(false);

        for (int i = 0; i < files.length; i++) {
            // Exactly a3.jpg and both notes are gone, and a failure names the file.
            assertEquals(files[i].getName(), i == 2 || i == 3 || i == 4, !files[i].exists());
        }
        // The emptied txt group is dropped, and the jpg group keeps its two unmarked copies: a
        // header plus two rows.
        assertEquals(1, groups(list).size());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("-a1.jpg -a2.jpg", paths(groups(list).get(0)));

        idle(Duration.ofSeconds(1));
        Intent done = shadowOf(app).getNextStartedActivity();
        assertEquals(DoneAdsActivity.class.getName(), done.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        DoneAdsActivity screen = Robolectric.buildActivity(DoneAdsActivity.class, done).setup().get();
        // The freed size is the deleted bytes: a3.jpg holds 31 bytes and each note holds 4, so 31
        // + 4 + 4 = 39, shown in bytes.
        assertEquals("39.0", ((TextView) screen.findViewById(R.id.txt_size_total)).getText().toString());
        assertEquals("B", ((TextView) screen.findViewById(R.id.txt_unit_clean_total)).getText().toString());
        controller.destroy();
        HomeScreenTest.assertNothingBound(DuplicateFileActivity.class);
    }

    @Test
    public void noDuplicatesShowsTheNoDuplicateDialog() throws Exception {
        // Equal sizes with different bytes form no group, so the scan ends in the no-duplicate
        // dialog, whose OK button closes the screen.
        file("s1.dat", "same size 1", 1000);
        file("s2.dat", "same size 2", 1000);
        scan(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_no_duplicate_ok).performClick();
        assertTrue(activity.isFinishing());
    }
}
