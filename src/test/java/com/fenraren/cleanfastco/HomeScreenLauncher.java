/*
 * Opens the home screen from the package's launch intent under Robolectric with native graphics,
 * after giving the device this machine's memory figures. It waits for the boost meter to settle,
 * prints the RAM, storage, meter and drawer texts to standard output, and draws the whole window
 * to a PNG. It is run for its output and asserts nothing.
 */
package com.fenraren.cleanfastco;

import static com.fenraren.cleanfastco.HomeScreenTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.view.*;
import android.widget.TextView;

import com.fenraren.cleanfastco.Activity.MainActivity;
import com.fenraren.cleanfastco.Object.CircleProcess.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

import java.io.*;
import java.nio.file.*;

/** The README's start command: the home screen as the launcher opens it, printed and drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeScreenLauncher {

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric's phone has no RAM: lend it this machine's.
        ActivityManager.MemoryInfo ram = new ActivityManager.MemoryInfo();
        // Each line is a name, a number in kB and a unit. Shifting by 10 turns kB into bytes, so
        // 8000000 kB becomes 8192000000 bytes. A missing file makes readAllLines throw.
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            String[] field = line.split("\\s+");
            if (field[0].equals("MemTotal:")) ram.totalMem = Long.parseLong(field[1]) << 10;
            if (field[0].equals("MemAvailable:")) ram.availMem = Long.parseLong(field[1]) << 10;
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(ram);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Built from the launcher's own intent so the screen starts as the launcher starts it.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ArcProcess arc = (ArcProcess) home.findViewById(R.id.circle_process);
        HomeScreenTest.awaitMeter(arc);
        // Robolectric's drawing leaves out view animations: set the hand where its turn ends.
        View hand = home.findViewById(R.id.meter_hand);
        // The animation is cleared, the pivot placed, and the rotation set to the degrees the
        // meter's progress maps to.
        hand.clearAnimation();
        hand.setPivotX(hand.getWidth() * 0.5f);
        hand.setPivotY(hand.getHeight() * 0.801043f);
        hand.setRotation(DimensionUtils.toDegreePercent(arc.getProgress()));

        System.out.println("== Home screen ==\nRAM: "
                + text(home, R.id.percent_ram_usage) + "% used, " + text(home, R.id.txt_free_ram)
                + " free of " + text(home, R.id.txt_total_ram) + "\nStorage: "
                + text(home, R.id.txt_percent_storage_usage) + "% used, " + text(home, R.id.txt_storage_free)
                + " free of " + text(home, R.id.txt_storage_total) + "\nBoost meter: " + arc.getProgress() + "%\nDrawer:");
        printTexts(home.findViewById(R.id.fragment_navigation_drawer));

        View root = home.getWindow().getDecorView();
        // The bitmap matches the laid-out window, so the drawing covers the full screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the test run's working directory.
        File out = new File("target/home.png");
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen drawn to " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Walks the views depth first, printing every TextView, subclasses included, whose text is
        // not empty. The loop condition is false for views that are not groups, which ends the
        // recursion.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            printTexts(((ViewGroup) view).getChildAt(i));
    }
}
