/*
 * A one-method callback told whether a download succeeded; since it has only one method, a lambda
 * can implement it.
 */
package com.dranero.reward.network.down;

public interface DownloadFinishNotifyListener {

    void notifyDownloadFinish(boolean success);
}
