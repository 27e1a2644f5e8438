// Stand-in for com.vondear.rxtools.RxDeviceTool (RxTools library): screen size.
package com.vondear.rxtools;

import android.content.Context;

public class RxDeviceTool {

    /** Screen width in pixels. */
    public static int getScreenWidths(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
