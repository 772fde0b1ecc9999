// Stand-in for the Easemob chat SDK's EMValueCallBack (result of a chat operation that gives a value).
package com.easemob;

public interface EMValueCallBack<T> {
    void onSuccess(T value);

    void onError(int error, String errorMsg);
}
