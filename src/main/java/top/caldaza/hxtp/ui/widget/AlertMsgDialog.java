/*
 * Builds and immediately shows a one-button message dialog with a custom layout, then returns it
 * to the caller. Every public overload goes through create, which shows the dialog, installs the
 * layout, fills the message and wires the confirm button. The overload then adjusts the title, and
 * in two of them the button text, on the already-shown window. Tapping confirm runs the optional
 * callback and then dismisses; leaving by back or outside touch, when cancelable, never calls it.
 */
package top.caldaza.hxtp.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import top.caldaza.hxtp.R;

public class AlertMsgDialog {
    public interface CallBack {
        void onConfirm();
    }
    /**
     * Always cancelable; keeps the layout's default confirm text and hides the title row.
     */
    public static AlertDialog showDialog(Context context, String msg, CallBack back) {
        AlertDialog dialog = create(context, msg, back, true);
        TextView title = dialog.findViewById(R.id.title);
        title.setVisibility(View.GONE);
        return dialog;
    }
    public static AlertDialog showDialog(Context context, String msg,String confirmText, boolean cancelable, CallBack back) {
        AlertDialog dialog = create(context, msg, back, cancelable);
        TextView confirm = dialog.findViewById(R.id.confirm);
        confirm.setText(confirmText);
        TextView title = dialog.findViewById(R.id.title);
        title.setVisibility(View.GONE);

        return dialog;
    }
    /**
     * The only overload that keeps the title visible and sets its text.
     */
    public static AlertDialog showDialog(Context context,String title, String msg,String confirmText, boolean cancelable, CallBack back) {
        AlertDialog dialog = create(context, msg, back, cancelable);
        TextView confirm = dialog.findViewById(R.id.confirm);
        confirm.setText(confirmText);
        TextView titleTV = dialog.findViewById(R.id.title);
        titleTV.setText(title);
        return dialog;
    }
    private static AlertDialog create(Context context, String msg, CallBack cb, boolean cancelable){
        AlertDialog mAlertDialog = new AlertDialog.Builder(context, R.style.alertMsgDialog).create();
        // show() runs before the layout is set because an AlertDialog installs its default content
        // when first shown; setting the custom layout afterwards replaces that default instead of
        // being overwritten by it, and it lets findViewById reach the custom views.
        mAlertDialog.show();
        mAlertDialog.setCancelable(cancelable);
        Window window = mAlertDialog.getWindow();
        window.setContentView(R.layout.common_alert_dialog);
        //设置弹出窗大小
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        TextView msgET = window.findViewById(R.id.msg);
        msgET.setText(msg);
        window.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null callback is allowed; the dialog still closes.
                if(cb!=null)cb.onConfirm();
                mAlertDialog.dismiss();
            }
        });
        return mAlertDialog;
    }
}
