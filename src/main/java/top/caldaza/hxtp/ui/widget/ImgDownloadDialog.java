/*
 * Shows a remote image in a preview dialog with a download button, and saves the image under the
 * shared Pictures folder when storage permission allows. Tapping the backdrop closes the preview.
 * On Android 6.0 and later, a missing write permission leads either to a runtime request or to a
 * prompt that opens the app's settings. Otherwise downloadImg starts the transfer behind a loading
 * dialog and, on success, asks the media scanner to index the new file.
 */
package top.caldaza.hxtp.ui.widget;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.kr.util.ImageLoadUtil;
import com.kr.util.StringUtil;
import com.kr.util.ToastUtil;

import java.io.File;

import top.caldaza.hxtp.R;
import top.caldaza.hxtp.util.HttpDownload;

public class ImgDownloadDialog {
    public static AlertDialog showDialog(Activity activityContext, final String url) {
        final AlertDialog mAlertDialog = new AlertDialog.Builder(activityContext, R.style.alertMsgDialog).create();
        mAlertDialog.show();
        mAlertDialog.setCancelable(true);
        Window window = mAlertDialog.getWindow();
        window.setContentView(R.layout.common_img_download_dialog);
        //设置弹出窗大小
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        ImageView img = window.findViewById(R.id.img);
        ImageLoadUtil.loadImage(url,img);
        window.findViewById(R.id.d_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlertDialog.dismiss();
            }
        });
        window.findViewById(R.id.to_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before API 23, storage permission is granted at install, so older devices always
                // take the download branch.
                if (ContextCompat.checkSelfPermission(activityContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The rationale check returns false both before the first request and after a
                    // permanent denial, so both cases take the settings prompt below; only a plain
                    // earlier denial asks again here.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Log.e("requestPermissions","申请写入权限");
                        // The result reaches the activity under request code 200, and nothing here
                        // starts the download, so the user taps again once permission is granted.
                        activityContext.requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                200);
                    } else {
                        Log.e("requestPermissions","提示手动打开授权");
                        AlertMsgDialog.showDialog(activityContext, "允许存储访问权限后可以下载图片", "去操作", true, new AlertMsgDialog.CallBack() {
                            @Override
                            public void onConfirm() {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.parse("package:" + activityContext.getPackageName());
                                intent.setData(uri);
                                activityContext.startActivityForResult(intent, 200);
                            }
                        });
                    }
                } else {
                    downloadImg(activityContext,url);
                }
            }
        });

        return mAlertDialog;
    }
    private static void downloadImg(Activity ac,String url){
        String ext = ".jpg";
        // Any ".png" after the first character selects png, including one in a query string. For
        // example, a URL ending "a.png?w=100" saves as .png, while ".jpeg" or no extension falls
        // back to .jpg.
        if(StringUtil.isNotEmpty(url) && url.lastIndexOf(".png")>0){
            ext = ".png";
        }
        final LoadingProgressDialog lpd = LoadingProgressDialog.show(ac,"",true);
        // The current time in milliseconds names the file, so successive downloads get different
        // names.
        String toFile = Environment.getExternalStorageDirectory().getPath()+"/Pictures/"+System.currentTimeMillis()+ext;
        Log.e("FILE",toFile);
        HttpDownload.download(url, new File(toFile), new HttpDownload.CallBack() {
            @Override
            public void onSuccess(){
                lpd.dismiss();
                ToastUtil.shortShow("下载完成");
                // The scan broadcast makes the new file appear in gallery apps.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(toFile)));
                ac.sendBroadcast(intent);
            }
            @Override
            public void onFailure(){
                ToastUtil.shortShow("下载失败，请重试。");
                lpd.dismiss();
            }
            @Override
            public void onProgress(int progress) {
                Log.e("DOWNLOAD","下载进度："+progress+"%");
            }
        });
    }

}
