/*
 * Runs each download as a DownloadTask on AsyncTask's shared thread pool, so several can run at
 * once. Each task stays in a synchronized table, keyed by DownloadInfo id, until delDownTask
 * removes it. The one listener passes finished and failed downloads to NotifyDownloadManager,
 * using the context saved by the latest addDownloadTask call. That call must therefore come before
 * any callback fires.
 */
package com.dranero.reward.network.down;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Hashtable;
import java.util.Map;

public class DownloadManager {

    public interface DownloadFileListener {

        void notifyDownloadFinish(DownloadInfo downloadInfo);

        void notifyDownloadError(DownloadInfo downloadInfo);

        void notifyDownloading(DownloadInfo downloadInfo, float progress);
    }

    private static final DownloadManager instance = new DownloadManager();

    private final Map<Long, DownloadTask> tasks = new Hashtable<>();

    private Context context;

    private final DownloadFileListener downloadFileListener = new DownloadFileListener() {

        @Override
        public void notifyDownloadFinish(DownloadInfo downloadInfo) {
            NotifyDownloadManager.getInstance(context, null).finishedDownload(downloadInfo);
        }

        @Override
        public void notifyDownloadError(DownloadInfo downloadInfo) {
            NotifyDownloadManager.getInstance(context, null).notifyCancle(downloadInfo, 0, null);
        }

        @Override
        public void notifyDownloading(DownloadInfo downloadInfo, float progress) {
            // Progress only marks the info as in progress; the progress value is not kept here.
            downloadInfo.setDownloadState(1);
        }
    };

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    public boolean addDownloadTask(DownloadInfo downloadInfo, Context context) {
        // One field for all tasks: each new task replaces the context that the listener uses.
        this.context = context;
        DownloadTask task = new DownloadTask(downloadInfo, context);
        tasks.put(downloadInfo.getId(), task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    public void delDownTask(DownloadInfo downloadInfo) {
        tasks.remove(downloadInfo.getId());
    }

    public DownloadFileListener getDownloadFileListener() {
        return downloadFileListener;
    }
}
