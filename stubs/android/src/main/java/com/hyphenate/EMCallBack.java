// Stand-in for the chat SDK's com.hyphenate.EMCallBack: result callback of login, logout and
// message send / attachment download.
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
