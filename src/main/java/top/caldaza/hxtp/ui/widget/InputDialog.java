/*
 * Shows a text-input dialog with a custom title and button labels, and hands the entered text to
 * the caller. Confirm passes the field's current text to onConfirm and cancel calls onCancel, and
 * both then dismiss. Closing by back or outside touch calls neither.
 */
package top.caldaza.hxtp.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.kr.util.StringUtil;

import top.caldaza.hxtp.R;

public class InputDialog {
    public interface CallBack {
        void onConfirm(String input);
        void onCancel();
    }

    public static AlertDialog showDialog(Context context, String title,String hint, String cancelText,String confirmText, CallBack cb) {

        AlertDialog mAlertDialog = new AlertDialog.Builder(context, R.style.alertMsgDialog).create();
        mAlertDialog.show();
        Window window = mAlertDialog.getWindow();
        window.setContentView(R.layout.common_input_dialog);
        //设置弹出窗大小
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // AlertDialog sets this flag when its own content has no text editor at creation. The
        // EditText arrives later with the custom layout, so clearing the flag lets the soft
        // keyboard open for it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        final EditText inputET = window.findViewById(R.id.input);
        // The hint argument becomes the field's real text, not a placeholder, so it is pre-filled
        // and comes back through onConfirm unless the user edits it.
        if(!StringUtil.isEmpty(hint))inputET.setText(hint);
        TextView TV = window.findViewById(R.id.title);
        TV.setText(title);
        TV = window.findViewById(R.id.cancel);
        TV.setText(cancelText);
        TV = window.findViewById(R.id.confirm);
        TV.setText(confirmText);
        window.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb != null) cb.onConfirm(inputET.getText().toString());
                mAlertDialog.dismiss();
            }
        });
        window.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb != null) cb.onCancel();
                mAlertDialog.dismiss();
            }
        });

        return mAlertDialog;
    }

}
