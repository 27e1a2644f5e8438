package com.hyphenate.chatuidemo;

import android.app.Application;

/**
 * Base application of the chat part: starts the chat SDK, the UI kit and the helper's listeners.
 * The app's own start-up lives in its subclass MyApplication.
 */
public class DemoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DemoHelper.getInstance().init(this);
    }
}
