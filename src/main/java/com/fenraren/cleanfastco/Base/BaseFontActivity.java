package com.fenraren.cleanfastco.Base;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base of every screen: wraps the context with Calligraphy so the default font applies.
 */
public class BaseFontActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before any view is inflated, lets Calligraphy set the font on every view
        // of the screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
