// Stands in for the WeChat SDK's BaseReq: the fields every request carries.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
    public String openId;
}
