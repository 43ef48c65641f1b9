/*
 * Shows a GIF in a GifImageView from a cache-dir file named after the key. If that file is
 * missing, it is first fetched through HttpDownload and shown from the success callback. A failed
 * download leaves the view as it was.
 */
package top.caldaza.hxtp.util;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * <p>Description:GIF按key缓存在cache目录，没有时先下载，再显示</p>
 */

public class GifLoadUtil {

    public static void download(final GifImageView view, String url, String key) {
        // The key alone names the file, so a later call with the same key but another url reuses
        // the cached GIF without downloading.
        final File file = new File(view.getContext().getCacheDir(), key + ".gif");
        if (file.exists()) {
            show(view, file);
            return;
        }
        HttpDownload.download(url, file, new HttpDownload.CallBack() {
            @Override
            public void onSuccess() {
                show(view, file);
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onProgress(int progress) {
            }
        });
    }

    private static void show(GifImageView view, File file) {
        try {
            view.setImageDrawable(new GifDrawable(file));
        } catch (Throwable e) {
            // 无法解码时不显示
            e.printStackTrace();
        }
    }
}
