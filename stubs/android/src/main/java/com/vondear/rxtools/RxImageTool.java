// Stand-in for com.vondear.rxtools.RxImageTool (RxTools library): unit conversion for images.
package com.vondear.rxtools;

import android.content.res.Resources;

public class RxImageTool {

    /** dp to pixels with the screen density of the context given to RxTool.init. */
    public static int dp2px(float dpValue) {
        float density = RxTool.isInitialized()
                ? RxTool.getContext().getResources().getDisplayMetrics().density
                : Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }
}
