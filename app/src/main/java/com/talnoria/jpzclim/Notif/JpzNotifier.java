/*
 * Keeps the EaseNotifier handling of each incoming message and additionally logs a non-null
 * message at error level under the JpzNotifier tag.
 */
package com.talnoria.jpzclim.Notif;

import android.content.Context;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.model.EaseNotifier;
import com.talnoria.jpzclim.utils.LogUtils;

public class JpzNotifier extends EaseNotifier {
    private static final String TAG = "JpzNotifier";

    public JpzNotifier(Context context) {
        super(context);
    }


    @Override
    protected void handleMessage(EMMessage message) {
        super.handleMessage(message);
        if(message != null) {
            LogUtils.e(TAG,"message:" + message.toString());
        }
    }
}
