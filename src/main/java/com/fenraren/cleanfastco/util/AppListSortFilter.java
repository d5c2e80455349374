package com.fenraren.cleanfastco.util;

import android.content.Context;

import com.fenraren.cleanfastco.Object.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A copy of a list of apps keeping those whose name or package holds the filter text (all of them
 * for an empty text), in the order the sort option asks for.
 */
public class AppListSortFilter {
    public enum SortOption {
        /** Largest first. */
        SIZE
    }

    private ArrayList<AppInfo> filteredItems = new ArrayList<>();

    public AppListSortFilter(Context context, List<AppInfo> items, SortOption sortOption, String filter) {
        // The query and the names are lower-cased with the same locale, so they compare alike.
        String query = filter == null ? "" : filter.toLowerCase(Locale.getDefault());
        for (AppInfo app : items) {
            // A row without a name can match only through its package, which must not be null.
            String name = app.getAppName() == null ? "" : app.getAppName().toLowerCase(Locale.getDefault());
            if (query.isEmpty() || name.contains(query) || app.getPackageName().toLowerCase(Locale.getDefault()).contains(query)) {
                filteredItems.add(app);
            }
        }
        // Without a sort option, the input order is kept. Collections.sort is stable, so equal
        // sizes keep their input order too.
        if (sortOption == SortOption.SIZE) {
            Collections.sort(filteredItems, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo a, AppInfo b) {
                    // Largest first. Long.compare avoids the overflow that subtracting the sizes
                    // could cause.
                    return Long.compare(b.getCleanSize(), a.getCleanSize());
                }
            });
        }
    }

    public ArrayList<AppInfo> getFilteredItems() {
        return filteredItems;
    }
}
