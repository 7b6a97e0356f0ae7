// Stand-in for the QQ sign-in SDK: the error type passed to IUiListener.onError.
package com.tencent.tauth;

public class UiError {
}
