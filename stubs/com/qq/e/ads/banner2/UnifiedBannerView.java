// Stand-in for the ad SDK (com.qq.e), which cannot be had here: a plain ad service that shows a plain banner.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class UnifiedBannerView extends FrameLayout {
    private final UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.listener = listener;
    }

    public void loadAD() {
        TextView banner = new TextView(getContext());
        banner.setText("广告");
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.LTGRAY);
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The callback always fires at once, inside loadAD. The SDK fetches the ad and answers
        // later with onADReceive or onNoAD.
        listener.onADReceive();
    }

    public void destroy() {
        removeAllViews();
    }
}
