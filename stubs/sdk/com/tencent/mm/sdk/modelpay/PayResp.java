// Stands in for the WeChat SDK's PayResp: the payment answer read from the extras the WeChat
// client sends back. Without an error code in them the payment counts as cancelled by the user.
package com.tencent.mm.sdk.modelpay;

import android.os.Bundle;

public class PayResp {
    private static final int ERR_USER_CANCEL = -2;
    public int errCode;
    public String errStr;

    public PayResp(Bundle bundle) {
        errCode = bundle == null ? ERR_USER_CANCEL : bundle.getInt("_wxapi_baseresp_errcode", ERR_USER_CANCEL);
        errStr = bundle == null ? null : bundle.getString("_wxapi_baseresp_errstr");
    }
}
