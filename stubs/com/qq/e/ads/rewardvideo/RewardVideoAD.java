// Stand-in for the ad SDK (com.qq.e), which cannot be had here: a plain ad service that shows a plain ad view in place of a video:
// a tap on the ad is a click, closing it completes the video and gives the reward.
package com.qq.e.ads.rewardvideo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.TextView;

public class RewardVideoAD {
    private final Context context;
    private final RewardVideoADListener listener;
    private boolean shown;
    private long expireTimestamp;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void loadAD() {
        shown = false;
        expireTimestamp = SystemClock.elapsedRealtime() + 30 * 60 * 1000;
        // Both load callbacks fire at once, inside loadAD, and onError is never called. The SDK
        // fetches the ad and answers later.
        listener.onADLoad();
        listener.onVideoCached();
    }

    public boolean hasShown() {
        return shown;
    }

    public long getExpireTimestamp() {
        return expireTimestamp;
    }

    public void showAD() {
        shown = true;
        TextView ad = new TextView(context);
        ad.setText("广告");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.DKGRAY);
        ad.setMinHeight(400);
        ad.setOnClickListener(v -> listener.onADClick());
        new AlertDialog.Builder(context).setView(ad).setCancelable(false)
                .setPositiveButton("关闭", (dialog, which) -> {
                    listener.onVideoComplete();
                    listener.onReward();
                    listener.onADClose();
                }).show();
        listener.onADShow();
        listener.onADExpose();
    }
}
