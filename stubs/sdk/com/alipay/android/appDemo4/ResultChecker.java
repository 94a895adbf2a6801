// Stands in for the Alipay demo's ResultChecker: a payment result is ok only with status 9000
// and success="true" in its result part.
package com.alipay.android.appDemo4;

public class ResultChecker {
    private final String content;

    public ResultChecker(String content) {
        this.content = content;
    }

    public boolean isPayOk() {
        int result = content == null ? -1 : content.indexOf("result={");
        return result >= 0 && content.contains("resultStatus={9000}") && content.indexOf("success=\"true\"", result) >= 0;
    }
}
