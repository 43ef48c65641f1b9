// Stand-in for the pay cashier SDK's com.pay.paytypelibrary.base.OnPayResultListener: the
// cashier's answer to one payment.
package com.pay.paytypelibrary.base;

public interface OnPayResultListener {

    void onSuccess(OrderInfo orderInfo);

    void onError(String errorMessage);
}
