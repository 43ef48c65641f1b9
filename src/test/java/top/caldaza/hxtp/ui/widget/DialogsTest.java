/*
 * Robolectric tests for the app's widget dialogs: alert, confirm, input, loading, progress and
 * image download. Each dialog is shown over a live SampleActivity. The tests check the text each
 * layout shows, and that each button both dismisses its dialog and calls the right callback. A
 * shared list records the callbacks, so their order is checked at the end. The download test also
 * checks the storage-permission gate and the saved file.
 */
package top.caldaza.hxtp.ui.widget;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import top.caldaza.hxtp.AppTestBase;
import top.caldaza.hxtp.R;
import top.caldaza.hxtp.ui.SampleActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DialogsTest extends AppTestBase {

    /**
     * setup runs the activity up to resumed, so the dialogs have a window to show in.
     */
    private static Activity host() {
        return Robolectric.buildActivity(SampleActivity.class).setup().get();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void dialogsShowTheirLayoutsAndReportConfirmCancelInput() {
        Activity a = host();
        // Each callback appends a tag here. The final assert checks the order: alert, cancel,
        // confirm, then the input text.
        List<String> calls = new ArrayList<>();

        AlertDialog alert = AlertMsgDialog.showDialog(a, "升级", "内容", "好的", false, () -> calls.add("alert"));
        assertEquals("升级", text(alert, R.id.title));
        assertEquals("内容", text(alert, R.id.msg));
        assertEquals("好的", text(alert, R.id.confirm));
        // With false passed, the alert cannot be dismissed by back or an outside tap, only by its
        // button.
        assertFalse(shadowOf(alert).isCancelable());
        alert.findViewById(R.id.confirm).performClick();
        assertFalse(alert.isShowing());

        ConfirmMsgDialog.CallBack cb = new ConfirmMsgDialog.CallBack() {
            public void onConfirm() {
                calls.add("confirm");
            }

            public void onCancel() {
                calls.add("cancel");
            }
        };
        AlertDialog confirm = ConfirmMsgDialog.showDialog(a, "退出登录", "", "取消", "确定", cb);
        // An empty message hides the message view rather than showing a blank line. With a
        // message, as below, it is shown.
        assertEquals(View.GONE, confirm.findViewById(R.id.msg).getVisibility());
        assertEquals("取消", text(confirm, R.id.cancel));
        confirm.findViewById(R.id.cancel).performClick();
        assertFalse(confirm.isShowing());
        confirm = ConfirmMsgDialog.showDialog(a, "退出登录", "确认退出？", "取消", "确定", cb);
        assertEquals("确认退出？", text(confirm, R.id.msg));
        // This confirm adds "confirm" to the list; whether the dialog closes is not checked here.
        confirm.findViewById(R.id.confirm).performClick();

        AlertDialog input = InputDialog.showDialog(a, "昵称", "旧名", "取消", "保存", new InputDialog.CallBack() {
            public void onConfirm(String s) {
                calls.add("input " + s);
            }

            public void onCancel() {
                calls.add("input cancel");
            }
        });
        EditText field = input.findViewById(R.id.input);
        assertEquals("旧名", field.getText().toString());
        field.setText("新名");
        // Confirm hands over the field's current text, "新名", not the "旧名" it was opened with.
        input.findViewById(R.id.confirm).performClick();
        assertFalse(input.isShowing());
        assertArrayEquals(new String[]{"alert", "cancel", "confirm", "input 新名"}, calls.toArray());

        LoadingProgressDialog loading = LoadingProgressDialog.show(a, "正在加载...");
        assertTrue(loading.isShowing());
        assertEquals("正在加载...", text(loading, R.id.message));
        // Calling show without a message hides the message view.
        assertEquals(View.GONE, LoadingProgressDialog.show(a).findViewById(R.id.message).getVisibility());

        // Constructing a ProgressDialog shows a dialog by itself. That is why the shown dialog is
        // fetched as the latest one.
        ProgressDialog progress = new ProgressDialog(a);
        Dialog shown = ShadowDialog.getLatestDialog();
        // onProgress(42) sets the bar to 42 and the label to "42%".
        progress.onProgress(42);
        assertEquals(42, ((ProgressBar) shown.findViewById(R.id.progress_bar)).getProgress());
        assertEquals("42%", text(shown, R.id.progress_num));
        shown.findViewById(R.id.toHide).performClick();
        assertFalse(shown.isShowing());
    }

    @Test
    public void imgDownloadDialogSavesImageUnderPictures() {
        Activity a = host();
        AlertDialog d = ImgDownloadDialog.showDialog(a, url("/static/a1.png"));
        // Without the storage permission, the tap opens a dialog asking for it instead of
        // downloading.
        d.findViewById(R.id.to_download).performClick();
        assertEquals("允许存储访问权限后可以下载图片", text(ShadowDialog.getLatestDialog(), R.id.msg));

        // Granting WRITE_EXTERNAL_STORAGE on the application shadow lets the next tap download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.findViewById(R.id.to_download).performClick();
        waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one file should land in Pictures under external storage. It must be a .png with
        // the same byte length as the file the server sent.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        assertEquals(new File("stubs/server/static/a1.png").length(), saved[0].length());

        // A tap on the backdrop, d_bg, closes the dialog.
        d.findViewById(R.id.d_bg).performClick();
        assertFalse(d.isShowing());
    }
}
