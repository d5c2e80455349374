/*
 * Gives subclasses one shared onCreate. It inflates the layout from getLayoutId, titles the
 * toolbar with getToolbarText, makes it the action bar, and adds a back icon that calls
 * onBackPressed. Subclasses must call super.onCreate before looking up their own views, and every
 * layout used must contain a Toolbar with the id toolbar.
 */
package com.fenraren.cleanfastco.Base;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.fenraren.cleanfastco.R;

/**
 * Base of the screens with a plain toolbar: sets the layout, the title and the back arrow.
 */
public abstract class BaseToolbarActivity extends BaseFontActivity {

    public abstract int getLayoutId();

    /**
     * The title is empty by default; a subclass overrides this to name its screen.
     */
    public String getToolbarText() {
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getToolbarText());
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
