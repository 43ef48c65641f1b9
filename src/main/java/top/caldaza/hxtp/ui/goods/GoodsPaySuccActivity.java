/*
 * Shows a fixed payment-result layout whose only exit is the back button, because the hardware
 * back key is swallowed.
 */
package top.caldaza.hxtp.ui.goods;

import android.os.Bundle;
import android.view.View;

import top.caldaza.hxtp.R;
import top.caldaza.hxtp.ui.BaseActivity;

public class GoodsPaySuccActivity extends BaseActivity implements View.OnClickListener {

    public static String EXTRA_ORDERID = "data_orderid";
    private String payOrderId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_pay_result);
        // The to_back button is the only way to leave, since onBackPressed does nothing.
        findViewById(R.id.to_back).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        //消费成功详情不允许返回
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.to_back:
                closeActivity();
                break;
        }

    }
}
