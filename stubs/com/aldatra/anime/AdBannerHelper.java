package com.aldatra.anime;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldatra.anime.ads.AdPosition;

/**
 * Stand-in for the ad network's banner: no ad is fetched. It puts one plain placeholder reading
 * "Ad" where the banner goes, replacing any earlier one.
 */
public final class AdBannerHelper {

    private AdBannerHelper() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout, AdPosition position) {
        if (layout == null) {
            return;
        }
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setTextColor(Color.BLACK);
        layout.removeAllViews();
        layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
