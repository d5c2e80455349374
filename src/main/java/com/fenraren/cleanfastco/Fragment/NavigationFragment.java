/*
 * Runs the navigation drawer: it reports each tapped drawer item or toggle to the hosting activity
 * as a position number. It also shows the current notification and clean-reminder settings and the
 * app version. onAttach takes the activity as the callback, onViewCreated finds the views and
 * wires one shared click listener, and onResume refreshes the toggles and version text. The
 * fragment saves nothing itself; it only forwards positions.
 */
package com.fenraren.cleanfastco.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenraren.cleanfastco.R;
import com.fenraren.cleanfastco.Constants.AppConstants;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class NavigationFragment extends Fragment{

    /**
     * The hosting activity, set in onAttach and cleared in onDetach; taps made while it is null
     * are dropped by navigateTo.
     */
    private NavigationDrawerCallbacks callbacks;
    LinearLayout languageItem, duplicateFileItem, phoneInfoItem, feedbackItem,rateUsItem,moreAppItem;
    ToggleButton notificationToggle,cleanUpReminderToggle;

    /**
     * Runs from onViewCreated, where getView returns the new view; the toggles it finds must exist
     * before onResume calls initDraw.
     */
    private void initViews(){
        languageItem = (LinearLayout)getView().findViewById(R.id.navigation_item_language);
        cleanUpReminderToggle = (ToggleButton)getView().findViewById(R.id.toggle_nav_clean_up_reminder);
        notificationToggle = (ToggleButton) getView().findViewById(R.id.toggle_nav_notification);
        duplicateFileItem = (LinearLayout)getView().findViewById(R.id.navigation_item_duplicate_file);
        feedbackItem = (LinearLayout)getView().findViewById(R.id.navigation_item_feedback);
        phoneInfoItem = (LinearLayout)getView().findViewById(R.id.navigation_item_phone_info);
        rateUsItem = (LinearLayout)getView().findViewById(R.id.navigation_item_rate_us);
        moreAppItem = (LinearLayout)getView().findViewById(R.id.navigation_item_more_app);

        languageItem.setOnClickListener(itemClickListener);
        notificationToggle.setOnClickListener(itemClickListener);
        cleanUpReminderToggle.setOnClickListener(itemClickListener);
        duplicateFileItem.setOnClickListener(itemClickListener);
        feedbackItem.setOnClickListener(itemClickListener);
        phoneInfoItem.setOnClickListener(itemClickListener);
        rateUsItem.setOnClickListener(itemClickListener);
        moreAppItem.setOnClickListener(itemClickListener);
    }

    // passes the position of the clicked drawer item to the activity
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Positions are fixed: notification toggle 1, language 2, clean-up reminder 3,
            // duplicate file 4, phone info 5, feedback 6, rate us 7, more app 8. The activity's
            // handler must use the same numbers.
            if(v.equals(notificationToggle))
                navigateTo(1);
            if(v.equals(languageItem))
                navigateTo(2);
            if(v.equals(cleanUpReminderToggle))
                navigateTo(3);
            if(v.equals(duplicateFileItem))
                navigateTo(4);
            if(v.equals(phoneInfoItem))
                navigateTo(5);
            if(v.equals(feedbackItem))
                navigateTo(6);
            if(v.equals(rateUsItem))
                navigateTo(7);
            if(v.equals(moreAppItem))
                navigateTo(8);
        }
    };

    private void navigateTo(int position){
        if(callbacks != null)
            callbacks.onNavigationDrawerItemSelected(position);
    }

    /**
     * Contract the hosting activity implements to receive the tapped position.
     */
    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    public NavigationFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that doesn't implement the interface makes attaching fail with this
            // message.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/UTM Avo.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * Reloading on each resume refreshes the toggles and version from preferences and the package
     * manager every time the drawer's screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        initDraw();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    /**
     * When unset, notification defaults to off and clean-up reminder to on, the same default the
     * reminder receivers use when deciding whether to post.
     */
    public void initDraw(){
        SharedPreferences prefs = getContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        if(!prefs.getBoolean(AppConstants.PREF_NOTIFICATION,false))
            notificationToggle.setChecked(false);
        else
            notificationToggle.setChecked(true);

        if(!prefs.getBoolean(AppConstants.PREF_CLEAN_REMINDER,true))
            cleanUpReminderToggle.setChecked(false);
        else
            cleanUpReminderToggle.setChecked(true);

        PackageManager manager = getContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The label reads "Version " followed by the package's versionName.
        String version = info.versionName;
        ((TextView) getView().findViewById(R.id.txt_version)).setText("Version " + version);
    }
}
