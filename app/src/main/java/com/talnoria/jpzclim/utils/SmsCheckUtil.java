/*
 * Reads the newest SMS from the last ten minutes and pulls the first run of four letters or digits
 * out of it as a verification code. SmsObserver passes change notifications to the subclass's
 * change() and stores the static context that getSmsFromPhone queries with. So an observer must be
 * constructed before getSmsFromPhone is called. TimeCount passes CountDownTimer callbacks on to
 * abstract hooks for countdown UI.
 */
package com.talnoria.jpzclim.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @描述：用于短信会话的监听及处理
 */
public class SmsCheckUtil {

    private static Uri SMS_INBOX = Uri.parse("content://sms/");
    /**
     * Set by every SmsObserver constructor. getSmsFromPhone uses the context set most recently and
     * fails if no observer has been created.
     */
    private static Context mContext;


    /**
     * 观察者模式，短信变化时回调change()
     */
    public static abstract class SmsObserver extends ContentObserver {
        public SmsObserver(Context context, Handler mHandler) {
            super(mHandler);
            mContext = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // change() runs on every notification, including self-caused ones, because selfChange
            // is not passed on.
            change();
        }

        public abstract void change();
    }

    /**
     * @描述：获取手机的验证码
     */
    public static String getSmsFromPhone() {
        ContentResolver cr = mContext.getContentResolver();
        // 查询的字段
        String[] projection = new String[]{"body",
                "address", "person"};
        // 条件：最近10分钟内的短信
        long time = System.currentTimeMillis() - 60 * 10 * 1000;//只拿10分钟
        // The window is 60 * 10 * 1000 = 600000 ms, so only messages dated within the last ten
        // minutes match.
        String where = " date >  " + (time);
        // Sorted newest first, so moveToNext reads only the latest message within the window.
        Cursor cur = cr.query(SMS_INBOX, projection, where, null, "date desc");
        if (null == cur) {
            // An empty string means no result here, the same as when no message or no code is
            // found.
            return "";
        }
        try {
            if (cur.moveToNext()) {
                String body = cur.getString(cur.getColumnIndex("body"));
                //验证码4位
                Pattern p = Pattern.compile("[a-zA-Z0-9]{4}");
                // find scans left to right, so "abc 5678" yields "5678", since "abc" is too short,
                // and "123456" yields "1234".
                Matcher m = p.matcher(body);
                if (m.find())
                    return m.group().substring(0, 4);
                else
                    return "";
            }
            return "";
        } finally {
            // Runs on every return path, so the cursor is closed even if reading the body throws.
            cur.close();
        }
    }

    /**
     * Forwards onTick and onFinish to myTick and myFinish, which subclasses implement.
     */
    public static abstract class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            myTick(millisUntilFinished);

        }

        @Override
        public void onFinish() {
            myFinish();
        }

        abstract public void myTick(long millisUntilFinished);

        abstract public void myFinish();
    }
}
