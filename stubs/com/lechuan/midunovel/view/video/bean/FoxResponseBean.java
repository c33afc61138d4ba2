// Stand-in for the red-packet ad SDK (com.lechuan.midunovel), which cannot be had here: its ad data.
package com.lechuan.midunovel.view.video.bean;

public class FoxResponseBean {
    public static class DataBean {
        private String activityUrl;

        public String getActivityUrl() {
            return activityUrl;
        }
    }
}
