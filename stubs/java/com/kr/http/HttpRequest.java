// Stand-in for the maker's library class com.kr.http.HttpRequest: plain HTTP off the main thread
// (parameters in the query for GET, a form body for POST, the user's token in header "token"),
// the JSON answer handed back on the main thread.
package com.kr.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.kr.common.appData.AppDataFactory;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpRequest {

    private static final String TAG = "HttpRequest";

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });

    private static final Map<String, Long> LAST_ASKED = new HashMap<String, Long>();

    public static void get(String url, HttpEncryptRequestParams params, HttpCallBack callBack) {
        send("GET", url, params, callBack);
    }

    public static void post(String url, HttpEncryptRequestParams params, HttpCallBack callBack) {
        send("POST", url, params, callBack);
    }

    /** True when url was asked within the last windowMs; otherwise records now and answers false. */
    public static synchronized boolean isReqFreq(String url, long windowMs) {
        long now = System.currentTimeMillis();
        Long last = LAST_ASKED.get(url);
        if (last != null && now - last < windowMs) {
            return true;
        }
        LAST_ASKED.put(url, now);
        return false;
    }

    private static void send(final String method, final String url, final HttpEncryptRequestParams params,
                             final HttpCallBack callBack) {
        final String token = AppDataFactory.getInstance().getUserToken();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                try {
                    json = fetch(method, url, params, token);
                } catch (Exception e) {
                    Log.e(TAG, method + " " + url + " failed: " + e);
                }
                final JSONObject result = json;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            callBack.onFailure();
                        } else {
                            callBack.onSuccess(result);
                        }
                    }
                });
            }
        });
    }

    private static JSONObject fetch(String method, String url, HttpEncryptRequestParams params, String token)
            throws Exception {
        String query = params == null ? "" : params.toQuery();
        String address = url;
        if ("GET".equals(method) && query.length() > 0) {
            address += (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            if (token != null && token.length() > 0) {
                conn.setRequestProperty("token", token);
            }
            if ("POST".equals(method)) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            if (status >= 400) {
                Log.e(TAG, method + " " + url + " answered " + status);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            in.close();
            return new JSONObject(buf.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }
}
