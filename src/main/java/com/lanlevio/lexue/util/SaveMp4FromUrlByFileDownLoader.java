/*
 * Downloads several URLs with FileDownloader, saving each to the outFile entry at the same index,
 * and reports the outcome to the page's peiyin function. All tasks share one listener that counts
 * completions in flag and sends '0' once the count reaches the number of URLs. Any pause, warning
 * or error sends '1', and each such event sends it again.
 */
package com.lanlevio.lexue.util;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

public class SaveMp4FromUrlByFileDownLoader {

    private WebView wv;
    private FileDownloadListener queueTarget;
    /**
     * Number of queued tasks, compared with flag to detect the last completion.
     */
    private int arrayLength;
    /**
     * Count of completed tasks, raised in completed.
     */
    private int flag = 0;
    private String videoName;

    public SaveMp4FromUrlByFileDownLoader(String[] inputUrl, String[] outFile, Context context, WebView wv) {
        this.wv = wv;
        queueTarget = initListener();
        arrayLength = inputUrl.length;
        // Takes the seventh "/"-separated part of the first output path: "/a/b/c/d/e/f/g" splits
        // into "", a, b, c, d, e, f, g, giving "f". A path with fewer parts throws
        // ArrayIndexOutOfBoundsException.
        videoName = outFile[0].split("/")[6];
        Log.e("videoName", videoName);

        // setup must run before getImpl is used.
        FileDownloader.setup(context);
        for (int i = 0; i < inputUrl.length; i++) {
            Log.e("inputUrl", "" + inputUrl[i]);
            // Each task joins the queue bound to queueTarget without starting; outFile needs at
            // least as many entries as inputUrl.
            FileDownloader.getImpl().create(inputUrl[i])
                    .setPath(outFile[i])
                    .setListener(queueTarget)
                    .asInQueueTask()
                    .enqueue();
        }
        // Passing true runs the queue serially, so downloads go one after another in array order.
        FileDownloader.getImpl().start(queueTarget, true);
    }

    public FileDownloadListener initListener() {
        FileDownloadListener queueTarget = new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Log.e("pending from totalBytes", "" + totalBytes);
                Log.e("pending from soFarBytes", "" + soFarBytes);
            }

            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                Log.e("connected", "connected");
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Log.e("progress--", "" + soFarBytes * 1.0 / totalBytes);
            }

            @Override
            protected void blockComplete(BaseDownloadTask task) {
                Log.e("blockComplete", "blockComplete");
            }

            @Override
            protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
                Log.e("retry", "retry");
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                Log.e("completed", "finish");
                flag++;
                Log.e("flag", "finish" + flag);
                // peiyin('0') is sent once every URL's download has completed.
                if (flag == arrayLength) {
                    downloadResultToJs(0);
                }
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Log.e("down load paused", "paused");
                // Pause, warn and error all report 1.
                downloadResultToJs(1);
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                Log.e("down load error", "" + e);
                downloadResultToJs(1);
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                Log.e("down load warn", "");
                downloadResultToJs(1);
            }
        };
        return queueTarget;
    }

    /**
     * loadUrl is posted to the WebView's thread, and the page receives peiyin('0') or peiyin('1').
     */
    private void downloadResultToJs(final int result) {
        wv.post(new Runnable() {
            @Override
            public void run() {
                Log.e("result", "" + result);
                wv.loadUrl("javascript:peiyin('" + result + "')");
            }
        });
    }
}
