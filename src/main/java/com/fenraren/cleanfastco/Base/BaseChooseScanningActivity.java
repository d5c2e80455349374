/*
 * Sets up a screen whose content view comes from getLayoutId and whose header is a collapsing
 * toolbar with a back arrow instead of a title. onCreate inflates the layout and then calls
 * setupCollapsingToolbar, which finds its views by id. The layout must therefore contain toolbar,
 * collapsing_toolbar, appbar_layout, layout_size_suggested and layout_collapsing_toolbar. While
 * the app bar collapses, an offset listener scales layout_size_suggested down to half size, and
 * the collapsing content is pushed below the toolbar by one action bar height.
 */
package com.fenraren.cleanfastco.Base;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;

import com.fenraren.cleanfastco.R;

/**
 * Base activity for the scanning screens. It sets up the content view and the collapsing toolbar.
 */
public class BaseChooseScanningActivity extends BaseFontActivity {
    private int layoutId;

    public BaseChooseScanningActivity(){
    }

    /**
     * onCreate passes this value straight to setContentView, so it must be a valid layout resource
     * id by the time onCreate runs.
     */
    public int getLayoutId(){
        return layoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        setupCollapsingToolbar();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;

        // The toolbar's navigation arrow arrives as android.R.id.home and acts as Back; every
        // other item goes to the superclass.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();

                break;

            default:
                result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }


    public void setupCollapsingToolbar(){
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);//Initialize Toolbar
        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);//Initialize CollapsingToolbarLayout
        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        collapsingToolbar.setTitleEnabled(false);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_back));

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                // Scaling only happens while the visible height is more than twice the layout's
                // minimum height. For example, offset -85 gives percent (170-85)/170 = 0.5, and
                // offset -100 gives about 0.41, which is clamped up to 0.5.
                if (collapsingToolbar.getHeight() + verticalOffset > 2 * ViewCompat.getMinimumHeight(collapsingToolbar)) {
                    // shrink the size layout while collapsing, down to half its size
                    float percent = ( 170 + verticalOffset) / 170f;
                    if(verticalOffset > -170) {
                        if(percent < 0.5f) {
                            percent = 0.5f;
                        }
                        findViewById(R.id.layout_size_suggested).setScaleX(percent);
                        findViewById(R.id.layout_size_suggested).setScaleY(percent);
                    }
                }
            }
        });

        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        // If the theme defines no actionBarSize, the height stays 0 and no top margin is added.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }

        CollapsingToolbarLayout.LayoutParams layoutParams = (CollapsingToolbarLayout.LayoutParams) findViewById(R.id.layout_collapsing_toolbar).getLayoutParams();
        layoutParams.setMargins(0, actionBarHeight, 0,0);
        findViewById(R.id.layout_collapsing_toolbar).setLayoutParams(layoutParams);

    }
}
