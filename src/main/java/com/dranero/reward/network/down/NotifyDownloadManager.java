/*
 * Starts APK downloads from a URL, shows a progress notification for each, and installs the file
 * once the download is reported finished. download() builds a DownloadInfo, rejects a URL whose
 * MD5 is already in downloadList, and hands the task to DownloadManager. It then starts a
 * NotifyThread, registered in the static notifyList under the download id. finishedDownload() and
 * notifyCancle() both look that thread up by id, stop its polling loop, and drop the URL's MD5 so
 * the same URL can be downloaded again. Every getInstance call rewrites the singleton's handler,
 * context and labels, so all callers share the last values set.
 */
package com.dranero.reward.network.down;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.dranero.reward.util.ApkFileUtils;
import com.dranero.reward.util.EmarLogger;
import com.dranero.reward.util.SdcardUtil;
import com.dranero.reward.util.SecurityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

public class NotifyDownloadManager {


    private static final String TAG = "NotifyDownloadManager";

    /**
     * Download id to the thread drawing that download's notification. It is static, so
     * notifyDownloaded can reach it without the singleton. Entries are added in notifyDownload and
     * removed on finish or cancel.
     */
    final static Hashtable<Long, NotifyThread> notifyList = new Hashtable<Long, NotifyThread>();

    private final static NotifyDownloadManager instance = new NotifyDownloadManager();

    private Handler handler;

    private Context context;

    private String indexValue;

    private String catagory;

    /**
     * MD5 hashes of URLs with a download in progress, used to refuse a second start of the same
     * URL until the first finishes, is cancelled or is rejected.
     */
    private List<String> downloadList = new ArrayList<String>();

    private NotifyDownloadManager() {
    }

    /**
     * A null handler keeps the one set earlier, but the context is always replaced, even with
     * null.
     */
    public static NotifyDownloadManager getInstance(Context context, Handler handler) {
        if (handler != null) {
            instance.setHandler(handler);
        }
        instance.setContext(context);
        return instance;
    }


    public static NotifyDownloadManager getInstance(Context context, Handler handler, String indexValue) {
        if (handler != null) {
            instance.setHandler(handler);
        }
        instance.setIndexValue(indexValue);
        instance.setContext(context);
        return instance;
    }


    public static NotifyDownloadManager getInstance(Context context, Handler handler, String indexValue, String catagory) {
        if (handler != null) {
            instance.setHandler(handler);
        }
        instance.setContext(context);
        instance.setIndexValue(indexValue);
        instance.setCatagory(catagory);
        return instance;
    }


    public void setIndexValue(String indexValue) {
        this.indexValue = indexValue;
    }

