// Stands in for the QQ Connect SDK's UiError (its callers read no member of it).
package com.tencent.tauth;

public class UiError {
}
