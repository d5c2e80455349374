/*
 * Binds scan groups and their rows into an expandable RecyclerView and reports user actions on the
 * EventBus instead of changing the model. Click listeners are attached once, in the holder
 * constructors. Each bind stores the current row's kind in the holder's kind field, which those
 * listeners read, so a recycled holder reports the kind of the row it now shows.
 */
package com.fenraren.cleanfastco.adapter;

import android.content.Context;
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
import com.fenraren.cleanfastco.event.AppScanCheckboxEvent;
import com.fenraren.cleanfastco.event.AppScanClickEvent;
import com.fenraren.cleanfastco.event.AppScanKindCheckEvent;
import com.fenraren.cleanfastco.helper.CleanUtils;
import com.fenraren.cleanfastco.util.FileSizeFormatter;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * The scan screens' list: a header per group (check-all box, title, size of the checked rows)
 * and its rows. Rows post their flat adapter position on the EventBus.
 */
public class ScanAdapter extends ExpandableRecyclerAdapter<ScanAdapter.GroupHolder, ScanAdapter.ItemHolder> {
    private LayoutInflater inflater;
    private Context context;

    public ScanAdapter(Context context, List<AppScanGroup> groups) {
        super(groups);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public GroupHolder onCreateParentViewHolder(ViewGroup parent) {
        return new GroupHolder(inflater.inflate(R.layout.item_scan_group, parent, false));
    }

    @Override
    public ItemHolder onCreateChildViewHolder(ViewGroup parent) {
        return new ItemHolder(inflater.inflate(R.layout.item_scan_child, parent, false));
    }

    @Override
    public void onBindParentViewHolder(GroupHolder holder, int position, ParentListItem item) {
        AppScanGroup group = (AppScanGroup) item;
        // Kept on the holder because the check-all listener, set in the constructor, has no other
        // way to reach the bound group.
        holder.kind = group.getAppScanKind();
        // The kind picks the title: 0 gives cache, 2 gives empty folders and 4 gives running apps.
        // Any other value, for example 1 or 3, gives the APK title.
        int title = group.getAppScanKind() == 0 ? R.string.junk_group_cache
                : group.getAppScanKind() == 2 ? R.string.junk_group_empty_folder
                : group.getAppScanKind() == 4 ? R.string.boost_running_apps : R.string.junk_group_apk;
        holder.name.setText(context.getString(title));
        holder.size.setText(FileSizeFormatter.convertFileSize(CleanUtils.computeListSizeClean(group.getAppScans())));
        // Only the box's state is set here; its listener was attached once in the constructor, so
        // rebinding does not add more listeners.
        holder.checkAll.setChecked(group.isCleanAll());
    }

    @Override
    public void onBindChildViewHolder(ItemHolder holder, int position, Object item) {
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
            setMainItemClickToExpand();
            checkAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box has already toggled when onClick runs, so isChecked is the new state
                    // the user chose.
                    EventBus.getDefault().post(new AppScanKindCheckEvent(checkAll.isChecked(), kind));
                }
            });
        }
    }

    public static class ItemHolder extends ChildViewHolder {
        ImageView icon;
        TextView name, size;
        CheckBox check;
        int kind;

        ItemHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.img_app_icon);
            name = (TextView) view.findViewById(R.id.txt_app_name);
            size = (TextView) view.findViewById(R.id.txt_app_size);
            check = (CheckBox) view.findViewById(R.id.checkbox_app);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is the flat position, counting the group headers and
                    // expanded rows above this one; it is NO_POSITION (-1) while a layout is
                    // pending. The parent position passed here is always 0.
                    EventBus.getDefault().post(new AppScanCheckboxEvent(getAdapterPosition(), check.isChecked(), kind, 0));
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Carries the same flat position and kind as the checkbox event, so the screen
                    // finds the tapped row the same way.
                    EventBus.getDefault().post(new AppScanClickEvent(getAdapterPosition(), kind, 0));
                }
            });
        }
    }
}
