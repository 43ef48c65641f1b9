/*
 * Shows the stored BC_ADDRESS value and lets the user copy either it or the value stored under
 * BC_PK to the system clipboard. Both values come from UserSPManager; the BC_PK value is read only
 * when its copy view is tapped, and if it is empty a dialog is shown instead of copying.
 */
package top.caldaza.hxtp.ui.my;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.kr.util.StringUtil;
import com.kr.util.ToastUtil;

import top.caldaza.hxtp.R;
import top.caldaza.hxtp.sp.UserSPManager;
import top.caldaza.hxtp.ui.BaseActivity;
import top.caldaza.hxtp.ui.widget.AlertMsgDialog;

public class BlockchainInfoActivity extends BaseActivity implements View.OnClickListener {
    private TextView addrTV;
    private TextView copyAddrTV;
    private TextView copyMYTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blockchain_info);
        initView();
    }

    private void initView() {
        findViewById(R.id.to_back).setOnClickListener(this);

        addrTV = findViewById(R.id.bc_address);
        addrTV.setText(UserSPManager.getVlaueByKey(UserSPManager.BC_ADDRESS));

        copyAddrTV = findViewById(R.id.copy_address);
        copyAddrTV.setOnClickListener(this);

        copyMYTV = findViewById(R.id.copy_my);
        copyMYTV.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.copy_address:
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The address is read from UserSPManager again rather than taken from addrTV, so
                // the clipboard gets the value stored at the moment of the tap.
                ClipData address = ClipData.newPlainText("address", UserSPManager.getVlaueByKey(UserSPManager.BC_ADDRESS));
                clipboardManager.setPrimaryClip(address);
                ToastUtil.shortShow("地址复制成功");
                break;
            case R.id.copy_my:
                String pk = UserSPManager.getVlaueByKey(UserSPManager.BC_PK);
                // An empty or missing BC_PK value stops the copy: the dialog explains why, and the
                // break leaves the clipboard untouched.
                if (StringUtil.isEmpty(pk)){
                    AlertMsgDialog.showDialog(this, "复制失败，由于您重新登录，APP不再能获取您的密钥。", null);
                    break;
                }
                ClipboardManager clipboardManager2 = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData pkClip = ClipData.newPlainText("address", pk);
                clipboardManager2.setPrimaryClip(pkClip);
                ToastUtil.shortShow("密钥复制成功");
                break;
            case R.id.to_back:
                closeActivity();
                break;
        }
    }
}
