/*
 * Downloads one file described by a DownloadInfo on a background thread, resuming from the bytes
 * already on disk where the server allows it. doInBackground first checks a saved total length
 * against the local file, then opens a probe connection through getLenConnection (following up to
 * two 302 redirects) to learn the size and the final URL. It then issues a ranged GET to that URL
 * and writes through a RandomAccessFile, updating the DownloadInfo and reporting progress to the
 * DownloadManager listener and the optional Handler. Failures are stored on the DownloadInfo
 * rather than thrown, and onPostExecute reads that stored exception to report success or failure,
 * then removes the task from DownloadManager.
 */
package com.dranero.reward.network.down;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.dranero.reward.manager.ADManager;
import com.dranero.reward.util.EmarLogger;
import com.dranero.reward.util.ShareUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 文件下载任务的线程。使用 {@link RandomAccessFile} 非顺序的存储文件。
 */
class DownloadTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "DownLoadTask";
    /**
     * 下载信息实体。
     */
    public DownloadInfo downLoadInfo;
    /**
     * Used both for the saved-length preferences in doInBackground and for the failure Toast in
     * onPostExecute.
     */
    private Context context;
    /**
     * Optional; every Handler message is skipped when it is null.
     */
    private Handler handler;

    /**
     * Creates a task that reports only through the DownloadManager listener, because no Handler is
     * given.
     */
    public DownloadTask(DownloadInfo downLoadInfo, Context context) {
        this(downLoadInfo, context, null);
    }

    /**
     * 构造方法。初始化下载信息。
     *
     * @param downLoadInfo 下载信息。{@link DownloadInfo}
     */
    public DownloadTask(DownloadInfo downLoadInfo, Context context, Handler handler) {
        this.handler = handler;
        // Throws NullPointerException with this message, so a task never exists without download
        // info.
        Objects.requireNonNull(downLoadInfo, "downloadInfo cannot be null");
        this.downLoadInfo = downLoadInfo;
        this.context = context;
    }

    public static int time = 0;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void result) {
        // Success and failure are reported only while a listener is registered, but the task is
        // always removed from DownloadManager afterwards.
        if (DownloadManager.getInstance().getDownloadFileListener() != null) {
            // A null exception means doInBackground finished without recording a failure, which
            // includes the early return for an already complete file.
            if (downLoadInfo.getException() == null) {
                EmarLogger.d(TAG, "下载正常完成");
                DownloadManager.getInstance().getDownloadFileListener().notifyDownloadFinish(downLoadInfo);
                if (handler != null) {
                    //下载完成
                    Message message = new Message();
                    // 10 is sent on completion and 11 on failure; progress uses 13 and an already
                    // complete file uses 12.
                    message.what = 10;
                    handler.sendMessage(message);
                }
            } else {
                // The failure Handler message and the Toast both depend on a Context, so a task
                // built without one sends neither.
                if (this.context != null) {
                    if (handler != null) {
                        //下载失败
                        Message message = new Message();
                        message.what = 11;
                        handler.sendMessage(message);
                    }
                    Toast.makeText(context, downLoadInfo.getName() + " 下载异常", Toast.LENGTH_SHORT).show();
                }
                EmarLogger.d(TAG, "下载出现异常" + downLoadInfo.getException().toString());
                DownloadManager.getInstance().getDownloadFileListener().notifyDownloadError(downLoadInfo);
            }
        }
        // 删除带删除的Task
        DownloadManager.getInstance().delDownTask(downLoadInfo);
        super.onPostExecute(result);
    }

    /**
     * Every error path stores an exception on downLoadInfo and returns null, so onPostExecute only
     * has to check getException.
     */
    @Override
    protected Void doInBackground(Void... params) {

        URL url;
        HttpURLConnection conn = null;
        RandomAccessFile raf = null;
        BufferedInputStream bis = null;
        HttpURLConnection lconn = null;

        try {
            //文件在本地的存储路径
            File outFile = new File(downLoadInfo.getDestination(), downLoadInfo.getFileName());

            // Creates any missing directories of the destination so that createNewFile below can
            // succeed.
            File parent = outFile.getParentFile();
            if (!parent.exists())
                parent.mkdirs();

            if (!outFile.exists()) {
                outFile.createNewFile();
            } else {
                // The total length saved by an earlier run under the file name; the default
                // returned when nothing is saved is decided by ShareUtils.
                long flagLength = ShareUtils.getLong(context, downLoadInfo.getFileName(), "sdkShareDownInfo");
                long fileLength = outFile.length();
                // For example, a saved 1000 and a 1000-byte file skip the network entirely and
                // report completion.
                if (flagLength == fileLength) {
                    return null;
                }
            }

            String sURL = downLoadInfo.getUrl();
            // A malformed address throws MalformedURLException here and is recorded as the
            // failure.
            url = new URL(sURL);
            String path = url.getPath();
            // 对非法字符进行编码
            String gURL = getEncodedUrl(url, sURL);
            //本地文件已经存储大小
            long localLength = outFile.length();

            // A plain GET is used only to read the status, length and final URL; its body is never
            // read.
            lconn = getLenConnection(gURL);


            // Only HTTP 302 is followed here, at most two more hops; a missing Location header
            // leaves the 302 connection in place, so the status check below records it as a
            // failure.
            if (lconn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) { //第一次请求结果为重定向
                String newUrl = lconn.getHeaderField("Location");
                if (!TextUtils.isEmpty(newUrl)) {
                    lconn.disconnect();
                    lconn = getLenConnection(newUrl);

                    if (lconn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                        String newUrl1 = lconn.getHeaderField("Location");
                        if (!TextUtils.isEmpty(newUrl1)) {
                            lconn.disconnect();
                            lconn = getLenConnection(newUrl1);
                        }
                    }
                } else {
                    EmarLogger.d(TAG, "第二次重定向地址未找到");
                }
            }

            if (lconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Takes the larger of the server length and the expected resource size, e.g. 800
                // vs 1000 gives 1000; an unknown length reported as -1 with a size of 0 gives -1,
                // which fails the check below.
                if (lconn.getContentLength() >= downLoadInfo.getResourceSize()) {
                    downLoadInfo.setTotalBytes(lconn.getContentLength());
                } else {
                    downLoadInfo.setTotalBytes(downLoadInfo.getResourceSize());
                }

                // Saving the total here lets a later run's early check treat an equal-length local
                // file as complete.
                ShareUtils.putLong(context, downLoadInfo.getFileName(), downLoadInfo.getTotalBytes(), "sdkShareDownInfo");

                //重定向后的最终地址
                String curGurl = lconn.getURL().toString();
                // The probe's final URL, after any redirects it followed itself, is reused so the
                // data request skips the redirect chain.
                lconn.disconnect();

                if (downLoadInfo.getTotalBytes() > 0) {
                    // An equal local length means the file is already whole, and no data request
                    // is made.
                    if (localLength != downLoadInfo.getTotalBytes()) {
                        raf = new RandomAccessFile(outFile, "rw");

                        url = new URL(curGurl);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setDoInput(true);
                        conn.setConnectTimeout(5000);
                        conn.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
                        conn.setRequestProperty("Accept-Language", "zh-CN");
                        // The Referer is the path of the original URL, not a full address.
                        conn.setRequestProperty("Referer", path);
                        conn.setRequestProperty("Charset", "UTF-8");
                        conn.setRequestProperty("User-Agent", ADManager.getInstance().getUserAgent());
                        conn.setRequestProperty("Connection", "Keep-Alive");
                        // Asks the server for bytes from localLength to the end, e.g. bytes=400-
                        // when 400 bytes are already on disk.
                        conn.setRequestProperty("RANGE", "bytes=" + localLength + "-");

                        InputStream input = conn.getInputStream();
                        // Any status other than 206 means the whole body is arriving, so writing
                        // restarts at offset 0 and overwrites the existing bytes.
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) { // 服务器不支持断点续传，从头写入完整内容
                            localLength = 0;
                        }
                        bis = new BufferedInputStream(input);

                        int len;
                        byte[] buffer = new byte[1024];
                        // Positions the file pointer at the resume offset so the new bytes follow
                        // those already stored.
                        raf.seek(localLength);

                        downLoadInfo.setCurrentBytes(localLength);
                        downLoadInfo.setPercentage(((double) localLength / downLoadInfo.getTotalBytes()));

                        // Reads in 1024-byte chunks until end of stream; the current bytes, the
                        // fraction and a listener callback are updated after every chunk.
                        while ((len = bis.read(buffer)) != -1) {
                            raf.write(buffer, 0, len);
                            localLength += len;

                            downLoadInfo.setCurrentBytes(localLength);
                            downLoadInfo.setPercentage(((double) localLength / downLoadInfo.getTotalBytes()));

                            //回调下载进度
                            DownloadManager.getInstance().getDownloadFileListener().notifyDownloading(downLoadInfo,
                                    ((float) localLength / downLoadInfo.getTotalBytes()));
                            if (handler != null) {
                                // The ratio can exceed 1 when more bytes arrive than the total,
                                // e.g. 1200 of 1000 gives 1.2; it is capped at 1 only before a
                                // Handler message.
                                if (downLoadInfo.getPercentage() > 1) {
                                    downLoadInfo.setPercentage(1);
                                }
                                Message message = new Message();
                                message.obj = String.valueOf(downLoadInfo.getPercentage());
                                message.what = 13;
                                handler.sendMessage(message);
                            }
                        }
                    } else {
                        //回调下载进度
                        downLoadInfo.setCurrentBytes(localLength);
                        downLoadInfo.setPercentage(((double) localLength / downLoadInfo.getTotalBytes()));
                        // Reports a fraction of 1 without downloading, since the local file
                        // already matches the total.
                        DownloadManager.getInstance().getDownloadFileListener().notifyDownloading(downLoadInfo, 1);
                        if (handler != null) {
                            if (downLoadInfo.getPercentage() > 1) {
                                downLoadInfo.setPercentage(1);
                            }
                            Message message = new Message();
                            message.what = 12;
                            handler.sendMessage(message);
                        }
                    }
                } else {
                    EmarLogger.d(TAG, "下载的文件总大小为0，出现错误");
                    // This is recorded as an IOException so onPostExecute follows the failure
                    // path.
                    downLoadInfo.setException(new IOException("下载的文件总大小为0"));
                }
            } else {
                EmarLogger.d(TAG, "获取文件大小的装备吗不是200，状态吗为：" + lconn.getResponseCode());
                // The final probe status, such as 404 or an unresolved 302, becomes the failure
                // message.
                downLoadInfo.setException(new IOException("HTTP " + lconn.getResponseCode()));
            }
        } catch (MalformedURLException e) {
            downLoadInfo.setException(e);
        } catch (Exception e) {
            // Any other exception, including I/O and runtime errors, is recorded instead of
            // thrown.
            downLoadInfo.setException(e);
        } finally {
            // Closes the streams and disconnects both connections on every exit path, including
            // the early return.
            if (null != bis) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != raf) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (lconn != null) {
                lconn.disconnect();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Rebuilds the URL from protocol, host, optional port, the percent-encoded path and the query;
     * user info and any fragment are not carried into the rebuilt string.
     */
    private String getEncodedUrl(URL url, String sURL) throws MalformedURLException, UnsupportedEncodingException {
        String gURL;
        String protocol = url.getProtocol();
        String host = url.getHost();
        int port = url.getPort();
        String file = url.getPath();

        // With the platform's default encoding, a path holding any character that encodes to more
        // than one byte yields more bytes than chars; a pure ASCII path yields equal counts.
        boolean nonAscii = file.getBytes().length != file.length();

        if (nonAscii) {
            // 对非法字符进行编码
            gURL = protocol + "://" + host
                    + (port == -1 ? "" : ":" + port)
                    + URLEncoder.encode(file, "UTF-8").replaceAll("\\+", "%20").replaceAll("%2F", "/")
                    + (url.getQuery() == null ? "" : "?" + url.getQuery());
        } else {
            // An ASCII-only path is returned unchanged, even if it holds spaces.
            gURL = sURL;
        }
        return gURL;
    }

    /**
     * Opens and connects a GET with the shared headers, logs all response headers and the status,
     * and hands the open connection to the caller, which must disconnect it.
     */
    private static HttpURLConnection getLenConnection(String gURL) throws IOException {
        // 进行远端连接
        HttpURLConnection lconn = (HttpURLConnection) new URL(gURL)
                .openConnection();

        lconn.setConnectTimeout(5000);
        lconn.setRequestMethod("GET");
        lconn.setRequestProperty("Accept",
                "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
        lconn.setRequestProperty("Accept-Language", "zh-CN");
        lconn.setRequestProperty("Referer", gURL);
        lconn.setRequestProperty("Charset", "UTF-8");
        lconn.setRequestProperty("User-Agent", ADManager.getInstance().getUserAgent());
        lconn.setRequestProperty("Connection", "Keep-Alive");
        // Connects eagerly so the headers are available for logging right away.
        lconn.connect();
        EmarLogger.d(TAG, "准备打印头信息");
        printResponseHeader(lconn);
        EmarLogger.d(TAG, "链接的状态吗为：" + lconn.getResponseCode());
        return lconn;
    }

    /**
     * 获取链接http的链接头的返回参数。并存储在 {@link Map} 中。
     *
     * @param http HTTP网络链接。 {@link HttpURLConnection}
     * @return 链接头的信息参数。
     */
    public static Map<String, String> getHttpResponseHeader(HttpURLConnection http) {
        // Keeps headers in arrival order; a repeated header name keeps only its last value.
        Map<String, String> header = new LinkedHashMap<>();
        // Walks header indexes until the first null value; index 0 on HttpURLConnection is the
        // status line, whose key is null.
        for (int i = 0; ; i++) {
            String fieldValue = http.getHeaderField(i);
            if (fieldValue == null)
                break;
            header.put(http.getHeaderFieldKey(i), fieldValue);
        }
        return header;
    }

    /**
     * 读取HTTP链接中的头信息。
     *
     * @param http HTTP网络链接。 {@link HttpURLConnection}
     */
    public static void printResponseHeader(HttpURLConnection http) {
        Map<String, String> header = getHttpResponseHeader(http);
        for (Map.Entry<String, String> entry : header.entrySet()) {
            // A null key, as for the status line, is printed as the bare value.
            String key = entry.getKey() != null ? entry.getKey() + ":" : "";
            EmarLogger.d(TAG, key + entry.getValue());
        }
    }

}
