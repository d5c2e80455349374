/*
 * Home screen that sets up the navigation drawer and the main fragment, applies stored settings
 * and routes drawer choices. onCreate reads the shared preferences and writes defaults on a first
 * run. Otherwise it applies the saved language and restarts the reminder service if needed, and
 * only then inflates the layout. Drawer indices map to setting toggles, other screens or AppRater
 * actions; the toggles flip a boolean preference and start or stop the matching service. Back must
 * be pressed twice within two seconds to leave.
 */
package com.fenraren.cleanfastco.Activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.fenraren.cleanfastco.Base.BaseFontActivity;
import com.fenraren.cleanfastco.Fragment.MainFragment;
import com.fenraren.cleanfastco.Fragment.NavigationFragment;
import com.fenraren.cleanfastco.R;
import com.fenraren.cleanfastco.Service.ReminderService;
import com.fenraren.cleanfastco.Service.ShowNotificationService;
import com.fenraren.cleanfastco.Constants.AppConstants;
import com.fenraren.cleanfastco.helper.AppRater;
import com.fenraren.cleanfastco.util.AccessibilityUtils;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class MainActivity extends BaseFontActivity implements NavigationFragment.NavigationDrawerCallbacks {
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private SharedPreferences prefs;
    private MainFragment mainFragment;
    /**
     * Set by the first back press and cleared 2000 ms later.
     */
    private boolean backPressedOnce = false;


    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Blanks the toolbar title and sets the menu icon, then links a drawer toggle to the drawer;
     * syncState matches the toggle icon to the drawer's current open or closed state. drawerLayout
     * must be set first, while a null toolbar skips only the toolbar setup.
     */
    public void initDrawer() {

        if (toolbar != null) {
            toolbar.setTitle("");

            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_menu));
        }
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.opendrawer, R.string.closedrawer) {
        };

        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A Crashlytics setup failure is printed and ignored.
            Fabric.with(this, new Crashlytics());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.d("Main", "Calling on create, load setting");
        prefs = getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);

        // Runs before setContentView so a changed locale applies to the inflated layout.
        loadSetting();
        setContentView(R.layout.activity_main);

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        initDrawer();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // mainFragment is still null in a new activity instance, so this adds no hide step here.
        hideFragment(transaction);

        // A recreated activity finds the MainFragment that the fragment manager restored; only a
        // first start adds one.
        mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (mainFragment == null) {
            mainFragment = new MainFragment();
            Log.d("Main", "add fragment main");
            transaction.add(R.id.container, mainFragment);
        } else {
            // A restored fragment may have been hidden, so it is shown explicitly.
            transaction.show(mainFragment);
        }

        transaction.commit();

    }

    private void hideFragment(FragmentTransaction transaction) {
        if (mainFragment != null) {
            transaction.hide(mainFragment);
        }
    }

    public void loadSetting() {

        // A missing PREF_NOTIFICATION key marks a first run. Defaults are written in one apply and
        // the reminder service is started, but no language change is made.
        if (!prefs.contains(AppConstants.PREF_NOTIFICATION)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(AppConstants.PREF_NOTIFICATION, false);
            editor.putString(AppConstants.PREF_LANGUAGE, "0");
            editor.putBoolean(AppConstants.PREF_CLEAN_REMINDER, true);
            editor.putInt(AppConstants.PREF_LAUNCH_COUNT, 0);
            editor.putLong(AppConstants.PREF_LAST_CLEAN_TIME, 0);
            editor.putBoolean(AppConstants.PREF_RATE_SHOWN, false);
            startService(new Intent(getApplicationContext(), ReminderService.class));
            editor.putInt(AppConstants.PREF_REMINDER_COUNT, 0);
            editor.apply();
        } else {
            // Language code "0", the default, means the device language. See changeLanguageIfNeed.
            String languageCode = prefs.getString(AppConstants.PREF_LANGUAGE, "0");
            changeLanguageIfNeed(languageCode);
            // A missing reminder key counts as on.
            if (prefs.getBoolean(AppConstants.PREF_CLEAN_REMINDER, true)) {
                // check service is running or not
                if (!AccessibilityUtils.isServiceRunning(getApplicationContext(), ReminderService.class)) {
                    startService(new Intent(getApplicationContext(), ReminderService.class));
                }
            }
        }
    }

    /**
     * Logs the device language to Answers, then maps the code: "1" to English, "2" to Vietnamese,
     * anything else to the device's own language. The locale is pushed into the current Resources
     * configuration, which affects resources loaded after this call.
     */
    public void changeLanguageIfNeed(String code) {
        String defaultLanguage = Locale.getDefault().getDisplayLanguage();
        try {
            CustomEvent log = new CustomEvent("Device Language").putCustomAttribute("Default Language", defaultLanguage);
            Answers.getInstance().logCustom(log);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("main", "current language " + getResources().getConfiguration().locale.toString());
        Log.d("main", "change language to " + code);
        String languageCode;
        Locale locale;
        switch (code) {
            case "1":
                languageCode = "en";
                locale = new Locale("en");
                break;
            case "2":
                languageCode = "vi";
                locale = new Locale("vi");
                break;
            default:
                // device language
                languageCode = Locale.getDefault().getLanguage();
                locale = new Locale(languageCode);
                break;
        }

        // Copies the current configuration so only the locale differs.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onNavigationDrawerItemSelected(int index) {
        switch (index) {
            case 1:
                toggleSetting(AppConstants.PREF_NOTIFICATION);
                break;
            case 3:
                toggleSetting(AppConstants.PREF_CLEAN_REMINDER);
                break;
            case 4:
                startActivity(new Intent(MainActivity.this, DuplicateFileActivity.class));
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case 5:
                startActivity(new Intent(MainActivity.this, PhoneInfoActivity.class));
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case 2:
                AppRater.showLanguageDialog(MainActivity.this);
                break;
            case 6:
                AppRater.feedback(MainActivity.this);
                break;
            case 7:
                AppRater.rateUs(MainActivity.this);
                break;
            case 8:
                AppRater.moreApp(MainActivity.this);
                break;
        }
    }

    /**
     * A missing key reads as true, so the first toggle turns a setting off. Example:
     * PREF_NOTIFICATION stored false becomes true and ShowNotificationService is started. Turning
     * the reminder off also cancels the clean and booster notifications before stopping its
     * service. commit writes synchronously, so the new value is stored when this returns.
     */
    private void toggleSetting(String setting) {
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.getBoolean(setting, true)) {
            editor.putBoolean(setting, true);
            if (setting.equals(AppConstants.PREF_NOTIFICATION)) {
                startService(new Intent(getApplicationContext(), ShowNotificationService.class));
            } else if (setting.equals(AppConstants.PREF_CLEAN_REMINDER)) {
                startService(new Intent(getApplicationContext(), ReminderService.class));
            }
        } else {
            editor.putBoolean(setting, false);
            if (setting.equals(AppConstants.PREF_NOTIFICATION)) {
                stopService(new Intent(getApplicationContext(), ShowNotificationService.class));
            } else if (setting.equals(AppConstants.PREF_CLEAN_REMINDER)) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(AppConstants.CLEAN_NOTIFICATION_ID);
                notificationManager.cancel(AppConstants.BOOSTER_NOTIFICATION_ID);
                stopService(new Intent(getApplicationContext(), ReminderService.class));
            }
        }
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts BROADCAST_CHANGE_STATE with an empty STATE on resume, and again in onStop.
        sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").putExtra("STATE", ""));
    }

    @Override
    protected void onStop() {
        Log.d("Main", "Change state of accessibility service to null");
        sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").putExtra("STATE", ""));
        super.onStop();
    }

    @Override
    public void onBackPressed() {
            if (backPressedOnce) {
                super.onBackPressed();
            } else {
                backPressedOnce = true;
                Toast.makeText(this, getString(R.string.toast_back_again_to_exit), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
        }

    }
}
