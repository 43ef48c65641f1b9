/*
 * Downloads a URL into a file on a new thread for each call and reports to a CallBack by posting
 * to the main looper, so every callback runs on the main thread in the order it was posted. Only a
 * 200 answer is written. Any IOException deletes the file and posts onFailure, and a connection
 * that was opened is disconnected in finally.
 */
package top.caldaza.hxtp.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <p>Description:下载文件，在子线程写入文件，回调在主线程</p>
 */

public class HttpDownload {

    /**
     * Bound to the main looper no matter which thread first loads the class, so every CallBack
     * method runs there.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void download(final String url, final File file, final CallBack cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    // Any other status, for example 404, goes to the catch below and is reported
                    // as failure with no file left.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                        throw new IOException("HTTP " + conn.getResponseCode());
                    // 进度按Content-Length计算，没有时不回调进度
                    long total = conn.getContentLength();
                    // Creates the target directory if needed; the result is not checked, so a
                    // directory that cannot be made shows up as the FileOutputStream's
                    // IOException.
                    file.getParentFile().mkdirs();
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        long done = 0;
                        int last = -1;
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                            done += len;
                            // Example: with total 200000, after 8192 bytes this gives 819200 /
                            // 200000 = 4. With no Content-Length (total -1), every chunk yields
                            // -1, which never exceeds last's initial -1, so nothing is posted.
                            final int progress = total > 0 ? (int) (done * 100 / total) : -1;
                            // Posts only when the percentage rises, so many small reads inside one
                            // percent step produce a single callback.
                            if (progress > last) {
                                last = progress;
                                HANDLER.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cb.onProgress(progress);
                                    }
                                });
                            }
                        }
                    }
                    // Posted after the try-with-resources has closed both streams, so onSuccess
                    // sees the complete file, and it is queued behind every progress post.
                    HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onSuccess();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    // 不留下不完整的文件
                    file.delete();
                    HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onFailure();
                        }
                    });
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Every method is invoked on the main thread through HANDLER; onProgress gets a percentage of
     * Content-Length and is not called when that length is unknown.
     */
    public interface CallBack {
        void onSuccess();

        void onFailure();

        void onProgress(int progress);
    }
}
