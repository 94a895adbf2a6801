// Stands in for the UnionPay plugin's UPOMP result store: no UnionPay plugin runs here, so the
// result of a payment is always "cancelled by the user" (respCode 9001). Only a test may set
// paidMerchantOrderId, to get a paid result (respCode 0000) for that order.
package com.unionpay.upomp.bypay.util;

public class UPOMP {
    public static String paidMerchantOrderId;
    private static String result;

    public static void init() {
        result = null;
    }

    public static String getPayResult() {
        if (result == null) {
            result = paidMerchantOrderId != null
                    ? xml("0000", "支付成功", paidMerchantOrderId) : xml("9001", "用户取消支付", "");
        }
        return result;
    }

    private static String xml(String code, String desc, String orderId) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><upomp application=\"LanchPay.Rsp\"><merchantOrderId>"
                + orderId + "</merchantOrderId><respCode>" + code + "</respCode><respDesc>" + desc + "</respDesc></upomp>";
    }
}
