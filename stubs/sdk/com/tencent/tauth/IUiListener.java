// Stands in for the QQ Connect SDK's IUiListener: the answer of a login or share.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
    void onComplete(JSONObject response);

    void onError(UiError error);

    void onCancel();
}
