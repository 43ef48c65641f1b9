// Stand-in for the maker's library class com.kr.util.ImageLoadUtil: shows the placeholder, fetches
// the image off the main thread and sets it on the main thread, rounded where asked.
package com.kr.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoadUtil {

    private static final String TAG = "ImageLoadUtil";
    private static final int PLAIN = 0, CORNER = 1, CIRCLE = 2;

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });

    /** The last url asked for each view, so a reused list row keeps only its newest image. */
    private static final Map<ImageView, String> WANTED = new WeakHashMap<ImageView, String>();

    public static void loadImage(String url, ImageView iv) {
        load(url, iv, 0, PLAIN, 0);
    }

    public static void loadImage(String url, ImageView iv, int placeholder) {
        load(url, iv, placeholder, PLAIN, 0);
    }

    /** A round image, 2 * radius pixels across. */
    public static void loadCirImage(String url, ImageView iv, int radius) {
        load(url, iv, 0, CIRCLE, radius);
    }

    /** Corners rounded by radius view pixels. */
    public static void loadCornerImage(String url, ImageView iv, int placeholder, int radius) {
        load(url, iv, placeholder, CORNER, radius);
    }

    private static void load(final String url, final ImageView iv, int placeholder, final int shape, final int radius) {
        if (placeholder != 0) {
            iv.setImageResource(placeholder);
        }
        WANTED.put(iv, url);
        if (url == null || url.length() == 0) {
            return;
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = fetch(url);
                if (bmp == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!url.equals(WANTED.get(iv))) {
                            return;
                        }
                        if (shape == CIRCLE) {
                            iv.setImageBitmap(circle(bmp, radius));
                        } else if (shape == CORNER) {
                            float scale = iv.getWidth() > 0 ? bmp.getWidth() / (float) iv.getWidth() : 1f;
                            iv.setImageBitmap(corner(bmp, radius * scale));
                        } else {
                            iv.setImageBitmap(bmp);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            try {
                if (conn.getResponseCode() >= 400) {
                    return null;
                }
                InputStream in = conn.getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();
                return bmp;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "load " + url + " failed: " + e);
            return null;
        }
    }

    private static Bitmap corner(Bitmap src, float radius) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
        return out;
    }

    /** The centre square of src scaled to 2 * radius and cut to a circle. */
    private static Bitmap circle(Bitmap src, int radius) {
        int d = Math.max(2 * radius, 1);
        int side = Math.min(src.getWidth(), src.getHeight());
        float scale = d / (float) Math.max(side, 1);
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.preTranslate(-(src.getWidth() - side) / 2f, -(src.getHeight() - side) / 2f);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(m);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        Bitmap out = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawCircle(d / 2f, d / 2f, d / 2f, paint);
        return out;
    }
}
