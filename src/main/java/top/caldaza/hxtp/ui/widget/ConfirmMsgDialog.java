/*
 * Shows a two-button confirm/cancel dialog with a custom layout and returns it already on screen.
 * Both public overloads delegate to create, and only the second changes cancelability afterwards,
 * so the first keeps AlertDialog's default of being cancelable. Each button runs its callback, if
 * there is one, before dismissing. A back-press or outside-touch cancel calls neither callback.
 */
package top.caldaza.hxtp.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.kr.util.StringUtil;

import top.caldaza.hxtp.R;

public class ConfirmMsgDialog {
    public interface CallBack {
        void onConfirm();
        void onCancel();
    }
    public static AlertDialog showDialog(Context context, String title, String msg, String cancelText,String confirmText, CallBack back) {
        return create(context, title,msg, cancelText,confirmText, back);
    }
    /**
     * setCancelable is applied after the dialog is already visible, and it still governs later
     * back presses and outside taps.
     */
    public static AlertDialog showDialog(Context context,String title, String msg, String cancelText,String confirmText, boolean cancelable, CallBack back) {
        AlertDialog dialog = create(context, title,msg, cancelText,confirmText, back);
        dialog.setCancelable(cancelable);
        return dialog;
    }
    private static AlertDialog create(Context context, String title, String msg, String cancelText, String confirmText, CallBack cb){
        AlertDialog mAlertDialog = new AlertDialog.Builder(context, R.style.alertMsgDialog).create();
        mAlertDialog.show();
        Window window = mAlertDialog.getWindow();
        window.setContentView(R.layout.common_confirm_dialog);
        //设置弹出窗大小
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        TextView msgTV = window.findViewById(R.id.msg);
        // An empty message hides the whole message view, so a title-only dialog has no blank gap;
        // any earlier text is cleared too.
        if( StringUtil.isEmpty(msg)) {
            msgTV.setText("");
            msgTV.setVisibility(View.GONE);
        }else {
            msgTV.setText(msg);
            msgTV.setVisibility(View.VISIBLE);
        }
        // The same local is reused for the title, cancel and confirm views, and each lookup
        // replaces the previous reference.
        msgTV = window.findViewById(R.id.title);
        msgTV.setText(title);
        msgTV = window.findViewById(R.id.cancel);
        msgTV.setText(cancelText);
        msgTV = window.findViewById(R.id.confirm);
        msgTV.setText(confirmText);
        window.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb!=null)cb.onConfirm();
                mAlertDialog.dismiss();
            }
        });
        window.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb!=null)cb.onCancel();
                mAlertDialog.dismiss();
            }
        });
        return mAlertDialog;
    }
}
