/*
 * Provides a non-cancelable progress dialog with a percentage label, shown as soon as it is
 * constructed. Callers push values through onProgress and close it with dismiss.
 */
package top.caldaza.hxtp.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import top.caldaza.hxtp.R;

public class ProgressDialog implements View.OnClickListener {
    private AlertDialog mAlertDialog = null;
    private ProgressBar pb = null;
    private TextView pgn = null; // 或者用百分比，初始时为0%
    public ProgressDialog(Context context) {
        mAlertDialog = new AlertDialog.Builder(context, R.style.alertMsgDialog).create();
        mAlertDialog.show();
        mAlertDialog.setCancelable(false);
        Window window = mAlertDialog.getWindow();
        window.setContentView(R.layout.progress_dialog);
        // 进度条
        pb = window.findViewById(R.id.progress_bar);
        pgn = window.findViewById(R.id.progress_num); // 或者用百分比，初始时为0%
        window.findViewById(R.id.toHide).setOnClickListener(this);
    }

    public void dismiss(){
        mAlertDialog.dismiss();
    }
    public void onProgress(int progress) {
        pb.setProgress(progress);
        // The same value drives the label, so 42 shows "42%".
        pgn.setText(progress + "%");
    }

    @Override
    public void onClick(View view) {
        // hide keeps the dialog alive, so onProgress still updates it and dismiss is still needed
        // to close it for good.
        mAlertDialog.hide();
    }
}
