package com.talnoria.jpzclim.view.CustomJzvd;

import android.content.Context;
import android.util.AttributeSet;

import cn.jzvd.JzvdStd;

/**
 * The video player of the video screen (JiaoZiVideoPlayer's standard player in a normal window).
 */
public class MyJzvdStd extends JzvdStd {

    public MyJzvdStd(Context context) {
        super(context);
    }

    public MyJzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Plays url (a local path or a web address) in this view, with the title shown on top. */
    public void setUp(String url, String title) {
        setUp(url, title, SCREEN_WINDOW_NORMAL);
    }
}
