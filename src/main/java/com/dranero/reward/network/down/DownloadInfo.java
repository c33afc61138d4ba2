/*
 * Holds one download's request, progress and outcome for the download classes to share. Each
 * instance takes its id from a process-wide counter, and DownloadManager keys its task table by
 * that id. So two infos never clash, even for the same url.
 */
package com.dranero.reward.network.down;

import java.util.concurrent.atomic.AtomicLong;

public class DownloadInfo {

    private static final AtomicLong nextId = new AtomicLong();

    /**
     * Ids start at 1 and go up by one per instance; the AtomicLong keeps this correct across
     * threads.
     */
    private final long id = nextId.incrementAndGet();
    private String url;
    private String name;
    private String fileName;
    private String destination;
    private DownloadFinishNotifyListener notifyListener;
    /**
     * The shown code sets only the value 1, from DownloadManager's progress callback.
     */
    private int downloadState;
    private Exception exception;
    private long resourceSize;
    private long totalBytes;
    private long currentBytes;
    private double percentage;
    private boolean rewardVideoDownload;

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public DownloadFinishNotifyListener getNotifyListener() {
        return notifyListener;
    }

    public void setNotifyListener(DownloadFinishNotifyListener notifyListener) {
        this.notifyListener = notifyListener;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public long getResourceSize() {
        return resourceSize;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public int getPercent() {
        // Reads percentage as a fraction and truncates: 0.456 gives 45, and 0.999 gives 99.
        return (int) (percentage * 100);
    }

    public boolean isRewardVideoDownload() {
        return rewardVideoDownload;
    }
}
