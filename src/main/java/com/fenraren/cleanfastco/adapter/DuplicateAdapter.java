/*
 * Binds duplicate groups and their copies into an expandable RecyclerView and turns taps into
 * EventBus events. The header shows the first copy's name and size along with the copy count, and
 * its check-all box posts DuplicateCheckAllEvent. Each copy row posts AppScanCheckboxEvent for its
 * box and AppScanClickEvent for a tap, using the position and parent position stored in its
 * AppInfo. Nothing here changes a check state; the rows only report clicks to whoever listens.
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
import com.fenraren.cleanfastco.Object.DuplicateGroup;
import com.fenraren.cleanfastco.R;
import com.fenraren.cleanfastco.event.AppScanCheckboxEvent;
import com.fenraren.cleanfastco.event.AppScanClickEvent;
import com.fenraren.cleanfastco.event.DuplicateCheckAllEvent;
import com.fenraren.cleanfastco.util.FileSizeFormatter;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * The duplicate groups, each a header with its check-all box over its copies. Rows post their
 * events with the child's index in its group and the group's index.
 */
public class DuplicateAdapter extends ExpandableRecyclerAdapter<DuplicateAdapter.GroupViewHolder, DuplicateAdapter.FileViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The same list that is passed to the library, kept so that a group's index can be found when
     * its box is clicked.
     */
    private ArrayList<DuplicateGroup> groups;

    public DuplicateAdapter(Context context, ArrayList<DuplicateGroup> groups) {
        super(groups);
        this.context = context;
        this.groups = groups;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public GroupViewHolder onCreateParentViewHolder(ViewGroup parent) {
        return new GroupViewHolder(inflater.inflate(R.layout.item_duplicate_group, parent, false));
    }

    @Override
    public FileViewHolder onCreateChildViewHolder(ViewGroup parent) {
        return new FileViewHolder(inflater.inflate(R.layout.item_duplicate_file, parent, false));
    }

    @Override
    public void onBindParentViewHolder(GroupViewHolder holder, int position, ParentListItem parentListItem) {
        final DuplicateGroup group = (DuplicateGroup) parentListItem;
        // The header describes the group by its first copy, so each group must hold at least one;
        // get(0) throws on an empty group.
        AppInfo first = group.getAppScans().get(0);
        holder.name.setText(first.getAppName());
        // For example, three copies of 2 MB each show the count 3 and the size of one copy, not
        // the total.
        holder.info.setText(context.getString(R.string.dup_group_info, group.getAppScans().size(),
                FileSizeFormatter.convertFileSize(first.getCleanSize())));
        // The arrow points at 90 degrees when the group is expanded and -90 when collapsed,
        // following the group's stored expand flag.
        holder.arrow.setRotation(group.isExpand() ? 90 : -90);
        holder.checkAll.setChecked(group.isCleanAll());
        // Holders are recycled, so the listener is set again on every bind to capture the group
        // now shown.
        holder.checkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is looked up when the box is clicked, not when it is bound, so it
                // reflects the list at that moment; indexOf gives -1 if the group is no longer in
                // the list.
                EventBus.getDefault().post(new DuplicateCheckAllEvent(groups.indexOf(group), ((CheckBox) v).isChecked()));
            }
        });
    }

    @Override
    public void onBindChildViewHolder(FileViewHolder holder, int position, Object childListItem) {
        final AppInfo appInfo = (AppInfo) childListItem;
        holder.icon.setImageDrawable(appInfo.getIcon());
        holder.name.setText(appInfo.getAppName());
        holder.path.setText(appInfo.getPackageName());
        holder.size.setText(FileSizeFormatter.convertFileSize(appInfo.getCleanSize()));
        // A click flips the box before onClick runs, so the event carries the new state.
        holder.check.setChecked(appInfo.isClean());
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position and parent position come from the AppInfo rather than the adapter,
                // because the flat adapter position would also count headers and other groups'
                // rows.
                EventBus.getDefault().post(new AppScanCheckboxEvent(appInfo.getPosition(), ((CheckBox) v).isChecked(),
                        appInfo.getAppScanKind(), appInfo.getParentPosition()));
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new AppScanClickEvent(appInfo.getPosition(), appInfo.getAppScanKind(),
                        appInfo.getParentPosition()));
            }
        });
    }

    public static class GroupViewHolder extends ParentViewHolder {
        TextView name, info;
        ImageView arrow;
        CheckBox checkAll;

        public GroupViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tv_group_name);
            info = (TextView) itemView.findViewById(R.id.tv_group_info);
            arrow = (ImageView) itemView.findViewById(R.id.img_group_arrow);
            checkAll = (CheckBox) itemView.findViewById(R.id.cb_group_all);
            // Tapping anywhere on the header row toggles its group's expansion through the
            // library.
            setMainItemClickToExpand();
        }
    }

    public static class FileViewHolder extends ChildViewHolder {
        ImageView icon;
        TextView name, path, size;
        CheckBox check;

        public FileViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.img_file_icon);
            name = (TextView) itemView.findViewById(R.id.tv_file_name);
            path = (TextView) itemView.findViewById(R.id.tv_file_path);
            size = (TextView) itemView.findViewById(R.id.tv_file_size);
            check = (CheckBox) itemView.findViewById(R.id.cb_file);
        }
    }
}
