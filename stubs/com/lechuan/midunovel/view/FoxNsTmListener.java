// Stand-in for the red-packet ad SDK (com.lechuan.midunovel), which cannot be had here: its listener.
package com.lechuan.midunovel.view;

public interface FoxNsTmListener {
    void onReceiveAd(String data);

    void onFailedToReceiveAd();

    void onAdActivityClose(String data);
}
