// Stand-in for com.vondear.rxtools.model.Banbeiinfo (RxTools library): the Gson model of the
// server's version answer; data.android_code is the newest versionCode offered.
package com.vondear.rxtools.model;

public class Banbeiinfo {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int android_code;

        public int getAndroid_code() {
            return android_code;
        }
    }
}
