package com.fenraren.cleanfastco.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.fenraren.cleanfastco.Object.AppInfo;
import com.fenraren.cleanfastco.Object.AppScanGroup;
import com.fenraren.cleanfastco.R;
import com.fenraren.cleanfastco.event.AppScanAdsCloseEvent;
import com.fenraren.cleanfastco.event.AppScanCheckboxEvent;
import com.fenraren.cleanfastco.event.AppScanKindCheckEvent;
import com.fenraren.cleanfastco.helper.CleanUtils;
import com.fenraren.cleanfastco.util.FileSizeFormatter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * The boost screen's list: the running-apps header (check-all box, title, size of the checked
 * apps), its apps, and the ad row (kind 5) when there is one. Rows post their flat adapter
 * position on the EventBus.
 */
public class AppScanAdapter extends ExpandableRecyclerAdapter<AppScanAdapter.GroupHolder, AppScanAdapter.AppHolder> {
    private static final int TYPE_ADS = 2;
    private LayoutInflater inflater;
    private Context context;

    public AppScanAdapter(Context context, List<AppScanGroup> groups) {
        super(groups);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getListItem(position);
        if (item instanceof AppInfo && ((AppInfo) item).getAppScanKind() == 5) return TYPE_ADS;
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ADS) return new AdsHolder(inflater.inflate(R.layout.item_scan_ads, parent, false));
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The ad row loads its own ad and binds nothing.
        if (!(holder instanceof AdsHolder)) super.onBindViewHolder(holder, position);
    }

    @Override
    public GroupHolder onCreateParentViewHolder(ViewGroup parent) {
        return new GroupHolder(inflater.inflate(R.layout.item_scan_group, parent, false));
    }

    @Override
    public AppHolder onCreateChildViewHolder(ViewGroup parent) {
        return new AppHolder(inflater.inflate(R.layout.item_scan_child, parent, false));
    }

    @Override
    public void onBindParentViewHolder(GroupHolder holder, int position, ParentListItem item) {
        AppScanGroup group = (AppScanGroup) item;
        holder.kind = group.getAppScanKind();
        holder.name.setText(context.getString(R.string.boost_running_apps));
        holder.size.setText(FileSizeFormatter.convertFileSize(CleanUtils.computeListSizeClean(group.getAppScans())));
        holder.checkAll.setChecked(group.isCleanAll());
    }

    @Override
    public void onBindChildViewHolder(AppHolder holder, int position, Object item) {
        AppInfo app = (AppInfo) item;
        holder.kind = app.getAppScanKind();
        holder.icon.setImageDrawable(app.getIcon());
        holder.name.setText(app.getAppName());
        holder.size.setText(FileSizeFormatter.convertFileSize(app.getCleanSize()));
        holder.check.setChecked(app.isClean());
    }

    public static class GroupHolder extends ParentViewHolder {
        CheckBox checkAll;
        TextView name, size;
        int kind;

        GroupHolder(View view) {
            super(view);
            checkAll = (CheckBox) view.findViewById(R.id.checkbox_group);
            name = (TextView) view.findViewById(R.id.txt_group_name);
            size = (TextView) view.findViewById(R.id.txt_group_size);
            checkAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new AppScanKindCheckEvent(checkAll.isChecked(), kind));
                }
            });
        }
    }

    public static class AppHolder extends ChildViewHolder {
        ImageView icon;
        TextView name, size;
        CheckBox check;
        int kind;

        AppHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.img_app_icon);
            name = (TextView) view.findViewById(R.id.txt_app_name);
            size = (TextView) view.findViewById(R.id.txt_app_size);
            check = (CheckBox) view.findViewById(R.id.checkbox_app);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new AppScanCheckboxEvent(getAdapterPosition(), check.isChecked(), kind, 0));
                }
            });
        }
    }

    static class AdsHolder extends RecyclerView.ViewHolder {
        AdsHolder(View view) {
            super(view);
            ((NativeExpressAdView) view.findViewById(R.id.adViewNative)).loadAd(new AdRequest.Builder().build());
            view.findViewById(R.id.img_close_ads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new AppScanAdsCloseEvent(true));
                }
            });
        }
    }
}
