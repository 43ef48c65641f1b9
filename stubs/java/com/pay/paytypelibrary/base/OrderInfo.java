// Stand-in for the pay cashier SDK's com.pay.paytypelibrary.base.OrderInfo: the paid order the
// cashier hands back; the app reads none of its fields.
package com.pay.paytypelibrary.base;

public class OrderInfo {
}
