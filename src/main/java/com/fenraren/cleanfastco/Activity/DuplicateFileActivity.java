/*
 * Finds duplicate files and deletes the ones the user ticks, driving DuplicateFileService through
 * two bindings. onCreate binds scanConnection, whose connect callback registers this activity as
 * scan listener and starts a scan. The service's completion callback fills duplicateGroups and
 * builds the expandable list. EventBus events from list rows change tick states in
 * duplicateGroups. The delete button copies the ticked entries into selectedItems, starts the
 * service with them and binds cleanConnection to start the delete. Progress callbacks then remove
 * deleted rows and advance the bar, and completion opens DoneAdsActivity; both connections write
 * the one scanService field.
 */
package com.fenraren.cleanfastco.Activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.fenraren.cleanfastco.Base.BaseToolbarActivity;
import com.fenraren.cleanfastco.Object.AppInfo;
import com.fenraren.cleanfastco.Object.DuplicateGroup;
import com.fenraren.cleanfastco.R;
import com.fenraren.cleanfastco.Service.DuplicateFileService;
import com.fenraren.cleanfastco.adapter.DuplicateAdapter;
import com.fenraren.cleanfastco.Constants.AppConstants;
import com.fenraren.cleanfastco.dialog.AppInfoDialog;
import com.fenraren.cleanfastco.dialog.NoDuplicateDialog;
import com.fenraren.cleanfastco.dialog.ScanProgressDialog;
import com.fenraren.cleanfastco.helper.DuplicateHelper;
import com.fenraren.cleanfastco.event.AppScanCheckboxEvent;
import com.fenraren.cleanfastco.event.AppScanClickEvent;
import com.fenraren.cleanfastco.event.DuplicateCheckAllEvent;
import com.fenraren.cleanfastco.util.AccessibilityUtils;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DuplicateFileActivity extends BaseToolbarActivity implements DuplicateFileService.OnScanActionListener, DuplicateFileService.OnCleanActionListener {

    private RecyclerView recyclerView;
    private DuplicateFileService scanService;
    private DuplicateAdapter adapter;
    /**
     * Replaced by the scan results in onScanDuplicateCompleted; its indices are the parent
     * positions used by the adapter notify calls and by the EventBus events.
     */
    private ArrayList<DuplicateGroup> duplicateGroups;
    /**
     * Reduced copies of the ticked entries sent to the service; its size is the denominator of the
     * delete percentage.
     */
    private ArrayList<AppInfo> selectedItems;
    /**
     * isScanning and isCleaning mark the phase still running for onBackPressed. cleanBound marks
     * that cleanConnection was bound, so onDestroy unbinds it even after the delete completes.
     */
    private boolean isScanning = false, isCleaning = false, cleanBound = false;
    private ProgressBar progressBar;
    private TextView percentText;
    private Handler handler;
    /**
     * Sum of getCleanSize over the ticked entries, computed at click time and passed to
     * DoneAdsActivity.
     */
    private long cleanedSize = 0;
    /**
     * Created in onScanDuplicateStarted; stopRotateTheDialogWaiting needs it to be set.
     */
    private ScanProgressDialog progressDialog;

    @Override
    public int getLayoutId() {
        return R.layout.activity_duplicate_file;
    }

    @Override
    public String getToolbarText() {
        return getString(R.string.menu_duplicate_file);
    }

    @Override
    public void onCleanDuplicateCompleted(Context context, boolean isSuccess) {
        isCleaning = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DuplicateHelper.setProgressCleaning(100, progressBar, percentText);
            }
        });

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // start done act ads
                Intent doneIntent = new Intent(getApplicationContext(), DoneAdsActivity.class);
                doneIntent.putExtra(DoneAdsActivity.EXTRA_TOTAL_SIZE_CLEANED, cleanedSize);
                startActivity(doneIntent);
                finish();
            }
        }, 1000);
    }

    @Override
    public void onScanDuplicateCompleted(Context context, ArrayList<DuplicateGroup> results) {
        isScanning = false;
        duplicateGroups = results;
        if (duplicateGroups.size() > 0) {
            setupViews();
        } else {
            new NoDuplicateDialog(this).show();
        }
        stopRotateTheDialogWaiting();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Save the SD card URI granted by the user
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (resultCode == RESULT_OK) {
            Uri treeUri = data.getData();
            editor.putString(AppConstants.KEY_TREE_URI, treeUri.toString());
            editor.apply();
        }
    }

    /**
     * Each group gets its icon and its index and the total count from DuplicateHelper before the
     * adapter is built, and the returned group replaces the old one. The storage permission check
     * with request code 2 comes last; its answer arrives in onRequestPermissionsResult.
     */
    private void setupViews() {
        for (int i = 0; i < duplicateGroups.size(); i++) {
            DuplicateGroup group = duplicateGroups.get(i);
            group = DuplicateHelper.getIconAndPosition(getApplicationContext(), group, i, duplicateGroups.size());
            duplicateGroups.set(i, group);
        }
        // show clean button
        findViewById(R.id.frame_btn_delete).setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        adapter = new DuplicateAdapter(this, duplicateGroups);
        // Keeps each group's expand flag in step with the list, so a rebound parent row shows the
        // right state.
        adapter.setExpandCollapseListener(new ExpandableRecyclerAdapter.ExpandCollapseListener() {
            @Override
            public void onListItemCollapsed(int position) {
                duplicateGroups.get(position).setExpand(false);
                adapter.notifyParentItemChanged(position);
            }

            @Override
            public void onListItemExpanded(int position) {
                duplicateGroups.get(position).setExpand(true);
                adapter.notifyParentItemChanged(position);
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        DuplicateHelper.setCleanBtnBehaviorWhenScroll(recyclerView, this);

        findViewById(R.id.btnDelete).setOnClickListener(cleanClickListener);
        progressBar = (ProgressBar) findViewById(R.id.progressBar_Cleaning);
        percentText = (TextView) findViewById(R.id.percent_cleaning);

        AccessibilityUtils.checkPermissionStorage(this, 2);
    }

    @Override
    public void onScanDuplicateProgressUpdated(Context context, String path) {

    }

    @Override
    public void onScanDuplicateStarted(Context context) {
        isScanning = true;
        progressDialog = new ScanProgressDialog(this);
        progressDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    AccessibilityUtils.checkTheSDCardPath(this);
                }
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        selectedItems = new ArrayList<>();
        duplicateGroups = new ArrayList<>();

        // Bound through the application object, so onDestroy must unbind through that same object.
        Intent i = new Intent(this, DuplicateFileService.class);
        getApplication().bindService(i, scanConnection, Context.BIND_AUTO_CREATE);

        try {
            // A failure to log analytics is caught so it cannot stop the screen from opening.
            Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Duplicate File").putCustomAttribute("Delete Duplicate File", 3));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a scan only if the service is not already scanning, so reconnecting during a running
     * scan just re-attaches this listener.
     */
    private ServiceConnection scanConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            scanService = ((DuplicateFileService.LocalBinder) service).getService();
            scanService.setOnScanActionListener(DuplicateFileActivity.this);
            if (!scanService.isScanning()) {
                scanService.startScan();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            scanService.setOnScanActionListener(null);
            scanService = null;
        }
    };

    /**
     * Overwrites the shared scanService field and registers the clean listener. startDelete runs
     * only when the service is not already deleting; the items reach the service through the start
     * intent's extra.
     */
    private ServiceConnection cleanConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            scanService = ((DuplicateFileService.LocalBinder) service).getService();
            scanService.setOnCleanActionListener(DuplicateFileActivity.this);
            if (!scanService.isCleaning()) {
                scanService.startDelete();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            scanService.setOnCleanActionListener(null);
            scanService = null;
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDuplicateCheckAllEvent(DuplicateCheckAllEvent event) {
        DuplicateGroup group = duplicateGroups.get(event.getPosition());
        if (event.isChecked()) {
            DuplicateHelper.checkListDuplicate(group.getAppScans(), group);
        } else {
            DuplicateHelper.unCheckListDuplicate(group.getAppScans(), group);
        }
        duplicateGroups.set(event.getPosition(), group);
        for (int i = 0; i < group.getAppScans().size(); i++) {
            adapter.notifyChildItemChanged(event.getPosition(), i);
        }
        adapter.notifyParentItemChanged(event.getPosition());
    }

    @Subscribe
    public void onAppScanCheckboxEvent(AppScanCheckboxEvent event) {
        DuplicateGroup group = duplicateGroups.get(event.getParentPosition());
        if (event.isCheck()) {
            DuplicateHelper.checkItemDuplicate(group.getAppScans(), event.getPosition(), group);
        } else {
            DuplicateHelper.unCheckItemDuplicate(group.getAppScans(), event.getPosition(), group);
        }
        duplicateGroups.set(event.getParentPosition(), group);
        adapter.notifyChildItemChanged(event.getParentPosition(), event.getPosition());
        adapter.notifyParentItemChanged(event.getParentPosition());
    }

    @Subscribe
    public void onAppScanClickEvent(AppScanClickEvent event) {
        DuplicateGroup group = duplicateGroups.get(event.getParentPosition());
        AppInfo appInfo = group.getAppScans().get(event.getPosition());
        AppInfoDialog dialog = new AppInfoDialog(this, appInfo);
        dialog.show();
    }

    /**
     * The default item animator with 250 ms removes makes rows deleted by progress callbacks
     * animate out.
     */
    View.OnClickListener cleanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isCleaning = true;
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.getItemAnimator().setRemoveDuration(250);

            Intent intent = new Intent(getApplicationContext(), DuplicateFileService.class);
            // A second click, during the hide animation, starts again from an empty list.
            selectedItems.clear();
            cleanedSize = 0;
            for (DuplicateGroup group : duplicateGroups) {
                ArrayList<AppInfo> appInfos = group.getAppScans();
                for (AppInfo appInfo : appInfos) {
                    if (appInfo.isClean()) {
                        // Only the package name and the two positions go into the item sent to the
                        // service; the clean size is summed here instead. Example: ticked entries
                        // with sizes 2000 and 3000 give cleanedSize 5000.
                        AppInfo item = new AppInfo();
                        item.setPackageName(appInfo.getPackageName());
                        item.setPosition(appInfo.getPosition());
                        item.setParentPosition(appInfo.getParentPosition());
                        selectedItems.add(item);
                        cleanedSize += appInfo.getCleanSize();
                    }
                }
            }
            intent.putExtra("clean_app_duplicates", selectedItems);
            getApplicationContext().startService(intent);
            // The bind result is kept so onDestroy unbinds cleanConnection only when this bind
            // succeeded.
            cleanBound = getApplication().bindService(intent, cleanConnection, Context.BIND_AUTO_CREATE);

            final Animation show = AnimationUtils.loadAnimation(getApplication(), R.anim.btn_clean_show);
            Animation hide = AnimationUtils.loadAnimation(getApplication(), R.anim.btn_clean_hide);
            // Both animations last 250 ms, the same as the remove duration. The progress frame
            // appears only once the delete button's hide animation ends.
            hide.setDuration(250);
            show.setDuration(250);
            hide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.frame_btn_delete).setVisibility(View.GONE);
                    findViewById(R.id.frame_progressbar_cleaning).setVisibility(View.VISIBLE);
                    findViewById(R.id.frame_progressbar_cleaning).startAnimation(show);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            findViewById(R.id.frame_btn_delete).startAnimation(hide);
        }
    };

    @Override
    public void onCleanDuplicateProgressUpdated(Context context, final String packageName, String count) {
        int deletedCount = Integer.parseInt(count);
        if (deletedCount > selectedItems.size()) {
            deletedCount = selectedItems.size();
        }
        final int percent = (int) (deletedCount / (float) selectedItems.size() * 100);
        handler.post(new Runnable() {
            @Override
            public void run() {
                DuplicateHelper.setProgressCleaning(percent, progressBar, percentText);
                // remove the deleted item from its group
                for (int i = 0; i < duplicateGroups.size(); i++) {
                    DuplicateGroup group = duplicateGroups.get(i);
                    for (int j = 0; j < group.getAppScans().size(); j++) {
                        AppInfo appInfo = group.getAppScans().get(j);
                        if (appInfo.getPackageName().equals(packageName)) {
                            group.getAppScans().remove(j);
                            adapter.notifyChildItemRemoved(i, j);
                            if (group.getAppScans().size() == 0) {
                                duplicateGroups.remove(i);
                                adapter.notifyParentItemRemoved(i);
                            }
                            break;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCleanDuplicateStarted(Context context) {
        isCleaning = true;
    }

    @Override
    public void onDestroy() {
        // unbind services; scanConnection is bound in onCreate, so it is always unbound here
        getApplication().unbindService(scanConnection);
        if (cleanBound) {
            getApplication().unbindService(cleanConnection);
        }
        Log.d("Duplicate", "calling destroy service");
        stopService(new Intent(this, DuplicateFileService.class));
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            if (isScanning) {
                scanService.setOnScanActionListener(null);
                scanService = null;
                finish();
            } else if (isCleaning) {
                scanService.setOnCleanActionListener(null);
                scanService = null;
                finish();
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Stops the spinner first and dismisses the dialog 400 ms later, through a new Handler on the
     * calling thread.
     */
    public void stopRotateTheDialogWaiting() {
        progressDialog.stopRotateWaiting();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        }, 400);
    }
}
