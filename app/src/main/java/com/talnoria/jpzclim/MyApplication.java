package com.talnoria.jpzclim;

import com.hyphenate.chatuidemo.DemoApplication;
import com.hyphenate.chatuidemo.cache.SqliteHelper;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.vondear.rxtools.RxTool;

import org.xutils.x;

/**
 * The app's Application: xUtils (every server call), RxTools (preferences and device helpers),
 * the ORMLite cache, then the chat SDK and UI kit through DemoApplication/DemoHelper; it also
 * stores the status and navigation bar heights that ShareTokenUtils hands to the screens.
 */
public class MyApplication extends DemoApplication {

    private static MyApplication instance;

    /** Nickname handed to the push service after login; never null. */
    public static String currentUserNick = "";

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        x.Ext.init(this);
        RxTool.init(this);
        SqliteHelper.getInstance();
        super.onCreate();
        ShareTokenUtils.setBarHeight(this);
        ShareTokenUtils.setNvBarHeight(this);
    }
}
