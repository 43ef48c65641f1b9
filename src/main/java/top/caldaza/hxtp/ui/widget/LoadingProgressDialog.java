/*
 * Provides a centered, dimmed loading dialog with an optional message line. Every public static
 * show overload funnels into the private four-argument show. That method inflates the layout,
 * hides an empty message, applies cancelability and window settings, and displays the dialog
 * before returning it. Callers may later change the text through setMessage.
 */
package top.caldaza.hxtp.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import top.caldaza.hxtp.R;

public class LoadingProgressDialog extends Dialog {

    public LoadingProgressDialog(Context context) {
        super(context);
    }

    public LoadingProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * [Summary] setMessage 提示内容
     *
     * message
     */
    public void setMessage(CharSequence message) {
        // Null or empty text is ignored, leaving the current text and visibility unchanged;
        // otherwise the view is made visible in case show hid it.
        if (message != null && message.length() > 0) {
            findViewById(R.id.message).setVisibility(View.VISIBLE);
            TextView txt = findViewById(R.id.message);
            txt.setText(message);
            txt.invalidate();
        }
    }

    private static LoadingProgressDialog show(Context context, CharSequence message,
                                              boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        LoadingProgressDialog dialog = new LoadingProgressDialog(context, R.style.LoadingDialog);
        dialog.setTitle("");
        dialog.setContentView(R.layout.common_progress_dialog);
        if (message == null || message.length() == 0) {
            // 无提示内容时隐藏
            dialog.findViewById(R.id.message).setVisibility(View.GONE);
        } else {
            TextView txt = dialog.findViewById(R.id.message);
            txt.setText(message);
        }
        // 返回键是否可取消
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        // getAttributes returns the window's live parameters, so this gravity and the dimAmount
        // below are applied together by setAttributes.
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;// 居中显示

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.3f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        return dialog;
    }

    public static LoadingProgressDialog show(Context context, CharSequence message,
                                             boolean cancelable) {
        return show(context, message, cancelable, null);
    }
    /**
     * This overload and the no-argument one are never back-cancelable; only the three-argument
     * overload lets the caller choose.
     */
    public static LoadingProgressDialog show(final Context context, CharSequence message) {
        return show(context, message, false, null);
    }
    public static LoadingProgressDialog show(final Context context) {
        return show(context, "", false, null);
    }

}
