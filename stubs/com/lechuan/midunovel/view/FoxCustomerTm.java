// Stand-in for the red-packet ad SDK (com.lechuan.midunovel), which cannot be had here: a plain ad service
// that delivers one ad whose activity page is built from the slot and the user.
package com.lechuan.midunovel.view;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

public class FoxCustomerTm {
    private FoxNsTmListener listener;

    public FoxCustomerTm(Context context) {
    }

    public void setAdListener(FoxNsTmListener listener) {
        this.listener = listener;
    }

    public void loadAd(int slotId, String userId) {
        JSONObject ad = new JSONObject();
        ad.put("activityUrl", "https://ad.example/activity?slotId=" + slotId + "&userId=" + userId);
        if (listener != null) {
            listener.onReceiveAd(ad.toJSONString());
        }
    }

    public void adExposed() {
        Log.d("FoxCustomerTm", "ad exposed");
    }

    public void adClicked() {
        Log.d("FoxCustomerTm", "ad clicked");
    }

    public void destroy() {
        listener = null;
    }
}
