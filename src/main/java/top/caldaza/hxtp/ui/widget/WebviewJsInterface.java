package top.caldaza.hxtp.ui.widget;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

/**
 * The "KRSC" object WebviewActivity gives its pages. Its methods are called off the UI thread,
 * so each one hands its work to the activity's UI thread.
 */
public class WebviewJsInterface {

    private WebviewActivity activity;

    public WebviewJsInterface(WebviewActivity activity) {
        this.activity = activity;
    }

    /**
     * 协议页签名完成：签名(base64)返回给打开此页的界面，并关闭此页
     */
    @JavascriptInterface
    public void signResult(final String base64) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("base64", base64);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.closeActivity();
            }
        });
    }

    /**
     * 页面请求保存图片
     */
    @JavascriptInterface
    public void saveImage(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImgDownloadDialog.showDialog(activity, url);
            }
        });
    }
}
