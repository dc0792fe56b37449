/*
 * Starts the given intent from the given activity; the base screen's Up handling calls it.
 */
package com.aldatra.anime;

import android.app.Activity;
import android.content.Intent;

public final class ActivityNavigator {

    private ActivityNavigator() {
    }

    public static void navigate(Activity from, Intent intent) {
        from.startActivity(intent);
    }
}
