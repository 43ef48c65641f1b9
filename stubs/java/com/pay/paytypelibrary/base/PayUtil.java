// Stand-in for the pay cashier SDK's com.pay.paytypelibrary.base.PayUtil. Billing is not rebuilt:
// the cashier never takes a payment and always answers unpaid through onError.
package com.pay.paytypelibrary.base;

import android.app.Activity;

public class PayUtil {

    public static void CashierPaySingle(Activity activity, String payInfo, OnPayResultListener listener) {
        listener.onError("支付未完成");
    }
}
