package com.aldatra.anime;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public final class ToolbarSettings {

    private ToolbarSettings() {
    }

    /**
     * Colours the activity's action bar with the app's toolbar colour and returns that colour's
     * resource id.
     */
    public static int load(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.toolbar_color)));
        }
        return R.color.toolbar_color;
    }
}