    public void setCatagory(String catagory) {
        this.catagory = catagory;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setContext(Context context) {
        this.context = context;
    }


    /**
     * Removes the URL's MD5 and tells the listener false at once. The notification and file
     * clean-up then run on a separate thread, where any exception is swallowed.
     */
    public void notifyCancle(final DownloadInfo downloadInfo, int index, String eMarCode) {
        try {
            if (this.downloadList.contains(SecurityUtils.MD5(downloadInfo.getUrl()))) {
                this.downloadList.remove(SecurityUtils.MD5(downloadInfo.getUrl()));
            }
            if (downloadInfo.getNotifyListener() != null) {
                downloadInfo.getNotifyListener().notifyDownloadFinish(false);
            }
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        NotifyThread nt = notifyList.get(downloadInfo.getId());
                        if (nt != null) {
                            // Ends the NotifyThread's do-while loop, which then cancels its
                            // notification.
                            nt.notifyRunningFlag = false;
                            // Order matters here. State 0 is checked before state 1, so a task in
                            // state 1 is reset to 0 only after this check has passed, and its file
                            // is not deleted twice.
                            if (nt.wallInfo.getDownloadState() == 0) {
                                notifyList.remove(downloadInfo);
                                deleteDownloadingTask(nt.wallInfo);
                            }
                            if (nt.wallInfo.getDownloadState() == 1) {
                                notifyList.remove(downloadInfo);
                                deleteDownloadingTask(nt.wallInfo);
                                /**
                                 * 需要改变下载状态，通知页面更新
                                 */
                                nt.wallInfo.setDownloadState(0);
                            }

                            // The message carries only the task name in obj with what left at 0,
                            // so the handler must treat any such message as a cancel.
                            if (handler != null) {
                                Message msg = new Message();
                                msg.obj = nt.wallInfo.getName();
                                handler.sendMessage(msg);
                            }

                            notifyList.remove(downloadInfo.getId());
                        }
                    } catch (Exception e) {
                    }
                }
            }).start();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void deleteDownloadingTask(DownloadInfo downloadInfo) {
        try {
            // The path is destination plus file name with no separator added, so the destination
            // must already end with one.
            ApkFileUtils.deleteApkFile(downloadInfo.getDestination() + downloadInfo.getFileName());
            DownloadManager.getInstance().delDownTask(downloadInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean download(Context context, String downloadUrl, DownloadFinishNotifyListener downloadNotifyListener) {
        // adInfo2DownloadInfo always returns a new object, so this null check never returns false
        // in the shown code.
        DownloadInfo downloadInfo = adInfo2DownloadInfo(context, downloadUrl);
        if (downloadInfo == null) {
            return false;
        }
        try {
            if (downloadList != null) {
                // An empty list just takes the new hash. Otherwise every stored hash is compared,
                // and a match shows a "downloading" toast and refuses the request.
                if (downloadList.size() == 0) {
                    downloadList.add(SecurityUtils.MD5(downloadInfo.getUrl()));
                } else {
                    for (String itemMD5 : downloadList) {
                        if (itemMD5.equals(SecurityUtils.MD5(downloadInfo.getUrl()))) {
                            Toast.makeText(context,
                                    downloadInfo.getName() + "下载中...请耐心等待", Toast.LENGTH_SHORT)
                                    .show();
                            //任务已经运行
                            return false;
                        }
                    }
                    downloadList.add(SecurityUtils.MD5(downloadInfo.getUrl()));
                }
            }
            downloadInfo.setNotifyListener(downloadNotifyListener);
            // If DownloadManager rejects the task, the hash is removed again so a later attempt
            // with the same URL is not blocked.
            boolean result = DownloadManager.getInstance().addDownloadTask(
                    downloadInfo, context);
            if (result) {
                // notifyDownload shows its own "preparing" toast and starts the progress thread
                // before this toast is shown.
                notifyDownload(context, downloadInfo, false);
                Toast.makeText(context,
                        downloadInfo.getName() + "准备下载"
                                + ", 请稍候...", Toast.LENGTH_SHORT).show();
            } else {
                downloadList.remove(SecurityUtils.MD5(downloadInfo.getUrl()));
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static DownloadInfo adInfo2DownloadInfo(Context context, String downloadUrl) {
        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.setUrl(downloadUrl);
        // A random UUID name gives every request its own file, even for the same URL, so two
        // downloads cannot overwrite each other's APK.
        downloadInfo.setFileName(UUID.randomUUID().toString() + ".apk");
        downloadInfo.setDestination(SdcardUtil.getAppDownloadPath(context));
        downloadInfo.setName("易购宝贝");
        return downloadInfo;
    }

    /**
     * The thread is always registered in notifyList. With isTempTask true it is neither started
     * nor toasted, yet notifyDownloaded can still find it and run finish(), and so the install.
     */
    public static void notifyDownload(Context context, DownloadInfo downloadInfo, boolean isTempTask) {
        NotifyThread nt = new NotifyThread(context, downloadInfo);
        notifyList.put(downloadInfo.getId(), nt);
        if (!isTempTask) {
            Toast.makeText(
                    context,
                    downloadInfo.getName() == null ? "" : (downloadInfo.getName() + "准备下载"
                            + ", 请稍候..."), Toast.LENGTH_SHORT).show();
            nt.start();
        }
    }


    /**
     * Stops the notification and installs the APK first, then frees the URL for another download
     * and tells the listener true. The log line runs even if an earlier step threw.
     */
    public void finishedDownload(DownloadInfo downloadInfo) {
        try {
            notifyDownloaded(downloadInfo.getId());
            if (downloadList.contains(SecurityUtils.MD5(downloadInfo.getUrl()))) {
                downloadList.remove(SecurityUtils.MD5(downloadInfo.getUrl()));
            }
            if (downloadInfo.getNotifyListener() != null) {
                downloadInfo.getNotifyListener().notifyDownloadFinish(true);
            }
            downloadInfo.isRewardVideoDownload();
        } catch (Exception e) {
        }
        Log.d("finishedDownload", "下载完成fileName=" + downloadInfo.getFileName());
    }

    public static void notifyDownloaded(long downloadId) {
        if (notifyList != null) {
            // Hashtable methods are already synchronized individually. Locking here also keeps the
            // size check and the removal together as one step.
            synchronized (notifyList) {
                if (notifyList.size() > 0) {
                    NotifyThread nt = notifyList.remove(downloadId);
                    if (nt != null) {
                        nt.finish();
                    }
                }
            }
        }
    }

    /**
     * Redraws one download's progress notification every 100 ms until notifyRunningFlag is cleared
     * by finish() or notifyCancle().
     */
    public static class NotifyThread extends Thread {
        /**
         * Volatile so a write made on the cancel thread or the finishing thread is seen by this
         * thread's loop.
         */
        public volatile boolean notifyRunningFlag = true;

        private Context context;
        public DownloadInfo wallInfo;
        // 通知栏
        private NotificationManager nfm;

        public NotifyThread(Context context, DownloadInfo wallInfo) {
            this.context = context;
            this.wallInfo = wallInfo;
            this.nfm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // 自定义通知栏
        @Override
        public void run() {
            try {
                Notification.Builder notification = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //创建NotificationChannel
                    NotificationChannel notificationChannel = new NotificationChannel("download", "下载", NotificationManager.IMPORTANCE_LOW);
                    nfm.createNotificationChannel(notificationChannel);
                    //对应createNotificationChannel的ID
                    notification = new Notification.Builder(context, "download");
                } else {
                    notification = new Notification.Builder(context);
                }
                notification.setSmallIcon(android.R.drawable.stat_sys_download);
                notification.setAutoCancel(true);
                // The DownloadInfo hash code serves as both the notification id and the
                // PendingIntent request code. Each download therefore has its own notification,
                // and FLAG_UPDATE_CURRENT only replaces extras for the same id.
                int id = wallInfo.hashCode();
                Intent notifyCancelIntent = new Intent(
                        "com.dranero.escore.sdk.NOTIFY_DOWNLOADING_CANCEL");
                Bundle bundle2 = new Bundle();
                bundle2.putInt("notify_downloading_id", id);
                notifyCancelIntent.putExtras(bundle2);

                Intent intent = new Intent("com.dranero.escore.sdk.NOTIFY_CANCEL");
                Bundle bundle = new Bundle();
                bundle.putString("notify_clear", "notify_clear_all");
                bundle.putInt("notify_clear_id", id);
                intent.putExtras(bundle);

                // 点击通知时发送清除通知的广播
                notification.setContentIntent(PendingIntent
                        .getBroadcast(context, id, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                notification.setOnlyAlertOnce(true);
                // The do-while posts at least once, even if the flag was cleared before the thread
                // started. Because of setOnlyAlertOnce, updates after the first do not sound or
                // vibrate again.
                do {
                    SystemClock.sleep(100);
                    CharSequence contentText = "正在下载, 当前已下载"
                            + wallInfo.getPercent() + "%";

                    notification.setContentTitle(wallInfo.getName()).setContentText(
                            contentText);
                    nfm.notify(id, notification.getNotification());
                } while (notifyRunningFlag);

                // The loop exits only once the flag is false, so this cancel runs whenever the
                // loop ends normally.
                if (!notifyRunningFlag) {
                    nfm.cancel(id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public DownloadInfo getWallInfo() {
            return wallInfo;
        }

        private void finish() {
            try {
                notifyRunningFlag = false;
                // State 2 is the value notifyCancle's checks do not handle, so a late cancel no
                // longer deletes the finished file.
                if (wallInfo.getDownloadState() != 2) {
                    wallInfo.setDownloadState(2);
                }


                // For a destination under a /data/ path, chmod 775 is run on the directory and
                // then on the file, giving group and others read and execute access. A failure of
                // either command is only printed.
                if (wallInfo.getDestination().contains("/data/")) {
                    String modDir = "chmod 775 " + wallInfo.getDestination();
                    try {
                        Runtime.getRuntime().exec(modDir);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String modFile = "chmod 775 " + wallInfo.getDestination() + wallInfo.getFileName();
                    try {
                        Runtime.getRuntime().exec(modFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                installApk(context, wallInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false for a null DownloadInfo. Otherwise it returns ApkFileUtils' result.
     */
    public static boolean installApk(Context context, DownloadInfo wallInfo) {

        if (wallInfo == null) {
            return false;
        }
        // Unlike deleteDownloadingTask, a separator is inserted here. For example, destination
        // "/sdcard/dl" with "x.apk" gives "/sdcard/dl/x.apk".
        String localFileName = wallInfo.getDestination() + File.separator + wallInfo.getFileName();
        EmarLogger.d(TAG, "localFileName=" + localFileName);
        return ApkFileUtils.installApk(context, localFileName);
    }

}
